/*
 * Exposes the zxing capture screen under an activity name in the app package.
 */
package com.gardanex.watermaster;

import com.mining.app.zxing.MipcaActivityCapture;

public class MyCodeScanActivty  extends MipcaActivityCapture{
}

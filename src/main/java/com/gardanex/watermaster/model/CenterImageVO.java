/*
 * Shared array of three drawable IDs; an image's position in it is its index.
 */
package com.gardanex.watermaster.model;

import com.gardanex.watermaster.R;

public class CenterImageVO {


	public static final int[] icos = { R.drawable.img_circle_hint,
			R.drawable.img_circle_reset, R.drawable.img_circle_back };
}

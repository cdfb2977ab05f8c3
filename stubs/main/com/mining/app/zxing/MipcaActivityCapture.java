// A stand-in for the camera QR scanner activity: the camera is a device, so its frame is the picture file the host
// names in the system property "scan.picture"; zxing core decodes it and the text goes back in extra "result".
package com.mining.app.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class MipcaActivityCapture extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = decodeFrame(System.getProperty("scan.picture"));
		if (text != null) {
			Bundle bundle = new Bundle();
			bundle.putString("result", text);
			Intent resultIntent = new Intent();
			resultIntent.putExtras(bundle);
			setResult(RESULT_OK, resultIntent);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private static String decodeFrame(String path) {
		if (path == null) {
			return null;
		}
		Bitmap frame = BitmapFactory.decodeFile(path);
		if (frame == null) {
			return null;
		}
		int w = frame.getWidth();
		int h = frame.getHeight();
		int[] pixels = new int[w * h];
		frame.getPixels(pixels, 0, w, 0, 0, w, h);
		try {
			BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
			return new MultiFormatReader().decode(image).getText();
		} catch (Exception e) {
			return null;
		}
	}
}

/*
 * Full-screen image viewer: it shows the pic extra or, failing that, the first entry of pics,
 * loading it either through LoadImage or as a local URI depending on the type extra. Tapping the
 * image closes the screen.
 */
package com.gardanex.watermaster;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.gardanex.watermaster.imageloader.LoadImage;

import java.util.ArrayList;

/**
 * 查看图片界面 <br>
 * extras：pics 图片地址列表，pic 当前图片，type network（网络图片）或本地文件；点击关闭
 */
public class PhotoViewMultiActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_view);

		String pic = getIntent().getStringExtra("pic");
		ArrayList<String> pics = getIntent().getStringArrayListExtra("pics");
		// With neither pic nor a non-empty pics list, pic stays null and the view is left blank,
		// though still closable.
		if (pic == null && pics != null && !pics.isEmpty()) {
			pic = pics.get(0);
		}
		ImageView iv = (ImageView) findViewById(R.id.imageViewPhoto);
		if (pic != null) {
			// Only the exact string network selects the LoadImage path; any other or missing type
			// is parsed as a local URI.
			if ("network".equals(getIntent().getStringExtra("type"))) {
				iv.setTag(pic);
				LoadImage loadImage = new LoadImage();
				loadImage.addTask(pic, iv);
				loadImage.doTask();
			} else {
				iv.setImageURI(Uri.parse(pic));
			}
		}
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

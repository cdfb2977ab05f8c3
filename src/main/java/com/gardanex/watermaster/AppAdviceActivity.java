/*
 * Feedback screen: it inflates the advice form into the base container, sends the typed text
 * through AppConnHelper when the send button is tapped, and handles the server reply on the UI
 * thread. The reply reaches mUIHandler as a message whose obj is the JSON text; on a success code
 * the box is cleared and a confirmation shown, otherwise an error toast appears.
 */
package com.gardanex.watermaster;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gardanex.watermaster.helper.AppConnHelper;
import com.gardanex.watermaster.helper.JsonHandler;
import com.gardanex.watermaster.util.CommonUtil;

/**
 * 意见反馈：把填写的意见发送到服务器
 */
public class AppAdviceActivity extends FragmentActivity {

	private EditText mEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) this.findViewById(R.id.textViewTitle)).setText("意见反馈");
		getLayoutInflater().inflate(R.layout.activity_app_advice, (ViewGroup) findViewById(R.id.container));
		mEditText = (EditText) findViewById(R.id.editTextAdvice);
		findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mEditText.getText().toString();
				// Input made only of whitespace is rejected with a toast; anything else is sent
				// untrimmed, exactly as typed.
				if (text.trim().equals("")) {
					CommonUtil.displayToast(AppAdviceActivity.this, R.string.info_advice_empty);
					return;
				}
				// mUIHandler only acts on messages whose what is 5, the same number passed here.
				AppConnHelper.getInstance(AppAdviceActivity.this).advice(text, mUIHandler, 5,
						AppAdviceActivity.this, true, null, null);
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 5) {
				if (JsonHandler.checkResult((String) msg.obj)) {
					mEditText.setText("");
					CommonUtil.displayToast(AppAdviceActivity.this, R.string.info_advice_sent);
				} else {
					CommonUtil.displayToast(AppAdviceActivity.this, R.string.error_advice);
				}
			}
		}
	};
}

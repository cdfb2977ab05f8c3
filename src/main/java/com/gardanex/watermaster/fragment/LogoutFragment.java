/*
 * Shows the signed-in user's avatar and id, and lets the user replace the avatar, change the
 * password or log out. An avatar change runs as a chain of activity results: a gallery pick
 * (request 25) or camera shot (request 26) is resolved to a file path in onActivityResult, sent to
 * a crop activity (request 28), and only the crop result is uploaded. The upload reply comes back
 * to mUIHandler as message 5, which stores the new header in the local user record and reloads the
 * image. Separately, unbindBt sends a device reset, and the broadcast receiver registered in
 * onCreate and removed in onDestroy handles the reply by clearing device preferences and logging
 * out.
 */
package com.gardanex.watermaster.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardanex.watermaster.ChangePwdActivity;
import com.gardanex.watermaster.GzApp;
import com.gardanex.watermaster.InitActivity;
import com.gardanex.watermaster.PhotoViewMultiActivity;
import com.gardanex.watermaster.R;
import com.gardanex.watermaster.dialog.CustomProgressDialog;
import com.gardanex.watermaster.dialog.RadioDialog;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.helper.AppConnHelper;
import com.gardanex.watermaster.helper.DatabaseHelper;
import com.gardanex.watermaster.helper.JsonHandler;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.helper.SysApplication;
import com.gardanex.watermaster.imageloader.LoadImage;
import com.gardanex.watermaster.model.UserVO;
import com.gardanex.watermaster.service.SynService;
import com.gardanex.watermaster.util.CommonUtil;
import com.utils.ImageRectUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class LogoutFragment extends Fragment {

	/**
	 * Created by unbindBt and dismissed by the receiver when any reset reply arrives.
	 */
	private CustomProgressDialog mDialog;
	/**
	 * Kept between avatar clicks so showRadioDialog can reuse it; it is rebuilt only when null or
	 * after a failed show.
	 */
	private RadioDialog dialog;

	/**
	 * Inflated from its own layout and used only by unbindSuc, which clears its device-address and
	 * bind-state text views.
	 */
	private View mSettingFragment;

	private AppConnHelper mConnHelper;
	private LoadImage mLoadImage = new LoadImage();

	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {	
			switch (msg.what) {
			case 5:
				// The data field of a valid reply is a server-relative path; null or empty data
				// leaves the record and image untouched.
				if(JsonHandler.checkResult((String)msg.obj, getActivity())){
					
					String url = JsonHandler
							.parseResult((String)msg.obj).getData();
					if(url!=null&&!url.equals("")){
						UserFacade facade = new UserFacade(getActivity());
						UserVO user = facade.getMyInfo();
						user.setUheader(url);
						// The timestamp is refreshed together with the header so the stored record
						// reflects this change.
						user.setLastmodify(System.currentTimeMillis());
						facade.update(user);
						
						ImageView iv = (ImageView) getActivity().findViewById(R.id.imageViewUserhead);
						// The relative path is joined to SERVER, e.g. SERVER + "/h/a.jpg", before
						// loading.
						url = com.gardanex.watermaster.helper.AppCommHelper.SERVER+url;
						// The full URL is stored as the tag because the click listener reads the
						// path from the tag, not from a captured variable.
						iv.setTag(url);
						mLoadImage.addTask(url, iv);
						mLoadImage.doTask();
						
						iv.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								String path = (String) v.getTag();
								Intent intent = new Intent(getActivity(), PhotoViewMultiActivity.class);
								ArrayList<String> orgs = new ArrayList<String>();
								orgs.add(path);
								intent.putStringArrayListExtra("pics", orgs);
								intent.putExtra("pic", path);
								intent.putExtra("type", "network");
								startActivity(intent);
							}
							
						});
					}
				}
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered here rather than in onCreateView so the receiver exists for the fragment's
		// whole life and matches the unregister in onDestroy.
		registerBTReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_logout, container,
				false);
		
		mSettingFragment = inflater.inflate(R.layout.fragment_app_setting_v2,
				container,false);
		
		mConnHelper = AppConnHelper.getInstance(getActivity());
		
		UserFacade facade = new UserFacade(getActivity());
		UserVO user = facade.getMyInfo();
		// With no stored header the layout's default image stays and the avatar gets no click
		// handler.
		String url = user.getUheader();
		if(url!=null&&!url.equals("")){
			ImageView iv = (ImageView) rootView.findViewById(R.id.imageViewUserhead);
			url = com.gardanex.watermaster.helper.AppCommHelper.SERVER+url;
			iv.setTag(url);
			mLoadImage.addTask(url, iv);
			mLoadImage.doTask();
			
			iv.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					String path = (String) v.getTag();
					Intent intent = new Intent(getActivity(), PhotoViewMultiActivity.class);
					ArrayList<String> orgs = new ArrayList<String>();
					orgs.add(path);
					intent.putStringArrayListExtra("pics", orgs);
					intent.putExtra("pic", path);
					intent.putExtra("type", "network");
					startActivity(intent);
				}
				
			});
		}
		((TextView)rootView.findViewById(R.id.textViewUserid)).setText(user.getUserid());
		
		initClick(rootView);
		return rootView;
	}

	/**
	 * Does nothing unless the application holds a bleHelper; the outcome arrives asynchronously
	 * through the "sendresetReturnTag" broadcast handled by BleBroadcastReceiver.
	 */
	public void unbindBt() {
		GzApp app = (GzApp) getActivity().getApplication();

		if (app.bleHelper != null) {

			mDialog = new CustomProgressDialog(getActivity());
			mDialog.setTitle("请等待...");
			mDialog.setMessage("正在解绑，请等候...");

			ResHelper resHelper = ResHelper.getInstance(getActivity());
			app.bleHelper.sendDeviceReset(resHelper.getBtToken());
		}
	}

	private void initClick(View view) {
		view.findViewById(R.id.button_logout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						String userid = ResHelper.getInstance(getActivity())
								.getUserid();
						mConnHelper.logout(null, 0, null, false, null, null);

						HashMap<String, Object> map = new HashMap<String, Object>();

						// Credentials and login state are blanked and cup_mode set to -1 in one
						// setPreference call.
						map.put("userid", "");
						map.put("password", "");
						map.put("loginState", false);
						map.put("cup_mode", -1);
						ResHelper.getInstance(getActivity()).setUserid("");
						ResHelper.getInstance(getActivity()).setPassword(
						 "");
						ResHelper.getInstance(getActivity()).setPreference(map);

						// 清空后台数据同步计划
						 Intent intent = new Intent(getActivity(),
						 SynService.class);
						 getActivity().stopService(intent);
						// InitActivity is started before SysApplication.exit and finish so a
						// screen remains after this activity closes.
						Intent i = new Intent(getActivity(), InitActivity.class);
						startActivity(i);
						new DatabaseHelper(getActivity(), userid).close();
						SysApplication.getInstance()
								.exit(false, getActivity());

						getActivity().finish();
					}
				});
		
		view.findViewById(R.id.layoutHead).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
						
						// The avatar chooser opens only when getNetworkState returns 0; any other
						// value shows the error0 toast instead.
						if(CommonUtil.getNetworkState(getActivity())==0){
							String[] items = new String[] { getString(R.string.label_select),
									getString(R.string.label_capture) };
							ArrayList<String> list = new ArrayList<String>();
							for (String str : items) {
								list.add(str);
							}

							RadioDialog.OnPositiveClickListener listener = new RadioDialog.OnPositiveClickListener() {

								@Override
								public void onClick(View v, String rs) {

									// The choice is matched by comparing the selected text with
									// the same label strings used to build the list.
									if (getString(R.string.label_select)
											.equals(rs)) {

										Intent intent = new Intent(
												Intent.ACTION_GET_CONTENT);
										intent.addCategory(Intent.CATEGORY_OPENABLE);
										intent.setType("image/*");

										// Request code 25 tells onActivityResult to resolve the
										// result as a gallery URI.
										startActivityForResult(
												Intent.createChooser(intent,
														getString(R.string.info0)),
												25);

									} else if (getString(R.string.label_capture)
											.equals(rs)) {

										// The camera path writes its output to the capture URI, so
										// it is offered only while external storage is mounted.
										if (Environment
												.getExternalStorageState()
												.equals(Environment.MEDIA_MOUNTED)) {
											Intent intent = new Intent(
													MediaStore.ACTION_IMAGE_CAPTURE);

											intent.putExtra(MediaStore.EXTRA_OUTPUT,
													ResHelper.getInstance(getActivity())
															.getCaptrueUri());

											// Request code 26 routes the result through the camera
											// branch of onActivityResult.
											startActivityForResult(intent, 26);
										} else {
											CommonUtil.displayToast(getActivity(),
													R.string.error2);
										}
									}
								}
							};

							dialog = showRadioDialog(dialog, list, "", listener, false);

							
						}else{
							CommonUtil.displayToast(getActivity(),
									R.string.error0);
						}
					}
				});
		
		view.findViewById(R.id.layoutPwd).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ChangePwdActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(
						R.anim.activity_right_in,R.anim.activity_left_out);
			}
			
		});
	}

	/**
	 * Builds a dialog when reset is true or none exists, then shows it and selects current. If
	 * showing throws, it retries exactly once with reset true to build a fresh dialog; a failure
	 * on that retry is only printed. The caller must store the returned dialog, since a new
	 * instance may replace the one passed in.
	 */
	private RadioDialog showRadioDialog(RadioDialog dialog,
			ArrayList<String> list, String current,
			RadioDialog.OnPositiveClickListener listener, boolean reset) {

		if (reset || dialog == null) {
			dialog = new RadioDialog(getActivity().getWindow()
					.getDecorView(), list);

			dialog.setOnPositiveListener(listener);
		}

		try {
			dialog.show();
			dialog.updateDate(current);
		} catch (Exception e) {
			if (!reset) {
				dialog = showRadioDialog(dialog, list, current, listener, true);
			} else {
				e.printStackTrace();
			}
		}
		return dialog;
	}

	/**
	 * Any result code other than RESULT_OK leaves arg null, so nothing is uploaded and the chain
	 * stops.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		String arg = null;
		if (resultCode == Activity.RESULT_OK) {
			try {
				Activity context = getActivity();
				ResHelper resHelper = ResHelper.getInstance(context);
				if (requestCode == 25) {

					// 从相册里面取相片
					Uri u = data.getData() != null ? data.getData() : Uri
							.parse(data.getAction());

					// Document URIs whose id has the form type:id are resolved through MediaStore:
					// for "image:42" the id "42" is matched against _ID in external images.
					if (DocumentsContract.isDocumentUri(context, u)
							&& DocumentsContract.getDocumentId(u).contains(":")) {
						String wholeID = DocumentsContract.getDocumentId(u);

						// Split at colon, use second item in the array
						String id = wholeID.split(":")[1];

						String[] column = { MediaStore.Images.Media.DATA };

						// where id is equal to
						String sel = MediaStore.Images.Media._ID + "=?";

						Cursor cursor = context.getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								column, sel, new String[] { id }, null);

						int columnIndex = cursor.getColumnIndex(column[0]);

						// If no row matches, arg stays null and the ImageRectUtil fallback below
						// is tried.
						if (cursor.moveToFirst()) {
							arg = cursor.getString(columnIndex);
						}
						cursor.close();
					} else {

						// Other URIs are queried directly for their DATA column.
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = context.getContentResolver().query(u,
								proj, null, null, null);
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						arg = cursor.getString(column_index);
						cursor.close();
					}

					if (arg == null) {
						arg = ImageRectUtil.getPathFromUri(context, u);
					}
				} else if (requestCode == 26||requestCode == 28) {

					if (data != null) {
						if (data.getData() != null) {
							Uri uri = data.getData();

							arg = ImageRectUtil.getPathFromUri(context, uri);
						} else {
							// A non-null action other than "inline-data" is treated as a URI whose
							// path is the image file.
							if (data.getAction() != null
									&& !"inline-data".equals(data.getAction())) {
								Uri u = Uri.parse(data.getAction());
								arg = u.getPath();
							} else {

								Bundle bundle = data.getExtras();
								if (bundle != null) {

									// A "data" bitmap extra is written to a new file under the
									// image path; without it the photo is taken from the capture
									// path.
									if (bundle.get("data") != null) {

										Bitmap bitmap = (Bitmap) bundle
												.get("data");
										arg = newThumbImage(bitmap, arg,
												resHelper.getImagePath());
										
									} else {
										arg = resHelper.getCaptruePath();
									}
								} else {
									CommonUtil.displayToast(context, R.string.error1);
								}
							}
						}
					} else {
						// With no result intent, the camera is assumed to have written to the
						// capture URI given at launch.
						arg = resHelper.getCaptruePath();
					}
				}
				
				// Results of 25 and 26 go to cropping; only the crop result (28) falls through to
				// the upload below.
				if(requestCode != 28){
					
					Uri imageUri = Uri.fromFile(new File(arg));
					
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(imageUri, "image/*");
					intent.putExtra("crop", "true");
					// A 1:1 crop scaled to 480 by 480 is written as JPEG to the capture URI;
					// return-data false means the image is read from that file, not the result
					// extras.
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 480);
					intent.putExtra("outputY", 480);
					intent.putExtra("scale", true);
					intent.putExtra("noFaceDetection", true);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							resHelper.getCaptrueUri());
					intent.putExtra("return-data", false);
					intent.putExtra("outputFormat",
							Bitmap.CompressFormat.JPEG.toString());
					
					startActivityForResult(intent, 28);
					
					// Cleared so the uncropped image is not uploaded; the upload waits for request
					// 28.
					arg = null;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				CommonUtil.displayToast(getActivity(), R.string.error1);
			}
		}

		// The path is uploaded as the "uheader" file, and the reply is posted to mUIHandler as
		// what 5.
		if (arg != null) {
			Map<String, String> file = new HashMap<String, String>();
			file.put("uheader", arg);
			mConnHelper.uploadhead(ResHelper
					.getInstance(getActivity()).getUserid(), file, mUIHandler, 5, getActivity(), true, null, null);
			
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private static String newThumbImage(Bitmap bitmap, String arg,
			String savePath) {
		// The file name carries the bitmap size: a 120 by 160 bitmap yields savePath + random
		// string + "__0@0@120@160".
		arg = savePath + CommonUtil.get32RandomString(arg) + "__0@0@"
				+ bitmap.getWidth() + "@" + bitmap.getHeight();

		// 保存图片
		ImageRectUtil.saveCaptrueImage(bitmap, arg);

		// The bitmap is recycled after saving, so callers must not use it afterwards.
		bitmap.recycle();

		return arg;
	}

	/**
	 * 解绑设备成功，改变UI
	 */
	public void unbindSuc() {
		((TextView) mSettingFragment.findViewById(R.id.textView_device_address))
				.setText("");
		((TextView) mSettingFragment.findViewById(R.id.textView_bind_state))
				.setText("未绑定");
	}

	// ----------------------------Broadcast-----------------------------------

	private void registerBTReceiver() {
		// The action must match the string that onReceive compares against.
		IntentFilter filter = new IntentFilter();
		filter.addAction("sendresetReturnTag");
		getActivity().registerReceiver(BleBroadcastReceiver, filter);

	}

	private void unregisterBTReceiver() {
		// Exceptions from unregistering are swallowed so onDestroy completes even if unregistering
		// fails.
		try {
			getActivity().unregisterReceiver(BleBroadcastReceiver);
		} catch (Exception e) {

		}
	}

	/**
	 * 广播接收器
	 */
	private BroadcastReceiver BleBroadcastReceiver = new BroadcastReceiver() {
		// Handles the reply to sendDeviceReset. Only status 0 with the byte at index 3 equal to
		// 0x01 takes the success path; any other status or byte shows the failure toast.
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("sendresetReturnTag")) {

				int status = intent.getExtras().getInt(
						"BleHelperService.onBleReceiver.status");

				// The progress dialog is dismissed before the status is checked, so it closes on
				// both success and failure.
				if (mDialog != null) {
					mDialog.dismiss();
				}

				if (status == 0) {

					byte[] rcvData = intent.getExtras().getByteArray(
							"BleHelperService.onBleReceiver.data");

					if (rcvData[3] == (byte) 0x01) {

						CommonUtil.displayToast(getActivity(), "解绑成功");
						HashMap<String, Object> map = new HashMap<String, Object>();

						// Device address, sensor tags and send flags are reset so no previously
						// bound device state is kept.
						map.put("bt_mac_address", "");
						map.put("bt_access_token", 0x4b555100 | 'I');
						map.put("water_temp_tag", "0");
						map.put("rest_water_tag", "0");
						map.put("tds_tag", "0");
						map.put("drink_total_tag", "0");
						map.put("drink_total_time_tag", "0");
						map.put("power_tag", "0");
						map.put("cup_mode", -1);
						map.put("IS_USERINFO_SEND", false);
						map.put("is_plan_send", false);
						map.put("is_monitor_time_send", false);
						map.put("device_type","");
						ResHelper.getInstance(getActivity()).setPreference(
								map);
						unbindSuc();

						// After the BLE device is disconnected, the same logout sequence as the
						// logout button follows.
						GzApp app = (GzApp) getActivity().getApplication();
						app.manager.disconnectBLEDevice();
						String userid = ResHelper.getInstance(getActivity())
								.getUserid();
						mConnHelper.logout(null, 0, null, false, null, null);

						HashMap<String, Object> map2 = new HashMap<String, Object>();

						map2.put("userid", "");
						map2.put("password", "");
						map2.put("loginState", false);
						ResHelper.getInstance(getActivity()).setUserid("");
						ResHelper.getInstance(getActivity()).setPassword(
								"");
						ResHelper.getInstance(getActivity()).setPreference(map2);

						// 清空后台数据同步计划
						Intent serviceIntent = new Intent(getActivity(),
								SynService.class);
						getActivity().stopService(serviceIntent);
						Intent i = new Intent(getActivity(), InitActivity.class);
						startActivity(i);
						new DatabaseHelper(getActivity(), userid).close();
						SysApplication.getInstance().exit(false, getActivity());

						getActivity().finish();

					} else {
						CommonUtil.displayToast(getActivity(), "解绑失败");
					}

				} else {
					CommonUtil.displayToast(getActivity(), "解绑失败");

				}
			}

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate so the receiver does not outlive the fragment.
		unregisterBTReceiver();

	}

}

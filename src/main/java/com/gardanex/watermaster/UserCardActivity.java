/*
 * Shows the user's profile (name, sex, birthday, height, weight, special marks, post) and lets
 * each row be edited through a popup dialog. Saving validates the fields, writes the changes back
 * into the loaded profile, and opens the plan screen. onCreate loads the profile and posts a
 * message to mUIHandler, which fills the views and installs the row listeners. initClick wires the
 * next-step button. The handler, the next-step button and the show helpers share the loaded
 * profile, the full special-mark text and the cached dialog fields. When any field has changed,
 * the next-step button stores a recalculated plan and the profile, then starts a sync.
 */
package com.gardanex.watermaster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardanex.watermaster.dialog.CheckBoxDialog;
import com.gardanex.watermaster.dialog.PopupWindowDialog;
import com.gardanex.watermaster.dialog.RadioDialog;
import com.gardanex.watermaster.dialog.WheelDatePickerDialog;
import com.gardanex.watermaster.dialog.WheelPickerDialog;
import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.helper.AppCommHelper;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.helper.SynHelper;
import com.gardanex.watermaster.helper.SysApplication;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.model.UserVO;
import com.gardanex.watermaster.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UserCardActivity extends Activity {

	/**
	 * Profile loaded in loadInfo; the next-step button overwrites its fields in place, after first
	 * comparing them with the edited values.
	 */
	private UserVO mUser;
	private UserFacade userFacade;
	/**
	 * Full special-mark text as last set by showSpecialMark; the view may show a shortened copy,
	 * so saving and the disease dialog read this field instead of the view.
	 */
	private String strSpecialMark;
	/**
	 * Dialogs are cached here so later clicks can reuse them; each show helper returns the
	 * instance to store back.
	 */
	private PopupWindowDialog usernameDialog;
	private RadioDialog sexDialog, jobDialog;
	private WheelDatePickerDialog birthDialog;
	private CheckBoxDialog illDialog;
	private PopupWindowDialog weightDialog, heightDialog;
	private WheelPickerDialog weightDialog2, heightDialog2;
	
	/**
	 * Taken from the launching intent and only passed on to PlanRcmdActivity.
	 */
	private boolean isModify = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_card_v2);
		
		userFacade = new UserFacade(getApplicationContext());
		
		isModify = getIntent().getBooleanExtra("ismodify", false);
		
		// loadInfo only posts the message, so the rows get their listeners after onCreate returns,
		// while the next-step button is wired right away by initClick.
		loadInfo();
		
		initClick();
	}
	
	private void loadInfo() {
		
		mUser = userFacade.getMyInfo();
		
		// A missing stored profile is replaced by an empty one, so later code can call setters on
		// mUser without a null check.
		if( mUser == null )
			mUser = new UserVO();
		
		// Handled by mUIHandler on the main looper once onCreate has returned; what 0 selects the
		// branch below.
		Message msg = mUIHandler.obtainMessage(0);
		msg.sendToTarget();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler(){
		 
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
				case 0:
					TextView tvTip = (TextView)findViewById(R.id.textViewTip_v2);
					String tip = getString(R.string.label_userinfo_edit_tip);
					SpannableString msp = new SpannableString(tip);  
			        // Colours the four characters before the last one, from length-5 up to but not
			        // including length-1; for a 20-character tip that is characters 15 to 18. The
			        // string needs at least five characters or setSpan throws.
			        msp.setSpan(new ForegroundColorSpan(Color.rgb(0xa7, 0xda, 34)), tip.length()-5, tip.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			        tvTip.setText(msp);
			        tvTip.setMovementMethod( LinkMovementMethod.getInstance() );
					
					// The special mark goes through showSpecialMark, which also sets
					// strSpecialMark; the disease dialog relies on that.
					if( mUser != null ) {
						((TextView)findViewById(R.id.textView_username)).setText(mUser.getUsername());
						((TextView)findViewById(R.id.textView_sex)).setText(mUser.getSex());
						((TextView)findViewById(R.id.TextView_age)).setText(mUser.getBirthday());
						((TextView)findViewById(R.id.TextView_height)).setText(mUser.getHeight());
						((TextView)findViewById(R.id.TextView_weight)).setText(mUser.getWeight());
						((TextView)findViewById(R.id.TextView_special)).setText(showSpecialMark(mUser.getMark()));
						((TextView)findViewById(R.id.TextView_env)).setText(mUser.getPost());
					}
					
					findViewById(R.id.layout1).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String title = ((TextView)findViewById(R.id.textView_username)).getText().toString();
							// An input type of -1 leaves the EditText with its default input type,
							// because showEditDialog only applies values above zero.
							usernameDialog = showEditDialog(usernameDialog, title, R.id.textView_username, -1);
						}
					});
					
					findViewById(R.id.layout2).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The options come from a string array resource; the current text
							// preselects one of them.
							String[] sexes = getResources().getStringArray(R.array.array_userinfo_items_sex);
							ArrayList<String> list = new ArrayList<String>();
							for(String str : sexes) 
								list.add(str);
							
							String current = ((TextView)findViewById(R.id.textView_sex)).getText().toString();
							RadioDialog.OnPositiveClickListener listener = new RadioDialog.OnPositiveClickListener() {
								@Override
								public void onClick(View v, String rs) {
									((TextView)findViewById(R.id.textView_sex)).setText(rs);
								}
							};
							sexDialog = showRadioDialog(sexDialog, list, current, listener, false);
						}
					});
					
					findViewById(R.id.layout3).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Calendar cal = Calendar.getInstance(Locale.CHINA);//日历对象
							Date today = new Date();
							cal.setTime(today);
							// Defaults are year 1990 with today's month and day. A stored
							// "1985-03-07" gives {1985, 3, 7}. A plain number is read as an age,
							// so "30" gives 1960. If parsing fails, the exception is only printed
							// and any parts already parsed are kept.
							int year = 1990, month = cal.get(Calendar.MONTH) + 1, date = cal.get(Calendar.DATE);
							try {
								String value = ((TextView)findViewById(R.id.TextView_age)).getText().toString();
								if( value != null && !value.equals("")  ) {
									if( value.indexOf("-") != -1 ) {
										year = Integer.valueOf( value.split("-")[0] );
										month = Integer.valueOf( value.split("-")[1] );
										date = Integer.valueOf( value.split("-")[2] );
									} else {
										year -= Integer.valueOf(value);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							int[] current = new int[]{year, month, date};

							birthDialog = showDateDialog(birthDialog, current, false);
						}
					});
					
					findViewById(R.id.layout4).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String title = ((TextView)findViewById(R.id.TextView_height)).getText().toString();
							
							if( title != null ) {
								ArrayList<String[]> data = new ArrayList<String[]>();
								// Three wheels, each offering the digits 0 to 9, one per digit of
								// the value.
								data.add(new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"});
								data.add(new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"});
								data.add(new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"});
								
								String now = ((TextView)findViewById(R.id.TextView_height)).getText().toString();

								ArrayList<String> current = new ArrayList<String>();
								
								// Left-pads with "0" so the digits line up with the wheels: "72"
								// becomes ["0","7","2"] and "170" stays ["1","7","0"]. A value
								// longer than three characters gets no padding.
								for(int j=0;j<data.size()-now.length();j++) {
									current.add("0");
								}
									
								for(int i=0;i<now.length();i++) {
									current.add(String.valueOf(now.charAt(i)));
								}
								
								WheelPickerDialog.OnPositiveClickListener listener = new WheelPickerDialog.OnPositiveClickListener() {
									@Override
									public void onClick(View v, String[] rs) {
										String height = "";
										for(int i=0; i<rs.length; i++) {
											// Only leading zeros are dropped: {"0","7","2"} gives
											// "72" and {"1","0","5"} gives "105". All zeros give
											// "", which the next-step check then rejects.
											if( height.equals("") && rs[i].equals("0") )//第一个碰到0要跳掉
												continue;
											height += rs[i];
										}
										((TextView)findViewById(R.id.TextView_height)).setText( height );
									}
								};
								
								heightDialog2 = showDialog(heightDialog2, data, current, false, listener, title);
								
							} else {
								heightDialog = showEditDialog(heightDialog, title, R.id.TextView_height, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
							}
						}
					});
					
					findViewById(R.id.layout5).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String title = ((TextView)findViewById(R.id.TextView_weight)).getText().toString();
							
							if( title != null ) {
								ArrayList<String[]> data = new ArrayList<String[]>();
								// Same three-digit wheel handling as the height row, applied to
								// the weight view.
								data.add(new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"});
								data.add(new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"});
								data.add(new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"});
								
								String now = ((TextView)findViewById(R.id.TextView_weight)).getText().toString();

								ArrayList<String> current = new ArrayList<String>();
								
								for(int j=0;j<data.size()-now.length();j++) {
									current.add("0");
								}
									
								for(int i=0;i<now.length();i++) {
									current.add(String.valueOf(now.charAt(i)));
								}
								
								WheelPickerDialog.OnPositiveClickListener listener = new WheelPickerDialog.OnPositiveClickListener() {
									@Override
									public void onClick(View v, String[] rs) {
										String weight = "";
										for(int i=0; i<rs.length; i++) {
											if( weight.equals("") && rs[i].equals("0") )//第一个碰到0要跳掉
												continue;
											weight += rs[i];
										}
										((TextView)findViewById(R.id.TextView_weight)).setText( weight );
									}
								};
								
								weightDialog2 = showDialog(weightDialog2, data, current, false, listener, title);
								
							} else {
								weightDialog = showEditDialog(weightDialog, title, R.id.TextView_weight, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
							}
						}
					});
					
					findViewById(R.id.layout6).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String[] items = getResources().getStringArray(R.array.array_userinfo_items_disease);
							ArrayList<String> list = new ArrayList<String>();
							ArrayList<String> current = new ArrayList<String>();
							
							// The stored mark is a list joined with "、". Each resource item found
							// in it is preselected; strSpecialMark is never null here, since
							// showSpecialMark turns null into "".
							List<String> disease = Arrays.asList(strSpecialMark.split("、"));
							
							for(String str : items) {
								list.add(str);
								
								if( disease.contains(str) ) {
									current.add(str);
								}
							}
							
							CheckBoxDialog.OnPositiveClickListener listener = new CheckBoxDialog.OnPositiveClickListener() {
								@Override
								public void onClick(View v, ArrayList<String> rs) {
									StringBuilder stringBuilder = new StringBuilder();
									for(String str : rs) {
										stringBuilder.append(str+"、");
									}
									String diseasesAll = stringBuilder.toString();
									// Removes the trailing separator; with nothing ticked the
									// builder is empty and the mark becomes "". Passing the result
									// through showSpecialMark updates strSpecialMark as well as
									// the shortened view text.
									if( diseasesAll.endsWith("、") ) {
										diseasesAll = diseasesAll.substring(0,diseasesAll.length()-1);
									} else {
										diseasesAll = "";
									}
									((TextView)findViewById(R.id.TextView_special)).setText(showSpecialMark(diseasesAll));
								}
							};
							illDialog = showCheckBoxDialog(illDialog, list, current, listener, false);
						}
					});
					
					findViewById(R.id.layout7).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String[] jobs = getResources().getStringArray(R.array.array_userinfo_items_job);
							ArrayList<String> list = new ArrayList<String>();
							for(String str : jobs) 
								list.add(str);
							
							String current = ((TextView)findViewById(R.id.TextView_env)).getText().toString();
							RadioDialog.OnPositiveClickListener listener = new RadioDialog.OnPositiveClickListener() {
								@Override
								public void onClick(View v, String rs) {
									((TextView)findViewById(R.id.TextView_env)).setText( String.valueOf(rs) );
								}
							};
							
							// jobDialog is separate from sexDialog because a cached RadioDialog
							// keeps the list it was built with.
							jobDialog = showRadioDialog(jobDialog, list, current, listener, false);
						}
					});
					
					break;
				default:
					break;
			}
		}
	};

	private void initClick() {
		findViewById(R.id.next_step).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Fields are checked in the order name, sex, birthday, height, weight, post; the
				// first blank one shows its error and stops the save.
				String username = getTextValue(R.id.textView_username);
				if( isEmpty(username) ) {
					showError(R.string.label_userinfo1);
					return;
				}
				
				String sex = getTextValue(R.id.textView_sex);
				if( isEmpty(sex) ) {
					showError(R.string.label_userinfo2);
					return;
				}
				
				String birthday = getTextValue(R.id.TextView_age);
				if( isEmpty(birthday) ) {
					showError(R.string.label_userinfo3);
					return;
				}
				
				String height = getTextValue(R.id.TextView_height);
				if( isEmpty(height) ) {
					showError(R.string.label_userinfo5);
					return;
				}
				
				String weight = getTextValue(R.id.TextView_weight);
				if( isEmpty(weight) ) {
					showError(R.string.label_userinfo6);
					return;
				}
				
				// The mark is the only optional field and is taken from strSpecialMark, because
				// the view may hold a shortened copy.
				String mark = strSpecialMark;
				if( isEmpty(mark) )
					mark = "";
				
				String post = getTextValue(R.id.TextView_env);
				if( isEmpty(post) ) {
					showError(R.string.label_userinfo4);
					return;
				}
				
				// Temporary holder used only for comparing against the loaded profile.
				UserVO user = new UserVO();
				user.setUsername(username);
				user.setSex(sex);
				user.setBirthday(birthday);
				user.setPost(post);
				user.setHeight(height);
				user.setWeight(weight);
				user.setMark(mark);
				
				boolean timesNeedChanged = false;
				// Any difference, including a comparison that threw, counts as a change; only then
				// are a plan and the profile stored.
				int userCode = checkUserInfo(mUser, user);
				
				if( userCode != 1 ) {
					timesNeedChanged = true;
				}
				
				// mUser is updated before calcPlan because calcPlan is handed mUser and must see
				// the new values.
				mUser.setUserid(ResHelper.getInstance(getApplicationContext()).getUserid());
				mUser.setUsername(username);
				mUser.setSex(sex);
				mUser.setBirthday(birthday);
				mUser.setPost(post);
				mUser.setHeight(height);
				mUser.setWeight(weight);
				mUser.setMark(mark);
				// Reset Plan //
				
				if( timesNeedChanged ) {
					
					PlanVO item = AppCommHelper.calcPlan(mUser, getApplicationContext(), timesNeedChanged);
					PlanFacade facade = new PlanFacade(getApplicationContext());
					facade.insert(item);
					
					// The profile is linked to the newly inserted plan and stamped with the
					// current time before it is stored.
					mUser.setPlanid(item.getPlanid());
					mUser.setLastmodify( System.currentTimeMillis() );
					
					userFacade.saveOrUpdate(mUser);
				}
				
				SynHelper syn = SynHelper.getInstance(getApplicationContext());
				// The listener removes itself after either outcome, so it does not stay attached
				// to the shared SynHelper instance; only a failure shows a toast.
				syn.setListener(new SynHelper.OnSynFinishListener() {
					@Override
					public void onFinish(SynHelper instance) {
						instance.setListener(null);
					}
					@Override
					public void onFailed(SynHelper instance) {
						instance.setListener(null);
						CommonUtil.displayToast(getApplicationContext(), R.string.label_syn_failed);
					}
				});
				// The sync runs even when nothing changed, before this screen hands over to the
				// plan screen.
				syn.updateUser(true);
				syn.downloadPlan();
				
				// Start Plan Activity //
				
				Intent intent = new Intent(UserCardActivity.this, PlanRcmdActivity.class);
				intent.putExtra("ismodify", isModify);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_top_out);
				
				// Registered with SysApplication before finishing.
				SysApplication.getInstance().addActivity(UserCardActivity.this);
				finish();
			}
		});
	}
	
	/**
	 * Returns 1 only when all seven compared fields are equal and 0 otherwise. The user id and
	 * plan id are not compared. A null field on the second argument makes equals throw; that is
	 * caught and gives 0, so the profile is treated as changed.
	 */
	private int checkUserInfo(UserVO user, UserVO userLocal) {
		try {
			if(	userLocal.getUsername().equals(user.getUsername()) &&
				userLocal.getSex().equals(user.getSex()) &&
				userLocal.getBirthday().equals(user.getBirthday()) &&
				userLocal.getPost().equals(user.getPost()) &&
				userLocal.getHeight().equals(user.getHeight()) &&
				userLocal.getWeight().equals(user.getWeight()) &&
				userLocal.getMark().equals(user.getMark()) ) {
				return 1;
			} else {
				return 0;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return 0;
 	}

	/**
	 * Reads the displayed text of a view and assumes the id refers to a TextView.
	 */
	private String getTextValue(int id) {
		return ((TextView)findViewById(id)).getText().toString();
	}
	
	/**
	 * The toast joins the field's label with the shared error26 string.
	 */
	private void showError(int id) {
		CommonUtil.displayToast(getApplicationContext(), 
				getString(id) + getString(R.string.error26));
	}
	
	/**
	 * Whitespace-only text counts as empty, so a name of spaces fails validation.
	 */
	private boolean isEmpty(String str) {
		if(str == null || str.trim().isEmpty()) {
		    return true;
		}
		return false;
	}
	
	private PopupWindowDialog showEditDialog(PopupWindowDialog dialog, String title, 
			final int valueId, int inputType) {
		//Edit
		final EditText et = new EditText(this);
		et.setText( ((TextView)findViewById(valueId)).getText() );
		// Zero or negative values (such as -1 for the username) leave the default input type.
		if( inputType > 0 )
			et.setInputType(inputType);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		et.setLayoutParams(rlp);
		//Button
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView)findViewById(valueId)).setText( 
						String.valueOf( et.getText().toString() ) 
				);
			}
		};
		// Built anew each time, so the field starts from the value shown, not from a cancelled edit.
		return showDialog(dialog, et, true, listener, title);
	}
	
	private RadioDialog showRadioDialog(RadioDialog dialog, final ArrayList<String> list, final String current, 
			RadioDialog.OnPositiveClickListener listener, boolean reset) {
		// Dialogs are built once and reused on later clicks. If show or update throws, the dialog
		// is rebuilt once with reset set and the rebuilt one is kept; a second failure is only
		// logged. The same pattern applies to every show helper below.
		if( reset || dialog == null ) {
			// The list and listener are used only when the dialog is built; a reused dialog keeps
			// those it was created with.
			dialog = new RadioDialog(findViewById(R.id.rootLayout_v2), list);
			dialog.setOnPositiveListener( listener );
		}
		try{
			dialog.show();
			// The current value is applied after show, on every call, so a reused dialog reflects
			// the latest text.
			dialog.updateDate( current );
		} catch(Exception e) {
			if( !reset ) {
				dialog = showRadioDialog(dialog, list, current, listener, true);
			} else {
				e.printStackTrace();
			}
		}
		return dialog;
	}
	private CheckBoxDialog showCheckBoxDialog(CheckBoxDialog dialog, final ArrayList<String> list, final ArrayList<String> current, 
			CheckBoxDialog.OnPositiveClickListener listener, boolean reset) {
		if( reset || dialog == null ) {
			dialog = new CheckBoxDialog(findViewById(R.id.rootLayout_v2), list);
			dialog.setOnPositiveListener( listener );
		}
		try{
			dialog.show();
			dialog.updateDate( current );
		} catch(Exception e) {
			if( !reset ) {
				dialog = showCheckBoxDialog(dialog, list, current, listener, true);
			} else {
				e.printStackTrace();
			}
		}
		return dialog;
	}
	
	private WheelDatePickerDialog showDateDialog(WheelDatePickerDialog dialog, int[] current, boolean reset) {

		if( reset || dialog == null ) {
			dialog = new WheelDatePickerDialog(findViewById(R.id.rootLayout_v2));
			// Writes the date as year, month and day joined with "-", the form the birthday click
			// handler splits back into parts.
			dialog.setOnPositiveListener(new WheelDatePickerDialog.OnPositiveClickListener() {
				@Override
				public void onClick(View v, int[] rs) {
					((TextView)findViewById(R.id.TextView_age)).setText( 
							String.valueOf(rs[0])
							+ "-"
							+ CommonUtil.addZore(true, 2, String.valueOf(rs[1])) 
							+ "-"
							+ CommonUtil.addZore(true, 2, String.valueOf(rs[2]))
					);
				}
			});
			dialog.setTextSize(22);
		}
		try {
			dialog.show();
			dialog.updateWheel(current[0], current[1], current[2]);
		} catch(Exception e) {
			if( !reset ) {
				dialog = showDateDialog(dialog, current, true);
			} else {
				e.printStackTrace();
			}
		}
		return dialog;
	}
	
	private PopupWindowDialog showDialog(PopupWindowDialog dialog, View view, boolean reset, View.OnClickListener listener, String title) {
		
		if( reset || dialog == null ) {
			dialog = new PopupWindowDialog(findViewById(R.id.rootLayout_v2), title);
			dialog.setOnPositiveClick(listener);
			dialog.setView(view);
			
			// Runs only when the dialog is built; since showEditDialog always passes reset true,
			// the EditText is focused and the soft keyboard requested on each open.
			if( view instanceof TextView ){
				TextView et = (TextView)view;
				et.setFocusable(true);
				et.setFocusableInTouchMode(true);
				et.requestFocus();
				InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(et, 0);
			}
		}

		try {
			dialog.show(Gravity.CENTER);
		} catch(Exception e) {
			if( !reset ) {
				dialog = showDialog(dialog, view, true, listener, title);
			} else {
				e.printStackTrace();
			}
		}
		return dialog;
	}
	
	private WheelPickerDialog showDialog(WheelPickerDialog dialog, ArrayList<String[]> data, ArrayList<String> current, boolean reset, WheelPickerDialog.OnPositiveClickListener listener, String title) {
		
		if( reset || dialog == null ) {
			// The wheel columns, title and listener are fixed when built; on reuse only
			// updateWheel applies the new current digits.
			dialog = new WheelPickerDialog(findViewById(R.id.rootLayout_v2), data, title);
			dialog.setOnPositiveListener(listener);
			dialog.setTextSize(22);
		}
		
		try {
			dialog.show();
			dialog.updateWheel(current);
		} catch(Exception e) {
			if( !reset ) {
				dialog = showDialog(dialog, data, current, true, listener, title);
			} else {
				e.printStackTrace();
			}
		}
		return dialog;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is handled here, closing the screen with the left/right
		// animation; repeated events go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
	private String showSpecialMark(String strMark) {
		// Keep the full mark; return a shortened copy for display //
		
		strSpecialMark = strMark;
		
		if( strSpecialMark == null ) {
			return strSpecialMark = "";
		}
		
		// Marks over 17 characters are cut to their first 16 plus "...": a 20-character mark shows
		// 16 characters and the dots, while one of exactly 17 is shown whole.
		return strSpecialMark.length() > 17
				? strSpecialMark.substring(0,16) + "..." 
				: strSpecialMark.toString();
		
	}
}

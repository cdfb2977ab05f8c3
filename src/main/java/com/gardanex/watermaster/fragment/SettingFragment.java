/*
 * Settings screen that loads the stored reminder, sync, cup and unit preferences from ResHelper
 * into fields, then wires each option twice: a ToggleButton and its surrounding row both flip the
 * same field, write it back through setPreference as a one-entry map, and refresh the on/off
 * label. Dependent rows (vibrate and sound under the reminder, the sync interval under auto sync)
 * are shown or hidden to match their parent switch. The interval and unit options open a cached
 * RadioDialog through showRadioDialog. The unbind and weight rows cast the host to
 * AppSettingActivity, so the fragment must be attached to that activity.
 */
package com.gardanex.watermaster.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gardanex.watermaster.AppSettingActivity;
import com.gardanex.watermaster.R;
import com.gardanex.watermaster.dialog.ConfirmDialog;
import com.gardanex.watermaster.dialog.RadioDialog;
import com.gardanex.watermaster.helper.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @ClassName: SettingFragment
 * @Description: 首页设置菜单
 * 
 */
public class SettingFragment extends Fragment {
    /**
     * Root view inflated in onCreateView; every handler looks its widgets up through it, so all
     * listeners assume onCreateView has already run.
     */
    private View mFragment;
    private ConfirmDialog mconfirmDialog;
    /**
     * Working copies of the stored preferences; each handler changes the field first and then
     * persists that same value, so after any change the field and the stored value agree.
     */
    private boolean isAlert, vibrate, sound, autoSyn, useCup;
    /**
     * Sync interval in milliseconds; the dialog sets it to one day (24 × 60 × 60 × 1000 =
     * 86400000) or one week (7 × 86400000 = 604800000).
     */
    private long synInterval;
    private String unitDrink;
    private ResHelper resHelper;
    /**
     * Kept across clicks so showRadioDialog can reuse an existing dialog instead of building a new
     * one on each tap.
     */
    private RadioDialog drinkDialog, synDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragment = inflater.inflate(R.layout.fragment_app_setting_v2, container, false);
        resHelper = ResHelper.getInstance(getActivity());
        // initData must come before initEvent, because initEvent sets the initial switch states
        // and row visibility from the fields initData fills.
        initData();
        initEvent();
        // For the "hat" device type the row whose click starts weight adjustment is hidden; this
        // runs after initEvent, so the row still has its listener but cannot be reached.
        if ("hat".equals(resHelper.getDeviceType())) {
            RelativeLayout layoutBt = (RelativeLayout)mFragment.findViewById(R.id.layoutSetting43);
            layoutBt.setVisibility(View.GONE);
        }
        return mFragment;
    }

    /**
     * @Title: initData
     * @Description: 初始化界面数据
     */
    private void initData() {
        isAlert = resHelper.getIsAlert();
        vibrate = resHelper.getVibrate();
        sound = resHelper.getSound();
        autoSyn = resHelper.getAutoSyn();
        synInterval = resHelper.getSynInterval();
        useCup = resHelper.getUseCup();
        unitDrink = resHelper.getUnitDrink();
        //显示蓝牙地址
        ((TextView)mFragment.findViewById(R.id.textView_device_address)).setText(resHelper.getBtAddress());
        // The bind label depends only on whether the stored address is empty: null or empty shows
        // 未绑定, anything else shows 已绑定.
        if (TextUtils.isEmpty(resHelper.getBtAddress())) {
            ((TextView)mFragment.findViewById(R.id.textView_bind_state)).setText("未绑定");
        } else {
            ((TextView)mFragment.findViewById(R.id.textView_bind_state)).setText("已绑定");
        }
    }
    
    /**
     * Maps a switch state to the OPEN or CLOSE string resource, used by every state label on this
     * screen.
     */
    private String getStateStr(boolean state) {
        return state ? getString(R.string.OPEN) : getString(R.string.CLOSE);
    }
    
    /**
     * Divides by one hour and compares whole hours: 86400000 / 3600000 = 24, and 24 ≤ 24 gives 每天;
     * 604800000 / 3600000 = 168 gives 每周. Because the division truncates, any interval under 25
     * hours reads as daily.
     */
    private String timeToString(long time) {
        return time / (1000 * 60 * 60) <= 24 ? "每天" : "每周";
    }

    /**
     * @Title: initEvent
     * @Description: init
     */
    private void initEvent() {
        // 饮水提醒
        ToggleButton tb10 = (ToggleButton) mFragment.findViewById(R.id.toggleButton10);
        // Reminder switch: besides persisting isAlert and updating its label, it shows or hides
        // the vibrate and sound rows together, since those options only apply while reminders are
        // on.
        tb10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAlert = isChecked;
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("isAlert", isAlert);
                resHelper.setPreference(map);
                ((TextView) mFragment.findViewById(R.id.textViewState10)).setText(getStateStr(isAlert));
                int state = isAlert ? View.VISIBLE : View.GONE;
                mFragment.findViewById(R.id.layoutSetting11).setVisibility(state);
                mFragment.findViewById(R.id.layoutSetting12).setVisibility(state);
            }
        });
        // setChecked runs after the listener is attached. If the stored value differs from the
        // button's current state, the listener fires and persists and labels it. If it matches,
        // nothing fires, which is why the dependent rows' visibility is set explicitly below.
        tb10.setChecked(isAlert);
        int state = isAlert ? View.VISIBLE : View.GONE;
        mFragment.findViewById(R.id.layoutSetting11).setVisibility(state);
        mFragment.findViewById(R.id.layoutSetting12).setVisibility(state);
        // 震动
        ToggleButton tb11 = (ToggleButton) mFragment.findViewById(R.id.toggleButton11);
        // Vibrate switch follows the same pattern: update the field, persist a one-entry map,
        // refresh the label.
        tb11.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                vibrate = isChecked;
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("vibrate", vibrate);
                resHelper.setPreference(map);
                ((TextView) mFragment.findViewById(R.id.textViewState11)).setText(getStateStr(vibrate));
            }
        });
        tb11.setChecked(vibrate);
        // 声音
        ToggleButton tb12 = (ToggleButton) mFragment.findViewById(R.id.toggleButton12);
        tb12.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sound = isChecked;
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("sound", sound);
                resHelper.setPreference(map);
                ((TextView) mFragment.findViewById(R.id.textViewState12)).setText(getStateStr(sound));
            }
        });
        tb12.setChecked(sound);
        // 自动同步,
        ToggleButton tb20 = (ToggleButton) mFragment.findViewById(R.id.toggleButton20);
        // The auto-sync switch also enables the interval caption and shows the interval row only
        // while sync is on.
        tb20.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoSyn = isChecked;
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("autoSyn", autoSyn);
                resHelper.setPreference(map);
                ((TextView) mFragment.findViewById(R.id.textViewState20)).setText(getStateStr(autoSyn));
                ((TextView) mFragment.findViewById(R.id.textViewSetting21)).setEnabled(autoSyn);
                int state = autoSyn ? View.VISIBLE : View.GONE;
                mFragment.findViewById(R.id.layoutSetting21).setVisibility(state);
            }
        });
        tb20.setChecked(autoSyn);
        // Set explicitly for the same reason as the reminder rows: setChecked does not call the
        // listener when the state is unchanged.
        int state2 = autoSyn ? View.VISIBLE : View.GONE;
        mFragment.findViewById(R.id.layoutSetting21).setVisibility(state2);
        // 使用匙杯
        ToggleButton tb30 = (ToggleButton) mFragment.findViewById(R.id.toggleButton30);
        tb30.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                useCup = isChecked;
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("useCup", useCup);
                resHelper.setPreference(map);
                ((TextView) mFragment.findViewById(R.id.textViewState30)).setText(getStateStr(useCup));
            }
        });
        tb30.setChecked(useCup);
        // 同步频率
        ((TextView) mFragment.findViewById(R.id.textViewState21)).setText(timeToString(synInterval));
        // 单位选择
        ((TextView) mFragment.findViewById(R.id.textViewState41)).setText(unitDrink);

        // Row click mirrors its switch. It flips the field, persists it, updates the label and
        // dependent rows, then calls setChecked. Because that changes the button's state, the
        // switch listener also runs and writes the same value a second time.
        mFragment.findViewById(R.id.layoutSetting10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAlert = !isAlert;
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("isAlert", isAlert);
                resHelper.setPreference(map);
                ((TextView) mFragment.findViewById(R.id.textViewState10)).setText(getStateStr(isAlert));
                int state = isAlert ? View.VISIBLE : View.GONE;
                mFragment.findViewById(R.id.layoutSetting11).setVisibility(state);
                mFragment.findViewById(R.id.layoutSetting12).setVisibility(state);
                ((ToggleButton) mFragment.findViewById(R.id.toggleButton10)).setChecked(isAlert);
            }
        });
        mFragment.findViewById(R.id.layoutSetting11).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The vibrate and sound rows ignore clicks while reminders are off, matching the
                // fact that they are hidden in that state.
                if (!isAlert) return;
                vibrate = !vibrate;
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("vibrate", vibrate);
                resHelper.setPreference(map);
                ((TextView) mFragment.findViewById(R.id.textViewState11)).setText(getStateStr(vibrate));
                ((ToggleButton) mFragment.findViewById(R.id.toggleButton11)).setChecked(vibrate);
            }
        });
        mFragment.findViewById(R.id.layoutSetting12).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAlert) return;
                sound = !sound;
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("sound", sound);
                resHelper.setPreference(map);
                ((TextView) mFragment.findViewById(R.id.textViewState12)).setText(getStateStr(sound));
                ((ToggleButton) mFragment.findViewById(R.id.toggleButton12)).setChecked(sound);
            }
        });
        // Same flip-persist-sync sequence as the reminder row, also enabling the interval caption
        // and toggling the interval row's visibility.
        mFragment.findViewById(R.id.layoutSetting20).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoSyn = !autoSyn;
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("autoSyn", autoSyn);
                resHelper.setPreference(map);
                ((TextView) mFragment.findViewById(R.id.textViewState20)).setText(getStateStr(autoSyn));
                ((ToggleButton) mFragment.findViewById(R.id.toggleButton20)).setChecked(autoSyn);
                ((TextView) mFragment.findViewById(R.id.textViewSetting21)).setEnabled(autoSyn);
                int state = autoSyn ? View.VISIBLE : View.GONE;
                mFragment.findViewById(R.id.layoutSetting21).setVisibility(state);
            }
        });
        ((TextView) mFragment.findViewById(R.id.textViewSetting21)).setEnabled(autoSyn);
        // The interval row does nothing while auto sync is off. Otherwise it offers the entries of
        // array_setting_21 and preselects the label derived from the current synInterval.
        mFragment.findViewById(R.id.layoutSetting21).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!autoSyn) return;
                String[] itemsArray = getResources().getStringArray(R.array.array_setting_21);
                ArrayList<String> listStr = new ArrayList<String>();
                for (String item : itemsArray) {
                    listStr.add(item);
                }
                String dateStr = timeToString(synInterval);
                RadioDialog.OnPositiveClickListener onClickListener = new RadioDialog.OnPositiveClickListener() {
                    @Override
                    public void onClick(View v, String rs) {
                        // Only the two known labels change synInterval. Any other selection leaves
                        // the interval as it was, yet still persists it and shows the selected
                        // text.
                        if (TextUtils.equals(rs, "每天")) {
                            synInterval = 86400000L;
                        } else if (TextUtils.equals(rs, "每周")) {
                            synInterval = 604800000L;
                        }
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        // Stored as an int; the weekly value 604800000 is below Integer.MAX_VALUE
                        // (2147483647), so the cast keeps it intact.
                        map.put("synInterval", (int) synInterval);
                        resHelper.setPreference(map);
                        ((TextView) mFragment.findViewById(R.id.textViewState21)).setText(rs);
                    }
                };
                // The result is assigned back so that a dialog rebuilt inside showRadioDialog
                // replaces the cached one.
                synDialog = showRadioDialog(synDialog, listStr, dateStr, onClickListener, false);
            }
        });
        mFragment.findViewById(R.id.layoutSetting30).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useCup = !useCup;
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("useCup", useCup);
                resHelper.setPreference(map);
                ((TextView) mFragment.findViewById(R.id.textViewState30)).setText(getStateStr(useCup));
                ((ToggleButton) mFragment.findViewById(R.id.toggleButton30)).setChecked(useCup);
            }
        });
        // The unit row offers the entries of array_setting_41 with the current unitDrink
        // preselected; the chosen string is stored verbatim as the unit and shown as the label.
        mFragment.findViewById(R.id.layoutSetting41).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 单位选择
                String[] itemsArray = getResources().getStringArray(R.array.array_setting_41);
                ArrayList<String> listStr = new ArrayList<String>();
                for (String item : itemsArray) {
                    listStr.add(item);
                }
                RadioDialog.OnPositiveClickListener onClickListener = new RadioDialog.OnPositiveClickListener() {
                    @Override
                    public void onClick(View v, String rs) {
                        unitDrink = rs;
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("unitDrink", unitDrink);
                        resHelper.setPreference(map);
                        ((TextView) mFragment.findViewById(R.id.textViewState41)).setText(rs);
                    }
                };
                drinkDialog = showRadioDialog(drinkDialog, listStr, unitDrink, onClickListener, false);
            }
        });
        //蓝牙解绑
        mFragment.findViewById(R.id.layoutSetting42).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the displayed address rather than the preference, so once unbindSuc has
                // cleared the text, further clicks on this row do nothing.
                CharSequence str = ((TextView)mFragment.findViewById(R.id.textView_device_address)).getText();
                if (!TextUtils.isEmpty(str)) {
                    mconfirmDialog = new ConfirmDialog(mFragment.getContext());
                    mconfirmDialog.setTitle("提示");
                    mconfirmDialog.setMessage("确定取消绑定？");
                    // Confirming asks the host activity to unbind and then closes the dialog;
                    // cancelling only closes it.
                    mconfirmDialog.setOKListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((AppSettingActivity)getActivity()).unbindBt();
                            mconfirmDialog.dismiss();
                        }
                    });
                    mconfirmDialog.setCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mconfirmDialog.dismiss();
                        }
                    });
                }
            }
        });
        //蓝牙基重
        mFragment.findViewById(R.id.layoutSetting43).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppSettingActivity)getActivity()).ajustWeight();
            }
        });
    }
    
    /**
     * Resets the address and bind label to what initData shows for an empty address; it changes
     * only the views, not any stored preference.
     */
    public void unbindSuc() {
        ((TextView)mFragment.findViewById(R.id.textView_device_address)).setText("");
        ((TextView)mFragment.findViewById(R.id.textView_bind_state)).setText("未绑定");
    }

    /**
     * @Title: showRadioDialog
     * @Description: 显示单选对话框，失败时重建一次
     */
    private RadioDialog showRadioDialog(RadioDialog dialog, ArrayList<String> list, String current,
            RadioDialog.OnPositiveClickListener listener, boolean reset) {
        // A new dialog is built when none is cached or when retrying. A reused dialog keeps the
        // option list and listener it was created with, so the list and listener arguments only
        // take effect on a new dialog.
        if (reset || dialog == null) {
            dialog = new RadioDialog(getActivity().getWindow().getDecorView(), list);
            dialog.setOnPositiveListener(listener);
        }
        // show runs before updateDate, so the current selection is applied to the dialog only
        // after it is on screen.
        try {
            dialog.show();
            dialog.updateDate(current);
        } catch (Exception e) {
            // The first failure retries once with reset set to true, forcing a fresh dialog. A
            // failure on that retry is only printed, and the dialog from that attempt is still
            // returned.
            if (!reset)
                dialog = showRadioDialog(dialog, list, current, listener, true);
            else e.printStackTrace();
        }
        return dialog;
    }
}

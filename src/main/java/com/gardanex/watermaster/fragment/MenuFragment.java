/*
 * Side menu hosted by AppMainActivity. onCreateView inflates the menu, and the host turns the item
 * clicks on and off with addLeftEvent and removeLeftEvent. Most items open an activity through the
 * private startActivity overload, which first hides the slide view. The sync item instead starts a
 * SynHelper run and reports start, finish or failure with toasts.
 */
package com.gardanex.watermaster.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardanex.watermaster.AppAdviceActivity;
import com.gardanex.watermaster.AppMainActivity;
import com.gardanex.watermaster.AppSettingActivity;
import com.gardanex.watermaster.LogoutActivity;
import com.gardanex.watermaster.R;
import com.gardanex.watermaster.TDSRecordActivity;
import com.gardanex.watermaster.WebContentActivity;
import com.gardanex.watermaster.helper.SynHelper;
import com.gardanex.watermaster.util.CommonUtil;

public class MenuFragment extends Fragment {
	
	/**
	 * Holds the inflated menu; it is null until onCreateView runs, which addLeftEvent requires.
	 */
	private View mFragment;

	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with a null parent, so the root's layout parameters from XML are not applied.
		mFragment = inflater.inflate(R.layout.fragment_menu_v2, null);
		
		return mFragment; 
	}

	public void onResume() {

		super.onResume();
	}
	
	/**
	 * Must be called after onCreateView, since every lookup goes through mFragment.
	 */
	public void addLeftEvent(){
		
		// 为左侧边栏添加事件
		mFragment.findViewById(R.id.textViewLogin).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivity(LogoutActivity.class);
			}
			
		});
		mFragment.findViewById(R.id.imageViewHead).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivity(LogoutActivity.class);
			}
			
		});
		
		mFragment.findViewById(R.id.textViewTds).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				startActivity(TDSRecordActivity.class);
			}
			
		});
		
		mFragment.findViewById(R.id.textViewSyn).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// SynHelper is a shared instance; each click replaces its listener, and the
				// listener removes itself on finish or failure so later runs do not toast through
				// it.
				SynHelper syn = SynHelper.getInstance(getActivity());
				
				syn.setListener(new SynHelper.OnSynFinishListener(){

					@Override
					public void onFinish(SynHelper instance) {
						instance.setListener(null);
						CommonUtil.displayToast(getActivity(), R.string.label_syn_ended);
					}

					@Override
					public void onFailed(SynHelper instance) {
						instance.setListener(null);
						CommonUtil.displayToast(getActivity(), R.string.label_syn_failed);
					}
					
				});
					// The started toast is shown before startSyn, so it appears even if the run
					// finishes at once.
					CommonUtil.displayToast(getActivity(), R.string.label_syn_started);
					syn.startSyn();
				
			}
			
		});
		
		mFragment.findViewById(R.id.textViewCup).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivity(AppSettingActivity.class);
			}
			
		});
		
		mFragment.findViewById(R.id.textViewAbout).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(getActivity(), WebContentActivity.class);
				// About opens the server's web content page with type=0, titled with the tapped
				// item's text.
				intent.putExtra("url", com.gardanex.watermaster.helper.AppCommHelper.SERVER + "/webcontent?type=0");
				intent.putExtra("title", ((TextView) v).getText().toString());
				startActivity(intent);
				getActivity()
						.overridePendingTransition(R.anim.activity_right_in,R.anim.activity_left_out);
			}
			
		});
		
		mFragment.findViewById(R.id.textViewAdvice).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivity(AppAdviceActivity.class);
			}
			
		});
		
	}
	
	public void removeLeftEvent(){
		// Skips the reset when the view is not created yet; otherwise it clears all seven
		// listeners that addLeftEvent sets.
		if(mFragment!=null&&mFragment.findViewById(R.id.textViewLogin)!=null){
			mFragment.findViewById(R.id.textViewLogin).setOnClickListener(null);
			mFragment.findViewById(R.id.textViewTds).setOnClickListener(null);
			mFragment.findViewById(R.id.textViewSyn).setOnClickListener(null);
			mFragment.findViewById(R.id.textViewCup).setOnClickListener(null);
			mFragment.findViewById(R.id.textViewAbout).setOnClickListener(null);
			mFragment.findViewById(R.id.textViewAdvice).setOnClickListener(null);
			mFragment.findViewById(R.id.imageViewHead).setOnClickListener(null);
		}
	}
	
	/**
	 * The host must be an AppMainActivity because of the cast; the slide view is hidden before the
	 * new activity opens with the slide-in animation.
	 */
	private void startActivity(Class goActivity){
		
		((AppMainActivity)getActivity()).hideSlideView();
		
		Intent intent = new Intent(getActivity(), goActivity);
		// The argument is an Intent, so overload resolution calls Fragment.startActivity(Intent)
		// rather than recursing into this method.
		startActivity(intent);
		getActivity()
				.overridePendingTransition(R.anim.activity_right_in,R.anim.activity_left_out);
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {

		super.onPause();
	}


}

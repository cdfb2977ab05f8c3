/*
 * Shows a ranking screen: a list of ranked users and, in a list header, the current user's level,
 * positions and advice text. Both come from AppConnHelper requests that reply through mUIHandler,
 * with message 0 carrying the rank list JSON and message 5 carrying the user's rank info JSON.
 * onCreateView sets up the header and adapter and then starts both requests, and the header toggle
 * reloads the list with a different top argument. dateMatch is read from the hosting RankActivity
 * when there is one and is passed to every request.
 */
package com.gardanex.watermaster.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.RankActivity;
import com.gardanex.watermaster.adapter.RankListAdapter;
import com.gardanex.watermaster.helper.AppConnHelper;
import com.gardanex.watermaster.helper.JsonHandler;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.RankInfoVO;
import com.gardanex.watermaster.model.RankVO;

import java.util.ArrayList;

public class RankFragment extends Fragment {
	private View mFragment;
	private AppConnHelper mConnHelper;
	private RankListAdapter mAdapter = null;
	/**
	 * Shared with RankListAdapter; the handler refills this same list in place, so
	 * notifyDataSetChanged shows the new rows.
	 */
	private ArrayList<RankVO> mList = new ArrayList<RankVO>();
	private View mHeaderView;
	private String dateMatch;
	
	/**
	 * msg.what tells which request a reply answers, and msg.obj is cast to the JSON String that
	 * gets parsed.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A reply that comes after the user left the screen has nothing to show.
			if (!isAdded())
				return;
			switch (msg.what) {
			case 0:
				// The list is replaced, not appended to, so a reload after a toggle change shows
				// only the new rows.
				mList.clear();
				JsonHandler jsonHandler = new JsonHandler((String) msg.obj,getActivity());
				ArrayList<RankVO> list = jsonHandler.parseRankList();
				mList.addAll(list);
				mAdapter.notifyDataSetChanged();
				break;
			case 5:// rankinfo
				JsonHandler jsonHandler5 = new JsonHandler((String) msg.obj,getActivity());
				RankInfoVO rankinfo = jsonHandler5.parseRankInfo();
				if (rankinfo != null) {
					// set textViewAll's color depending on its level int
					TextView tvAll = (TextView) mHeaderView
							.findViewById(R.id.textViewAll);
					int color = Color.rgb(201, 201, 201);
					// Level numbers 2 to 5 map to fixed colors; level 1 and any other value keep
					// the light gray.
					switch (rankinfo.getLevelint()) {
					case 1:
						color = Color.rgb(201, 201, 201);
						break;
					case 2:
						color = Color.rgb(29, 32, 136);
						break;
					case 3:
						color = Color.rgb(174, 93, 161);
						break;
					case 4:
						color = Color.rgb(9, 124, 37);
						break;
					case 5:
						color = Color.rgb(255, 169, 27);
						break;
					default:
						break;
					}
					String level = rankinfo.getLevel();

					// color and size level text
					String all = getString(R.string.label_rank_level).replace(
							"xxx", level);
					android.text.SpannableString msp = new android.text.SpannableString(
							all);
					msp.setSpan(new ForegroundColorSpan(color),
							all.indexOf(level), all.indexOf(level)
									+ level.length(),
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					msp.setSpan(new RelativeSizeSpan(2.0f), all.indexOf(level),
							all.indexOf(level) + level.length(),
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

					tvAll.setText(msp);

					// set textViewPosition's position
					TextView tvPosition = (TextView) mHeaderView
							.findViewById(R.id.textViewPosition);
					String positionNow = "";
					ArrayList<String> type = new ArrayList<String>();
					ArrayList<String> position = new ArrayList<String>();
					String rankPositionTip = getString(R.string.label_rank_position);
					// The entry of type "all" fills the mark view, and every other type appends
					// one copy of the position template. "xx" is replaced before "x", because
					// replacing "x" first would also change both letters of "xx".
					for (RankInfoVO.RankInfoRankVO item : rankinfo.getBeat()) {
						if (item.getType().equals("all")) {
							TextView tvMark = (TextView) mHeaderView
									.findViewById(R.id.textViewMark);
							tvMark.setText(String.valueOf(item.getRank()));
						} else {
							type.add(item.getType());
							position.add(String.valueOf(item.getRank()));
							positionNow = positionNow
									+ rankPositionTip.replace("xx",
											item.getType()).replace(
											"x",
											String.valueOf(item.getRank()));
						}
					}
					// When anything was appended, this cuts the text just after the last
					// occurrence of the template's final character and drops whatever follows it.
					if (!positionNow.equals("")) {
						String end = rankPositionTip.substring(rankPositionTip
								.length() - 1);
						positionNow = positionNow.substring(0,
								positionNow.lastIndexOf(end) + 1);
					}

					// color type's color and position's color
					android.text.SpannableString msp2 = new android.text.SpannableString(
							positionNow);
					// Types are colored blue and ranks orange, each at the first place its text
					// occurs in positionNow.
					for (int i = 0; i < type.size(); i++) {
						ForegroundColorSpan colorType = new ForegroundColorSpan(
								Color.rgb(0, 160, 233));
						msp2.setSpan(colorType,
								positionNow.indexOf(type.get(i)),
								positionNow.indexOf(type.get(i))
										+ type.get(i).length(),
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						ForegroundColorSpan colorPosition = new ForegroundColorSpan(
								Color.rgb(255, 169, 27));
						msp2.setSpan(colorPosition,
								positionNow.indexOf(position.get(i)),
								positionNow.indexOf(position.get(i))
										+ position.get(i).length(),
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					}
					tvPosition.setText(msp2);

					// set textViewAdvice's info
					String[] advices = getResources().getStringArray(
							R.array.array_rank_advices);
					// One advice line is picked at random; Math.random() is below 1, so the index
					// stays inside the array. Each info entry from the response is then added on
					// its own line.
					String infoShow = advices[(int) (Math.random() * advices.length)];
					for (RankInfoVO.RankInfoInfoVO vo : rankinfo.getInfo()) {
						String info = String.valueOf(vo.getInfo());
						infoShow = infoShow + "\n" + info;
					}
					((TextView) mHeaderView.findViewById(R.id.textViewAdvice))
							.setText(infoShow);
				}
				break;
			}
		};
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// dateMatch stays null when the host is not a RankActivity, and it is sent that way.
		mFragment = inflater.inflate(R.layout.fragment_rank, container, false);
		mConnHelper = AppConnHelper.getInstance(getActivity());
		if(getActivity() instanceof RankActivity){
			dateMatch = ((RankActivity) getActivity()).getDateMatch();
		}
		initList();
		return mFragment;
	}

	private void initInfo() {
		mConnHelper.rankinfo(ResHelper.getInstance(getActivity()).getUserid(),
				dateMatch, mUIHandler, 5, null, false, null, null);
	}

	/**
	 * The header must exist before the requests start, because the rank info reply writes into its
	 * views.
	 */
	private void initList() {
		mHeaderView = LayoutInflater.from(mFragment.getContext()).inflate(
				R.layout.listview_header, null);
		ListView listView = (ListView) mFragment.findViewById(R.id.listView);
		listView.addHeaderView(mHeaderView);
		mAdapter = new RankListAdapter(mFragment.getContext(), mList);
		listView.setAdapter(mAdapter);
		loadList("1");
		initInfo();
		initEvent();
	}

	/**
	 * top is passed unchanged to the rankuser request, and the reply comes back to mUIHandler as
	 * message 0.
	 */
	public void loadList(String top) {
		mConnHelper.rankuser(ResHelper.getInstance(getActivity()).getUserid(),
				dateMatch, top, mUIHandler, 0, null, false, null, null);
	}

	private void initEvent() {
		ToggleButton toggleButton = (ToggleButton) mHeaderView
				.findViewById(R.id.toggleButton);
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecked loads with "1" and checked with "0"; the first load in initList also
				// uses "1".
				if (!isChecked) {
					loadList("1");
				} else {
					loadList("0");
				}
			}
		});
	}
}

/*
 * Shows the user center as a grid of three icon-and-label tiles, each opening a different screen.
 * onCreateView inflates the layout and calls initList, which fills mList and binds it to the grid
 * through a SimpleAdapter. Each onResume looks up the current user's plan and writes its title
 * into the first tile's label, so it relies on mList and mAdapter already being built. Tapping a
 * tile starts the activity chosen by its grid position, with a slide transition.
 */
package com.gardanex.watermaster.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.gardanex.watermaster.PlanRcmdActivity;
import com.gardanex.watermaster.R;
import com.gardanex.watermaster.UserCardActivity;
import com.gardanex.watermaster.UserPlanActivity;
import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.model.CenterImageVO;

import java.util.ArrayList;
import java.util.HashMap;

public class UserCenterFragment extends Fragment {

    private View mFragment;

    private SimpleAdapter mAdapter = null;
    /**
     * Backing rows for the grid: each map holds an icon under "key" and a label under "value",
     * matching the from-keys given to the SimpleAdapter.
     */
    private ArrayList<HashMap<String, Object>> mList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mFragment = inflater.inflate(R.layout.fragment_user_center, container, false);

        initList();

        return mFragment;
    }

    @Override
    public void onResume() {

        PlanFacade pfacade = new PlanFacade(getActivity());
        // Gets the title by passing the current user's plan id to a plan lookup, so the label is
        // refreshed each time the fragment returns to the foreground.
        String plan_info = pfacade.getById(new UserFacade(getActivity()).getMyInfo().getPlanid()).getTitle();
        HashMap<String, Object> map0 = mList.get(0);
        map0.put("value", plan_info);
        mList.set(0, map0);
        // The map is changed in place, so the adapter must be told to rebind the grid before the
        // new title shows.
        mAdapter.notifyDataSetChanged();

        super.onResume();
    }

    private void initList() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("key", CenterImageVO.icos[0]);
        map.put("value", getString(R.string.label_center_daily));
        mList.add(map);

        HashMap<String, Object> map2 = new HashMap<>();
        map2.put("key", CenterImageVO.icos[1]);
        map2.put("value", getString(R.string.label_center_info));
        mList.add(map2);

        HashMap<String, Object> map3 = new HashMap<>();
        map3.put("key", CenterImageVO.icos[2]);
        map3.put("value", getString(R.string.label_center_manage));
        mList.add(map3);

        GridView gv = (GridView) mFragment.findViewById(R.id.gridView);
        mAdapter = new SimpleAdapter(mFragment.getContext(), mList,
                R.layout.item_center_list, new String[]{"key", "value"},
                new int[]{R.id.imageViewImg, R.id.textViewTitle});
        gv.setAdapter(mAdapter);

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent();
                // Positions follow the order the three maps were added in initList: index 0 maps
                // to UserPlanActivity, 1 to UserCardActivity and 2 to PlanRcmdActivity.
                switch (position) {
                    case 0:
                        intent.setClass(getActivity(), UserPlanActivity.class);
                        break;
                    case 1:
                        intent.setClass(getActivity(), UserCardActivity.class);
                        break;
                    case 2:
                        intent.setClass(getActivity(), PlanRcmdActivity.class);
                        break;
                }

                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
            }
        });
    }
}

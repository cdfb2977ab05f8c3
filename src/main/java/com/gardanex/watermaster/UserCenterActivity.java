/*
 * Hosts a UserCenterFragment, added only on first creation, and titles the screen with the title
 * of the current user's stored plan.
 */
package com.gardanex.watermaster;

import android.os.Bundle;
import android.widget.TextView;

import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.fragment.UserCenterFragment;
import com.gardanex.watermaster.model.PlanVO;

public class UserCenterActivity extends FragmentActivity {

	private TextView tvTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new UserCenterFragment()).commit();
		}
		tvTitle = (TextView)this.findViewById(R.id.textViewTitle);
	}

	@Override
	protected void onResume() {

		// Looked up again on every resume, so a plan changed on another screen shows in the title
		// when the user returns.
		PlanFacade planFacade = new PlanFacade(getApplicationContext());
		PlanVO plan = planFacade.getById(new UserFacade(this.getApplicationContext()).getMyInfo().getPlanid());
		
		String title = plan.getTitle();
		tvTitle.setText(title);
		super.onResume();
	}

	
	
}

/*
 * Checks that UserCenterActivity shows the title of the plan the stored user points at. It also
 * checks that the first three grid positions start UserPlanActivity, UserCardActivity and
 * PlanRcmdActivity in that order. The plan comes from getOrInitLastestPlan and is linked to a user
 * saved with an empty user id.
 */
package com.gardanex.watermaster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.GridView;
import android.widget.TextView;

import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.model.UserVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The user center shows the current plan's title and opens its three screens.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void showsThePlanTitleAndOpensItsEntries() throws Exception {
		// Resets the singletons first, so a helper or cookie left by an earlier test can't change
		// what the activity reads.
		ServerSupport.freshApp();
		PlanVO plan = new PlanFacade(ctx).getOrInitLastestPlan();
		UserVO user = new UserVO();
		user.setUserid("");
		user.setPlanid(plan.getPlanid());
		new UserFacade(ctx).saveOrUpdate(user);

		Activity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		assertEquals(plan.getTitle(), ((TextView) center.findViewById(R.id.textViewTitle)).getText().toString());
		GridView grid = (GridView) center.findViewById(R.id.gridView);
		Class<?>[] opens = {UserPlanActivity.class, UserCardActivity.class, PlanRcmdActivity.class};
		for (int i = 0; i < opens.length; i++) {
			// Position i is passed as both position and id, with no item view.
			// getNextStartedActivity removes the intent it returns, so each check sees only the
			// latest click.
			grid.performItemClick(null, i, i);
			assertEquals(opens[i].getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());
		}
	}
}

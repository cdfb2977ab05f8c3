/*
 * Checks that UserFacade, PlanFacade and DrinkFacade created with a user id write to and read from
 * a database kept for that id. One user, their latest plan and a drink are saved, the user is
 * updated, and the DatabaseHelper for that id is closed so that the reads below open it again. A
 * second id must see no user and no drinks.
 */
package com.gardanex.watermaster.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.gardanex.watermaster.facade.DrinkFacade;
import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.model.DrinkVO;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.model.UserVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A user's card, plans and drinks kept in that user's own database.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void userPlansAndDrinksAreKeptPerUser() {
		UserVO user = new UserVO();
		user.setUserid("13800000001");
		user.setSex("女");
		user.setWeight("55");
		user.setUserpwd("5ebe2294ecd0e0f08eab7690d2a6ee69");
		// Saved with the weight "55"; the second save below updates the same row, which the getAll
		// count of 1 confirms.
		new UserFacade(ctx, "13800000001").saveOrUpdate(user);
		PlanVO plan = new PlanFacade(ctx, "13800000001").getOrInitLastestPlan();
		DrinkVO drink = new DrinkVO();
		drink.setDrinkid("d1");
		drink.setDrinkwater(250);
		drink.setDrinktime("2026-12-17 09:30:00");
		drink.setPlanid(plan.getPlanid());
		drink.setTds(12.5f);
		drink.setCup(1);
		new DrinkFacade(ctx, "13800000001").saveOrUpdate(drink);
		user.setWeight("56");
		new UserFacade(ctx, "13800000001").saveOrUpdate(user);
		new DatabaseHelper(ctx, "13800000001").close();

		UserVO read = new UserFacade(ctx, "13800000001").getMyInfo();
		assertEquals("56", read.getWeight());
		assertEquals("女", read.getSex());
		assertEquals("5ebe2294ecd0e0f08eab7690d2a6ee69", read.getUserpwd());
		assertEquals(1, new UserFacade(ctx, "13800000001").getAll().size());
		PlanVO latest = new PlanFacade(ctx, "13800000001").getOrInitLastestPlan();
		assertEquals(plan.getPlanid(), latest.getPlanid());
		// A new plan gets eight default drinking times.
		assertEquals("9:30,10:30,11:30,13:00,14:00,15:00,16:00,17:00", latest.getTimes());
		// Exactly one plan has state 0 after getOrInitLastestPlan is called twice, so the second
		// call reuses the first plan.
		assertEquals(1, new PlanFacade(ctx, "13800000001").getAllByCondition(null, "state = ?", new String[] { "0" }, null, null).size());
		// The date is matched by a LIKE prefix on the drinktime string, oldest first.
		DrinkVO d = new DrinkFacade(ctx, "13800000001").getAllByCondition(null, "drinktime like ? and cup = 1",
				new String[] { "2026-12-17%" }, null, "drinktime asc").get(0);
		assertEquals(250, d.getDrinkwater());
		// TDS is a float, compared with a tolerance of 0.001.
		assertEquals(12.5f, d.getTds(), 0.001);

		// another user id opens another database
		assertNull(new UserFacade(ctx, "13800000002").getMyInfo());
		assertEquals(0, new DrinkFacade(ctx, "13800000002").getAll().size());
	}
}

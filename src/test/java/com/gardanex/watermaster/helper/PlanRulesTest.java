/*
 * Checks AppCommHelper's plan calculators against cards built by user(), most amounts relative to
 * calcBasePlan. Job, plan-title and tip strings come from resource arrays and are picked by index,
 * so reordering those arrays changes what the assertions expect. calcPlan sets total, per-drink
 * amount and times; the calc*Plan kinds set fixed totals, titles, tips and time counts.
 */
package com.gardanex.watermaster.helper;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.model.UserVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * The drinking plan computed from a user's card.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanRulesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final String[] jobs = ctx.getResources().getStringArray(R.array.array_userinfo_items_job);
	private final String[] plans = ctx.getResources().getStringArray(R.array.array_plan_items);
	private final String[] tips = ctx.getResources().getStringArray(R.array.array_plan_tips);

	private UserVO user(int age, String sex, String weight, String post, String mark) {
		UserVO user = new UserVO();
		// Born on 1 May, age years ago: the computed age is age or age - 1, depending on whether 1
		// May has passed this year.
		user.setBirthday((Calendar.getInstance().get(Calendar.YEAR) - age) + "-05-01");
		user.setSex(sex);
		user.setWeight(weight);
		// Height is fixed at 170 cm, which sets the body mass index in the fat-plan test.
		user.setHeight("170");
		user.setPost(post);
		user.setMark(mark);
		return user;
	}

	private int base(UserVO user) {
		return Integer.parseInt(AppCommHelper.calcBasePlan(user, ctx).getTotal());
	}

	@Test
	public void calcPlanGivesTotalCupsAndTimesFromTheCard() {
		UserVO man = user(30, "男", "70", jobs[0], "");
		PlanVO plan = AppCommHelper.calcPlan(man, ctx, true);
		int total = base(man);
		// A jobs[0] card gets 0.7 of the base, truncated: a base of 2000 gives 1400, and 1400 / 8
		// gives 175 per drink.
		assertEquals(String.valueOf((int) (total * 0.7)), plan.getTotal());
		assertEquals(String.valueOf((int) (total * 0.7 / 8.0)), plan.getEvery());
		assertEquals(8, plan.getTimes().split(",").length);

		// a woman weighs in at 0.8; diseases are added before the job's share
		UserVO woman = user(30, "女", "70kg", jobs[1], "便秘、糖尿病");
		// Allows 1 ml for rounding; the "70kg" weight still counts as 70.
		assertEquals((int) (total * 0.8), base(woman), 1);
		plan = AppCommHelper.calcPlan(woman, ctx, true);
		// The two marked diseases add 300 and 500 to the base, with no job factor for jobs[1], and
		// the plan is spread over twelve times.
		int womanTotal = base(woman) + 300 + 500;
		assertEquals(String.valueOf(womanTotal), plan.getTotal());
		assertEquals(String.valueOf((int) (womanTotal / 12.0)), plan.getEvery());
		assertEquals(12, plan.getTimes().split(",").length);

		// fever takes 200 away; without needChanged the times are left empty
		plan = AppCommHelper.calcPlan(user(30, "男", "70", jobs[1], "发烧"), ctx, false);
		// The jobs[1] card gets no job share, so the result is the man's base less 200.
		assertEquals(String.valueOf(total - 200), plan.getTotal());
		assertEquals("", plan.getTimes());
	}

	@Test
	public void planKindsFollowAgeJobAndDisease() {
		PlanVO child = AppCommHelper.calcOtherPlan(user(10, "男", "30", jobs[0], ""), ctx);
		// Child, elder, worker, illness, beauty and sub-health plans each have fixed totals,
		// times, titles or tips for these cards.
		assertEquals("1050", child.getTotal());
		assertEquals(tips[0], child.getReason());

		PlanVO old = AppCommHelper.calcOtherPlan(user(70, "女", "60", jobs[0], ""), ctx);
		assertEquals(10, old.getTimes().split(",").length);
		assertEquals("150", old.getEvery());

		PlanVO worker = AppCommHelper.calcOtherPlan(user(30, "男", "70", jobs[0], ""), ctx);
		assertEquals("3200", worker.getTotal());
		assertEquals(plans[5], worker.getTitle());

		PlanVO ill = AppCommHelper.calcIllPlan(user(30, "女", "60", jobs[0], "腹泻、低血压"), ctx);
		assertEquals("2400", ill.getTotal());
		assertEquals(tips[4], ill.getReason());

		PlanVO beauty = AppCommHelper.calcBeautyPlan(user(30, "女", "55", jobs[3], ""), ctx);
		assertEquals(plans[1], beauty.getTitle());
		assertEquals(1, beauty.getImage());
		assertEquals("1900", beauty.getTotal());
		assertEquals(tips[13], beauty.getReason());

		PlanVO subHealth = AppCommHelper.calcHalfHealthPlan(user(30, "男", "70", jobs[1], ""), ctx);
		assertEquals("1700", subHealth.getTotal());
		assertEquals(plans[2], subHealth.getTitle());
	}

	@Test
	public void fatPlanAddsAmountAndTimesAboveBodyMassIndex30() {
		PlanVO fat = AppCommHelper.calcFatPlan(user(30, "男", "100", jobs[1], ""), ctx); // BMI 34.6
		PlanVO slim = AppCommHelper.calcFatPlan(user(30, "男", "60", jobs[1], ""), ctx); // BMI 20.8
		// Above a body mass index of 30, the fat plan adds 400 ml and two more drinking times.
		assertEquals(Integer.parseInt(slim.getTotal()) + 400, Integer.parseInt(fat.getTotal()));
		assertEquals(10, fat.getTimes().split(",").length);
		assertEquals(8, slim.getTimes().split(",").length);
		// the card's plan kind: an obese card with no mark gets the fat plan whatever its job
		assertEquals(plans[0], AppCommHelper.Old_calcPlan(user(30, "男", "100", jobs[1], ""), ctx).getTitle());
	}
}

package com.gardanex.watermaster.helper;

import static com.gardanex.watermaster.ServerSupport.await;
import static com.gardanex.watermaster.ServerSupport.call;
import static com.gardanex.watermaster.ServerSupport.conn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.gardanex.watermaster.LoginActivity;
import com.gardanex.watermaster.ServerSupport;
import com.gardanex.watermaster.facade.DrinkFacade;
import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.model.DrinkVO;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.model.UserVO;
import com.gardanex.watermaster.service.SynService;
import com.gardanex.watermaster.util.CommonUtil;
import com.gardanex.watermaster.util.CommunicationUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * SynHelper's chain against the stand-in server: up from one phone, down to a second one.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private String phone;
	private final int[] finished = new int[2];// onFinish, onFailed

	@Before
	public void setUp() throws Exception {
		ServerSupport.server();
		ServerSupport.freshApp();
		ServerSupport.topTask(ctx);
		AppConnHelper conn = conn(ctx);
		phone = ServerSupport.newPhone();
		call(h -> conn.regist(phone, CommonUtil.getMD5String("secret1"), h, 1, null, false, null, null));
		// what LoginFragment stores after a login
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userid", phone);
		map.put("password", CommonUtil.getMD5String("secret1"));
		ResHelper.getInstance(ctx).setPreference(map);
		ResHelper.getInstance(ctx).setUserid(phone);
		ResHelper.getInstance(ctx).setPassword(CommonUtil.getMD5String("secret1"));
	}

	private void syn() throws Exception {
		syn(false);
	}

	/** startSyn, or with user the upload of the local user card (as UserCardActivity saves it) */
	private void syn(boolean user) throws Exception {
		SynHelper syn = SynHelper.getInstance(ctx);
		syn(user ? () -> syn.updateUser(true) : syn::startSyn, () -> {});
	}

	/** Starts a step, does meanwhile what the user does before its reply comes, waits for the end. */
	private void syn(Runnable step, Runnable meanwhile) throws Exception {
		finished[0] = finished[1] = 0;
		SynHelper syn = SynHelper.getInstance(ctx);
		syn.setListener(new SynHelper.OnSynFinishListener() {
			public void onFinish(SynHelper instance) {
				finished[0]++;
			}

			public void onFailed(SynHelper synHelper) {
				finished[1]++;
			}
		});
		step.run();
		meanwhile.run();
		await(() -> finished[0] + finished[1] > 0);
	}

	private DrinkVO drink(String id) {
		DrinkVO drink = new DrinkVO();
		drink.setDrinkid(id);
		drink.setDrinkwater(220);
		drink.setDrinktime("2026-12-17 09:30:00");
		drink.setCup(1);
		drink.setLastmodify(System.currentTimeMillis());
		return drink;
	}

	@Test
	public void uploadsAndASecondPhoneGetsThemBack() throws Exception {
		PlanVO plan = new PlanFacade(ctx).getOrInitLastestPlan();
		UserVO user = new UserVO();
		user.setUserid(phone);
		user.setUsername("小王");
		user.setWeight("60");
		user.setPlanid(plan.getPlanid());
		user.setLastmodify(System.currentTimeMillis());
		new UserFacade(ctx).saveOrUpdate(user);
		DrinkVO drink = drink("d" + phone);
		drink.setPlanid(plan.getPlanid());
		new DrinkFacade(ctx).saveOrUpdate(drink);
		syn(true);
		assertEquals(1, finished[0]);
		syn();
		assertEquals(1, finished[0]);
		assertEquals(1, new PlanFacade(ctx).getById(plan.getPlanid()).getState());
		assertEquals(1, new DrinkFacade(ctx).getById(drink.getDrinkid()).getState());
		// the card changed on the phone after that is kept and uploaded, not overwritten
		user.setUsername("小李");
		user.setLastmodify(user.getLastmodify() + 1);
		new UserFacade(ctx).saveOrUpdate(user);
		syn();
		assertEquals(1, finished[0]);
		assertEquals("小李", new UserFacade(ctx).getMyInfo().getUsername());

		// a second phone: the same user with an empty database
		new UserFacade(ctx).deleteAll();
		new PlanFacade(ctx).deleteAll();
		new DrinkFacade(ctx).deleteAll();
		ServerSupport.freshApp();
		conn(ctx);
		syn();
		assertEquals(1, finished[0]);
		assertEquals("小李", new UserFacade(ctx).getMyInfo().getUsername());
		assertNotNull(new PlanFacade(ctx).getById(plan.getPlanid()));
		assertEquals(220, new DrinkFacade(ctx).getById(drink.getDrinkid()).getDrinkwater());
	}

	@Test
	public void aPlanOrDrinkSavedWhileItsUploadIsOnItsWayIsSentNextTime() throws Exception {
		new PlanFacade(ctx).getOrInitLastestPlan();
		SynHelper syn = SynHelper.getInstance(ctx);
		// a new plan is saved while the sync's plan upload is on its way
		PlanVO plan = new PlanVO();
		plan.setPlanid("p" + phone);
		plan.setTimes("9:30");
		syn(syn::startSyn, () -> new PlanFacade(ctx).insert(plan));
		assertEquals(1, finished[0]);
		assertEquals(0, new PlanFacade(ctx).getById(plan.getPlanid()).getState());
		// a drink is logged while the drink upload is on its way
		syn(syn::uploadDrink, () -> new DrinkFacade(ctx).insert(drink("d" + phone)));
		assertEquals(1, finished[0]);
		assertEquals(0, new DrinkFacade(ctx).getById("d" + phone).getState());
		syn();
		assertEquals(1, new PlanFacade(ctx).getById(plan.getPlanid()).getState());
		assertEquals(1, new DrinkFacade(ctx).getById("d" + phone).getState());
	}

	@Test
	public void aRefusedStepEndsInOnFailed() throws Exception {
		// the session has expired and the password was changed on another phone
		CommunicationUtil.setCookie("JSESSIONID=expired");
		ResHelper.getInstance(ctx).setPassword(CommonUtil.getMD5String("elsewhere"));
		syn();
		assertEquals(0, finished[0]);
		assertEquals(1, finished[1]);
	}

	@Test
	public void noLoginOnTheServerBringsUpLoginFromTheBackgroundSync() throws Exception {
		// a new start after the password was changed on another phone: the silent login fails
		CommunicationUtil.setCookie(null);
		ResHelper.getInstance(ctx).setPassword(CommonUtil.getMD5String("elsewhere"));
		conn(ctx);
		Robolectric.buildService(SynService.class).create().startCommand(0, 1);
		await(() -> shadowOf((Application) ctx).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(),
				shadowOf((Application) ctx).getNextStartedActivity().getComponent().getClassName());
	}
}

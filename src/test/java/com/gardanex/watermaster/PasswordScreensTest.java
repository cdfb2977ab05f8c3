/*
 * Covers the forgotten-password and change-password flows end to end against the server from
 * ServerSupport, with a phone number registered in setUp under the password secret1. login sends a
 * userid and password hash through the same AppConnHelper the screens use and reports whether
 * JsonHandler accepts the reply. The tests use it to check which password the server holds
 * afterwards. Screens are driven by typing into their fields and clicking, with await used
 * wherever the outcome depends on a request's reply.
 */
package com.gardanex.watermaster;

import static com.gardanex.watermaster.ServerSupport.await;
import static com.gardanex.watermaster.ServerSupport.call;
import static com.gardanex.watermaster.ServerSupport.conn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.gardanex.watermaster.helper.AppConnHelper;
import com.gardanex.watermaster.helper.JsonHandler;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.util.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/**
 * Forgot password and change password, started as the user starts them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordScreensTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private AppConnHelper conn;
	private String phone;

	@Before
	public void setUp() throws Exception {
		ServerSupport.server();
		ServerSupport.freshApp();
		conn = conn(ctx);
		phone = ServerSupport.newPhone();
		// The password is sent as its MD5 hash, the same form login and the stored preferences
		// use.
		call(h -> conn.regist(phone, CommonUtil.getMD5String("secret1"), h, 1, null, false, null, null));
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private boolean login(String userid, String md5) throws Exception {
		// call runs the request and hands back its reply, which checkResult turns into pass or
		// fail.
		return JsonHandler.checkResult(call(h -> conn.login(userid, md5, h, 1, null, false, null, null)));
	}

	@Test
	public void forgotPasswordThenLogInWithTheNewOne() throws Exception {
		Activity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
		type(find, R.id.uid, phone);
		find.findViewById(R.id.buttonFind).performClick();
		// Once the code request is answered, FindPwdActivity starts the reset screen for a result.
		await(() -> shadowOf(find).peekNextStartedActivityForResult() != null);
		Intent next = shadowOf(find).getNextStartedActivityForResult().intent;
		assertEquals(ResetPwdActivity.class.getName(), next.getComponent().getClassName());

		Activity reset = Robolectric.buildActivity(ResetPwdActivity.class, next).setup().get();
		type(reset, R.id.password, "newpwd1");
		type(reset, R.id.repassword, "newpwd2");
		// The code typed is the one ResHelper holds after the find request.
		type(reset, R.id.code, ResHelper.getInstance(ctx).getMsgCode());
		reset.findViewById(R.id.buttonReset).performClick();
		// The two new passwords differ, so the reset is refused with the info85 toast and no
		// request is made.
		assertEquals(ctx.getString(R.string.info85), ShadowToast.getTextOfLatestToast());
		type(reset, R.id.repassword, "newpwd1");
		reset.findViewById(R.id.buttonReset).performClick();
		await(reset::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
		// The reset screen's result is handed back, and the find screen finishes on it.
		shadowOf(find).receiveResult(next, shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
		assertTrue(find.isFinishing());

		// Only the new password logs in, which shows the server replaced the old one.
		assertFalse(login(phone, CommonUtil.getMD5String("secret1")));
		assertTrue(login(phone, CommonUtil.getMD5String("newpwd1")));
	}

	@Test
	public void turningThePhoneWhileTheCodeIsOnItsWayKeepsTheFindScreen() throws Exception {
		ActivityController<FindPwdActivity> controller = Robolectric.buildActivity(FindPwdActivity.class).setup();
		type(controller.get(), R.id.uid, phone);
		controller.get().findViewById(R.id.buttonFind).performClick();
		// The phone is turned while the code request is still out; conn then lets the reply reach
		// the old instance.
		controller.recreate();
		conn(ctx);// the reply reaches the screen the user turned away from
		Activity find = controller.get();
		// The number is typed again on the new instance and the request repeated; it must still
		// lead to ResetPwdActivity.
		type(find, R.id.uid, phone);
		find.findViewById(R.id.buttonFind).performClick();
		await(() -> shadowOf(find).peekNextStartedActivityForResult() != null);
		assertEquals(ResetPwdActivity.class.getName(),
				shadowOf(find).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void changedPasswordIsStoredSoItLogsInAgain() throws Exception {
		// logged in as LoginFragment leaves it
		assertTrue(login(phone, CommonUtil.getMD5String("secret1")));
		ResHelper res = ResHelper.getInstance(ctx);
		res.setUserid(phone);
		res.setPassword(CommonUtil.getMD5String("secret1"));
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userid", phone);
		map.put("password", CommonUtil.getMD5String("secret1"));
		res.setPreference(map);

		Activity change = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
		// A wrong old password brings the error13 toast and leaves the screen open.
		type(change, R.id.oldpassword, "wrong11");
		type(change, R.id.password, "newpwd1");
		type(change, R.id.repassword, "newpwd1");
		change.findViewById(R.id.buttonOK).performClick();
		await(() -> ctx.getString(R.string.error13).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(change.isFinishing());

		// With the correct old password the change is accepted, the screen finishes, and the
		// info60 toast is shown.
		type(change, R.id.oldpassword, "secret1");
		change.findViewById(R.id.buttonOK).performClick();
		await(change::isFinishing);
		assertEquals(ctx.getString(R.string.info60), ShadowToast.getTextOfLatestToast());

		// the next start of the app logs in with what was stored
		ServerSupport.freshApp();
		ResHelper stored = ResHelper.getInstance(ctx);
		conn = conn(ctx);
		assertTrue(login(stored.getUserid(), stored.getPassword()));
	}
}

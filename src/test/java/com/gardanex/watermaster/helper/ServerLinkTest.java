/*
 * Runs AppConnHelper requests against StandInServer through ServerSupport.call, which hands each
 * request a handler and returns the response string for JsonHandler to check or parse. setUp
 * starts the server, resets the app and builds the connection; register() asks for an SMS code and
 * registers, and passwords are always sent as MD5 hashes. The tests cover session login and
 * logout, password find/reset/change, rank scores from uploaded drinks, articles and comments,
 * advice, head-picture upload and download, and the update check.
 */
package com.gardanex.watermaster.helper;

import static com.gardanex.watermaster.ServerSupport.await;
import static com.gardanex.watermaster.ServerSupport.call;
import static com.gardanex.watermaster.ServerSupport.conn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.gardanex.watermaster.ServerSupport;
import com.gardanex.watermaster.imageloader.LoadImage;
import com.gardanex.watermaster.model.ArticleTypeVO;
import com.gardanex.watermaster.model.ArticleVO;
import com.gardanex.watermaster.model.DrinkVO;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.model.RankInfoVO;
import com.gardanex.watermaster.model.RankVO;
import com.gardanex.watermaster.model.UserVO;
import com.gardanex.watermaster.standin.StandInServer;
import com.gardanex.watermaster.util.CommonUtil;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The server link (AppConnHelper over AsyncConnectHelper) against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private StandInServer server;
	private AppConnHelper conn;

	@Before
	public void setUp() throws Exception {
		server = ServerSupport.server();
		ServerSupport.freshApp();
		conn = conn(ctx);
	}

	private String register(String phone, String password) throws Exception {
		String sms = call(h -> conn.sendmsgcode(phone, h, 1, null, false, null, null));
		assertTrue(JsonHandler.checkResult(sms));
		// The SMS code comes back in the data field and has six characters.
		assertEquals(6, JsonHandler.parseResult(sms).getData().length());
		assertTrue(JsonHandler.checkResult(call(h -> conn.regist(phone, CommonUtil.getMD5String(password), h, 1, null, false, null, null))));
		return phone;
	}

	private boolean login(String phone, String password) throws Exception {
		return JsonHandler.checkResult(call(h -> conn.login(phone, CommonUtil.getMD5String(password), h, 1, null, false, null, null)));
	}

	@Test
	public void registerLoginLogout() throws Exception {
		String phone = register(ServerSupport.newPhone(), "secret1");
		// A second registration of the same phone fails, even with another password.
		assertFalse(JsonHandler.checkResult(call(h -> conn.regist(phone, CommonUtil.getMD5String("other1"), h, 1, null, false, null, null))));
		assertTrue(login(phone, "secret1"));
		// A successful login leaves a session cookie in CommunicationUtil.
		assertNotNull(com.gardanex.watermaster.util.CommunicationUtil.getCookie());
		call(h -> conn.logout(h, 1, null, false, null, null));
		// the ended session no longer reaches the user's data
		assertEquals("20006", JsonHandler.parseResult(call(h -> conn.downlowaduser(phone, h, 1, null, false, null, null))).getCode());
		assertFalse(login(phone, "wrong11"));
	}

	@Test
	public void findResetAndChangePassword() throws Exception {
		String phone = register(ServerSupport.newPhone(), "secret1");
		String find = call(h -> conn.findPwd(phone, h, 1, null, false, null, null));
		assertTrue(JsonHandler.checkResult(find));
		// The reset code from findPwd comes back in the data field; prefixing "x" makes it wrong,
		// and resetPwd then fails.
		String code = JsonHandler.parseResult(find).getData();
		assertFalse(JsonHandler.checkResult(call(h -> conn.resetPwd(CommonUtil.getMD5String("newpwd1"), "x" + code, h, 1, null, false, null, null))));
		assertTrue(JsonHandler.checkResult(call(h -> conn.resetPwd(CommonUtil.getMD5String("newpwd1"), code, h, 1, null, false, null, null))));
		assertFalse(login(phone, "secret1"));
		assertTrue(login(phone, "newpwd1"));

		// The change needs the current password: the replaced one fails, the one set by the reset
		// works.
		assertFalse(JsonHandler.checkResult(call(h -> conn.modifyPwd(CommonUtil.getMD5String("secret1"), CommonUtil.getMD5String("third1"), h, 1, null, false, null, null))));
		assertTrue(JsonHandler.checkResult(call(h -> conn.modifyPwd(CommonUtil.getMD5String("newpwd1"), CommonUtil.getMD5String("third1"), h, 1, null, false, null, null))));
		assertTrue(login(phone, "third1"));
		// an unknown account gets no code
		assertFalse(JsonHandler.checkResult(call(h -> conn.findPwd("10000000000", h, 1, null, false, null, null))));
	}

	private void drinkInMarch(String phone, int ml) throws Exception {
		PlanVO plan = new PlanVO();
		// The plan id is built from the phone so each user's uploads do not collide.
		plan.setPlanid("p" + phone);
		plan.setTotal("1500");
		JsonArray plans = new JsonArray();
		plans.add(CommonUtil.bean2JsonObject(plan));
		UserVO user = new UserVO();
		user.setUserid(phone);
		// The display name uses the phone digits from index 7 on.
		user.setUsername("用户" + phone.substring(7));
		user.setPlanid(plan.getPlanid());
		DrinkVO drink = new DrinkVO();
		drink.setDrinkid("d" + phone);
		drink.setDrinkwater(ml);
		drink.setDrinktime("2020-03-05 10:00:00");
		drink.setCup(1);
		JsonArray drinks = new JsonArray();
		drinks.add(CommonUtil.bean2JsonObject(drink));
		assertTrue(JsonHandler.checkResult(call(h -> conn.uploadplan2(plans.toString(), h, 1, null, false, null, null))));
		String userJson = CommonUtil.bean2JsonObject(user).toString();
		assertTrue(JsonHandler.checkResult(call(h -> conn.uploaduser(userJson, h, 1, null, false, null, null))));
		assertTrue(JsonHandler.checkResult(call(h -> conn.uploaddrink(drinks.toString(), h, 1, null, false, null, null))));
	}

	@Test
	public void rankIsComputedFromUploadedDrinks() throws Exception {
		String full = register(ServerSupport.newPhone(), "secret1");
		drinkInMarch(full, 1500);
		String half = register(ServerSupport.newPhone(), "secret1");
		drinkInMarch(half, 750);

		RankInfoVO info = new JsonHandler(call(h -> conn.rankinfo(half, "2020-03", h, 1, null, false, null, null))).parseRankInfo();
		// Score is ml over the plan total over the days of the drink's month: 750 / 1500 / 31 =
		// 0.5 / 31; the full user scores 1 / 31 and ranks first.
		assertEquals(0.5 / 31, info.getScore(), 1e-6);
		assertEquals("all", info.getBeat().get(0).getType());
		assertEquals(2, info.getBeat().get(0).getRank());
		// Page "1" of the ranking lists users by score, highest first.
		ArrayList<RankVO> list = new JsonHandler(call(h -> conn.rankuser(half, "2020-03", "1", h, 1, null, false, null, null))).parseRankList();
		assertEquals(full, list.get(0).getUser().getUserid());
		assertEquals(half, list.get(1).getUser().getUserid());
		assertEquals(1.0 / 31, list.get(0).getScore(), 1e-6);
		assertEquals(2, list.get(1).getRank());
	}

	@Test
	public void articlesCommentsAdviceAndHeadPicture() throws Exception {
		String phone = register(ServerSupport.newPhone(), "secret1");
		ArrayList<ArticleTypeVO> types = new JsonHandler(call(h -> conn.getFromServer(AppCommHelper.getUrlArticleTypeList(), h, 1))).parseArticleTypeList();
		assertFalse(types.isEmpty());
		int type = types.get(0).getId();
		// The article list is requested by the first type's id, page 1, 20 per page.
		ArrayList<ArticleVO> articles = new JsonHandler(call(h -> conn.getFromServer(AppCommHelper.getUrlArticleList() + "?type=" + type + "&page=1&size=20", h, 1))).parseArticleList();
		String id = articles.get(0).getId();
		assertTrue(JsonHandler.checkResult(call(h -> conn.pubCmt(id, id, "写得很好", "0", h, 1, null, false, null, null))));
		// The article's web page must show the comment just posted.
		String page = call(h -> conn.getFromServer(AppCommHelper.SERVER + "/mobilewebarticle.jsp?id=" + id, h, 1));
		assertTrue(page.contains("写得很好"));
		assertTrue(JsonHandler.checkResult(call(h -> conn.advice("希望增加夜间模式", h, 1, null, false, null, null))));
		assertTrue(server.getAdvices().contains("希望增加夜间模式"));

		File head = new File(ctx.getCacheDir(), "head.jpg");
		FileOutputStream out = new FileOutputStream(head);
		// A 48 by 48 JPEG is written to the cache dir to serve as the head picture.
		android.graphics.Bitmap.createBitmap(48, 48, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		HashMap<String, String> files = new HashMap<String, String>();
		files.put("uheader", head.getPath());
		String up = call(h -> conn.uploadhead(phone, files, h, 1, null, false, null, null));
		// The server returns a path starting with "/", which is joined to SERVER to form the
		// download URL.
		String path = JsonHandler.parseResult(up).getData();
		assertTrue(path.startsWith("/"));
		ImageView iv = new ImageView(ctx);
		String url = AppCommHelper.SERVER + path;
		// The view's tag is set to the same URL passed to addTask.
		iv.setTag(url);
		LoadImage loader = new LoadImage();
		loader.addTask(url, iv);
		loader.doTask();
		await(() -> iv.getDrawable() instanceof BitmapDrawable);
		// The downloaded bitmap keeps the uploaded width of 48 pixels.
		assertEquals(48, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void updateCheckOffersOnlyANewerVersion() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		try {
			server.setVersion(1, "1.0", "当前版本");
			new UpdateManager(activity).checkUpdate();
			// The update check answers asynchronously, so the test waits before asserting that no
			// dialog appeared for version 1.
			Thread.sleep(300);
			await(() -> true);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());

			server.setVersion(2, "2.0", "新增饮水提醒");
			new UpdateManager(activity).checkUpdate();
			// With version 2 the check shows a dialog whose message is the version's description.
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("新增饮水提醒", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
		} finally {
			// Version 1 is restored even when an assertion above fails.
			server.setVersion(1, "1.0", "当前版本");
		}
	}
}

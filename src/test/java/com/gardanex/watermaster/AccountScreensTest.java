/*
 * Drives the start, registration, login and account screens under Robolectric the way a user
 * would, with requests going to the server that ServerSupport sets up. Before each test, setUp
 * calls ServerSupport's server, freshApp and topTask and opens a connection helper. Each test
 * builds activities, clicks their views and waits with await for asynchronous replies. It then
 * checks the next started activity, toasts and the values ResHelper stores. Tests that skip
 * registration create the account through conn.regist and write the login preferences directly.
 */
package com.gardanex.watermaster;

import static com.gardanex.watermaster.ServerSupport.await;
import static com.gardanex.watermaster.ServerSupport.call;
import static com.gardanex.watermaster.ServerSupport.conn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.helper.AppConnHelper;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.model.UserVO;
import com.gardanex.watermaster.util.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * The start and the account screens, started as the user starts them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private AppConnHelper conn;

	@Before
	public void setUp() throws Exception {
		ServerSupport.server();
		ServerSupport.freshApp();
		ServerSupport.topTask(ctx);
		conn = conn(ctx);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String next(Activity a) {
		// Takes the next started intent from the queue, so successive calls return successive
		// activities; null when none is queued.
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void firstLaunchShowsTheGuideThenLoginAndNextLaunchSkipsIt() throws Exception {
		// The first InitActivity start is expected to route to the guide, whose start button then
		// leads to login.
		Activity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		Intent guide = shadowOf(init).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		Activity g = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
		g.findViewById(R.id.buttonStart).performClick();
		assertEquals(LoginActivity.class.getName(), next(g));

		// A second InitActivity start, after the guide was passed, is expected to go straight to
		// login.
		Activity again = Robolectric.buildActivity(InitActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), next(again));
	}

	/** The user starts the app from the launcher and lands where InitActivity sends them. */
	private static Activity launch() throws Exception {
		Activity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		Intent next = shadowOf(init).getNextStartedActivity();
		// Builds whichever activity class the routing intent names and passes it that intent.
		Activity landed = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		// Runs main-looper work due within a second, so the landed screen's posted work is done
		// before callers inspect it.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		return landed;
	}

	@Test
	public void registerWithTheSmsCodeThenChooseManualModeAndRecordDrinksByHand() throws Exception {
		String phone = ServerSupport.newPhone();
		Activity reg = Robolectric.buildActivity(RegistActivity.class).setup().get();
		type(reg, R.id.reg_uid_v2, phone);
		type(reg, R.id.reg_password_v2, "secret1");
		reg.findViewById(R.id.button_getmsg).performClick();
		// Waits until the code request's reply has stored an SMS code in ResHelper, then types
		// that same code.
		await(() -> !ResHelper.getInstance(ctx).getMsgCode().isEmpty());
		type(reg, R.id.reg_msgcode, ResHelper.getInstance(ctx).getMsgCode());
		reg.findViewById(R.id.reg_in_button_v2).performClick();
		// The registration screen finishes on success, so isFinishing marks the end of the round
		// trip.
		await(reg::isFinishing);
		Intent choice = shadowOf(reg).getNextStartedActivity();
		assertEquals(ChoiceCupModelActivity.class.getName(), choice.getComponent().getClassName());
		assertEquals(phone, ResHelper.getInstance(ctx).getUserid());
		// The stored password is the MD5 of what was typed, not the plain text.
		assertEquals(CommonUtil.getMD5String("secret1"), ResHelper.getInstance(ctx).getPassword());

		Activity c = Robolectric.buildActivity(ChoiceCupModelActivity.class, choice).setup().get();
		c.findViewById(R.id.imageView_manual).performClick();
		assertEquals(UserCardActivity.class.getName(), next(c));
		// Choosing the manual picture stores cup mode 0 and opens the user card.
		assertEquals(0, ResHelper.getInstance(ctx).getCupMode());
		// the card is filled (as UserPlanScreensTest does) and gets a plan
		UserVO user = new UserVO();
		user.setUserid(phone);
		PlanVO plan = new PlanFacade(ctx).getOrInitLastestPlan();
		user.setPlanid(plan.getPlanid());
		new UserFacade(ctx).saveOrUpdate(user);
		HashMap<String, Object> map = new HashMap<String, Object>();
		// With the card marked edited and the guide counted as seen, launch is expected to land on
		// AppMainActivity.
		map.put(ResHelper.USER_INFO_EDIT, true);
		map.put(ResHelper.GUIDE_TIMES, 1); // the guide was seen before registering
		ResHelper.getInstance(ctx).setPreference(map);

		Activity home = launch();
		assertEquals(AppMainActivity.class, home.getClass());
		home.findViewById(R.id.TextView_Sync).performClick();
		// Lets the first click's posted work run before the second click.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		home.findViewById(R.id.TextView_Sync).performClick();
		// The expected text is twice the plan's per-drink amount followed by the unit text, e.g.
		// an every of 200 gives 400 and then the unit.
		String sum = 2 * Integer.parseInt(plan.getEvery()) + ResHelper.getInstance(ctx).getUnitDrink();
		// The total is read from a newly launched main screen, after both records were taken.
		home = launch();
		assertEquals(sum, ((TextView) home.findViewById(R.id.textViewNow)).getText().toString());
		home.findViewById(R.id.viewDate).performClick();
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		// The day view is expected to list the two records as two rows, and the month view to
		// count two drinks on one day.
		assertEquals(2, ((ListView) home.findViewById(R.id.listViewItem)).getAdapter().getCount());
		home.findViewById(R.id.viewMonth).performClick();
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals("2", ((TextView) home.findViewById(R.id.textView_times)).getText().toString());
		assertEquals("1", ((TextView) home.findViewById(R.id.textView_days)).getText().toString());
	}

	@Test
	public void logInSyncsThenGoesOnToTheCupModeChoiceAndAWrongPasswordStays() throws Exception {
		String phone = ServerSupport.newPhone();
		// The account is created directly through the connection helper with the MD5 password, so
		// only login goes through the UI.
		call(h -> conn.regist(phone, CommonUtil.getMD5String("secret1"), h, 1, null, false, null, null));
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.uid_v2, phone);
		login.findViewById(R.id.sign_in_button_v2).performClick();
		// Clicking with only the phone filled in is expected to raise the info15 toast.
		assertEquals(ctx.getString(R.string.info15), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());// no "登录中..." dialog: nothing sent
		type(login, R.id.password_v2, "wrong11");
		login.findViewById(R.id.sign_in_button_v2).performClick();
		// A wrong password must end in the info16 toast with the login screen still open.
		await(() -> ctx.getString(R.string.info16).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());

		type(login, R.id.password_v2, "secret1");
		login.findViewById(R.id.sign_in_button_v2).performClick();
		// With the right password the screen finishes, the cup-mode choice opens next and the
		// userid is stored.
		await(login::isFinishing);
		assertEquals(ChoiceCupModelActivity.class.getName(), next(login));
		assertEquals(phone, ResHelper.getInstance(ctx).getUserid());
	}

	/** A user logged in with a card, as LoginFragment and the card screen leave it. */
	private String loggedIn() throws Exception {
		String phone = ServerSupport.newPhone();
		call(h -> conn.regist(phone, CommonUtil.getMD5String("secret1"), h, 1, null, false, null, null));
		// Preferences are written both as a map and through ResHelper's setters; cup mode 1 is
		// stored here, unlike the manual 0 in the registration test.
		java.util.HashMap<String, Object> map = new java.util.HashMap<String, Object>();
		map.put("userid", phone);
		map.put("password", CommonUtil.getMD5String("secret1"));
		map.put("cup_mode", 1);
		ResHelper.getInstance(ctx).setPreference(map);
		ResHelper.getInstance(ctx).setUserid(phone);
		ResHelper.getInstance(ctx).setPassword(CommonUtil.getMD5String("secret1"));
		// Saving a UserVO with just the userid gives the account its local card.
		UserVO user = new UserVO();
		user.setUserid(phone);
		new UserFacade(ctx).saveOrUpdate(user);
		return phone;
	}

	@Test
	public void accountPageShowsTheUserChangesPasswordAndLogsOut() throws Exception {
		String phone = loggedIn();

		Activity page = Robolectric.buildActivity(LogoutActivity.class).setup().get();
		assertEquals(phone, ((TextView) page.findViewById(R.id.textViewUserid)).getText().toString());
		page.findViewById(R.id.layoutPwd).performClick();
		assertEquals(ChangePwdActivity.class.getName(), next(page));
		// Logout is expected to reopen InitActivity, clear the stored userid and finish the page.
		page.findViewById(R.id.button_logout).performClick();
		assertEquals(InitActivity.class.getName(), next(page));
		assertEquals("", ResHelper.getInstance(ctx).getUserid());
		assertTrue(page.isFinishing());
	}

	/** The phone's downloads: a documents provider whose document ids have no colon. */
	public static class Downloads extends ContentProvider {
		/**
		 * Handed out as the DATA value of every query; static so the test can set it after
		 * Robolectric has created the provider.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Any query, whatever its Uri or projection, gets a one-row cursor whose only column is
		 * MediaStore DATA, set to path.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aHeadPicturePickedFromTheDownloadsGoesOnToCropping() throws Exception {
		loggedIn();
		// The provider is registered under the downloads documents authority with the
		// documents-provider intent filter, so DocumentsContract can recognise its Uris as
		// document Uris.
		String authority = "com.android.providers.downloads.documents";
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		info.packageName = ctx.getPackageName();
		info.name = Downloads.class.getName();
		shadowOf(ctx.getPackageManager()).addOrUpdateProvider(info);
		shadowOf(ctx.getPackageManager()).addIntentFilterForProvider(new ComponentName(info.packageName, info.name),
				new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
		// Creating the provider with this info attaches it to the authority for content resolver
		// queries.
		Robolectric.buildContentProvider(Downloads.class).create(info);
		File picture = new File(ctx.getCacheDir(), "head.jpg");
		// Writes a small file so that the path the provider reports names a real file.
		Files.write(picture.toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 });
		Downloads.path = picture.getPath();

		Activity page = Robolectric.buildActivity(LogoutActivity.class).setup().get();
		page.findViewById(R.id.layoutHead).performClick();
		ShadowLooper.idleMainLooper();
		// The head click opens a popup listing picture sources; the first item is picked and then
		// confirmed.
		View choice = shadowOf((Application) ctx).getLatestPopupWindow().getContentView();
		AbsListView list = (AbsListView) ((ViewGroup) choice.findViewById(R.id.layout)).getChildAt(0);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);// 从相册选择
		choice.findViewById(R.id.buttonOK).performClick();
		Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
		// The pick request is answered with a downloads document Uri whose id has no colon.
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://" + authority + "/document/12")));
		Intent crop = shadowOf(page).getNextStartedActivityForResult().intent;
		// The picked document must resolve to the real file, which reaches the crop action as a
		// file Uri.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(picture), crop.getData());
	}
}

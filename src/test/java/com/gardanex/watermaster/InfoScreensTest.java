/*
 * Runs the information screens against a StandInServer with a newly registered user logged in, as
 * LoginFragment leaves one. The screens covered are rank, the month detail fragment, about,
 * advice, articles with their comments, and the TDS record read from a StandInCup. loggedIn
 * registers the phone number through AppConnHelper and writes the userid and the MD5 of the
 * password to ResHelper, both as preferences and through the setters. Replies to the screens'
 * requests arrive later, so tests wait on a condition with await. Some tests call
 * ServerSupport.conn again before checking what a late reply did.
 */
package com.gardanex.watermaster;

import static com.gardanex.watermaster.ServerSupport.await;
import static com.gardanex.watermaster.ServerSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.fragment.ArticleListFragment;
import com.gardanex.watermaster.fragment.CopyOfMonthDetailFragment;
import com.gardanex.watermaster.helper.AppCommHelper;
import com.gardanex.watermaster.helper.AppConnHelper;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.UserVO;
import com.gardanex.watermaster.standin.StandInCup;
import com.gardanex.watermaster.standin.StandInServer;
import com.gardanex.watermaster.util.CommonUtil;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * issue 10: rank, about, advice, articles and comments against the stand-in server; the TDS record
 * from the stand-in cup.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private StandInServer server;
	private AppConnHelper conn;
	private String phone;

	@Before
	public void loggedIn() throws Exception {
		server = ServerSupport.server();
		ServerSupport.freshApp();
		ServerSupport.topTask(ctx);
		conn = ServerSupport.conn(ctx);
		phone = ServerSupport.newPhone();
		// Registration uses the same AppConnHelper as the screens and sends the password as its
		// MD5 hash, the form the later login preferences hold.
		call(h -> conn.regist(phone, CommonUtil.getMD5String("secret1"), h, 1, null, false, null, null));
		// what LoginFragment stores after a login
		HashMap<String, Object> login = new HashMap<String, Object>();
		login.put("userid", phone);
		login.put("password", CommonUtil.getMD5String("secret1"));
		ResHelper.getInstance(ctx).setPreference(login);
		ResHelper.getInstance(ctx).setUserid(phone);
		ResHelper.getInstance(ctx).setPassword(CommonUtil.getMD5String("secret1"));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void tdsRecordListsTheBoundCupsReadingsOfTheChosenMonth() throws Exception {
		// Only this test needs the Bluetooth side, so phoneOn is called here rather than in
		// loggedIn.
		GzApp app = BleSupport.phoneOn();
		StandInCup cup = new StandInCup("WhatCup", "AA:BB:CC:00:00:01");
		// A fixed reading of 135 that the record screen is expected to list.
		cup.tds = 135;
		cup.putInRange(app);
		UserVO user = new UserVO();
		user.setUserid(phone);
		// A local user row carrying the latest plan id is saved for the logged-in phone before the
		// main screen starts.
		user.setPlanid(new PlanFacade(ctx).getOrInitLastestPlan().getPlanid());
		new UserFacade(ctx).saveOrUpdate(user);
		HashMap<String, Object> bound = new HashMap<String, Object>();
		bound.put("bt_mac_address", cup.address);
		bound.put("bt_access_token", cup.token);
		bound.put("cup_mode", 1);
		ResHelper.getInstance(ctx).setPreference(bound);
		BleSupport.use(app, "cup", StandInCup.SERVICE, StandInCup.CHAR);
		// the main screen links the cup by itself; a tap on the water quality reads it
		Activity main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
		BleSupport.idleFor(1000);
		// blueConnectedStatus 1 after a second shows that the main screen linked the cup without
		// being asked.
		assertEquals(1, ResHelper.blueConnectedStatus);
		// The tap asks the cup for its water quality; the next second of looper time lets the
		// reading arrive and be stored.
		main.findViewById(R.id.layout_waterTDS).performClick();
		BleSupport.idleFor(1000);

		Activity tds = Robolectric.buildActivity(TDSRecordActivity.class).setup().get();
		BleSupport.idleFor(200);
		ListView list = (ListView) tds.findViewById(R.id.listViewItem);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The int reading 135 is listed as the float text 135.0.
		assertEquals("135.0", ((TextView) row.findViewById(R.id.textViewDrink)).getText().toString());
		// the slider's left cell is the month before, which holds none
		((ViewGroup) tds.findViewById(R.id.dateSliderContainer)).getChildAt(0).performClick();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void rankShowsTheMonthsLevelStandingAndRankedUsers() throws Exception {
		// Builds a JSON array of 31 drinks of 1500 each, one per day of a single month at 08:00,
		// so every day of that month has the same amount.
		StringBuilder drinks = new StringBuilder("[");
		for (int d = 1; d <= 31; d++) {
			drinks.append(d > 1 ? "," : "").append(String.format("{\"drinkid\":\"r%d\",\"drinkwater\":1500,"
					+ "\"drinktime\":\"2020-01-%02d 08:00:00\",\"state\":0,\"editstate\":0,\"lastmodify\":1,\"cup\":1}", d, d));
		}
		String all = drinks.append("]").toString();
		call(h -> conn.uploaddrink(all, h, 1, null, false, null, null));

		// a user who leaves before the server answers is not troubled by the replies
		Intent month = new Intent(ctx, RankActivity.class).putExtra("month", "2020-01");
		synchronized (server) {// the server answers once the user has left
			Robolectric.buildActivity(RankActivity.class, month).setup().pause().stop().destroy();
		}
		ServerSupport.conn(ctx);// the replies are in

		// A second RankActivity for the same month is then built and left running, so its replies
		// are handled normally.
		Activity rank = Robolectric.buildActivity(RankActivity.class, month).setup().get();
		ListView list = (ListView) rank.findViewById(R.id.listView);
		// Waits for more than the header row and a non-empty mark, since both are filled only from
		// replies.
		await(() -> list.getAdapter().getCount() > 1 && text(rank, R.id.textViewMark).length() > 0);
		assertEquals(ctx.getString(R.string.label_rank_detail), text(rank, R.id.textViewTitle));
		// With the same amount on every day, the user reaches the top level, a mark of 1, a score
		// of 100 and first place.
		assertEquals("您本月的饮水等级：完美", text(rank, R.id.textViewAll));
		assertEquals("1", text(rank, R.id.textViewMark));
		assertTrue(text(rank, R.id.textViewAdvice).contains("2020-01饮水达标率100%"));
		View first = list.getAdapter().getView(1, null, list);// row 0 is the header
		assertEquals(phone, ((TextView) first.findViewById(R.id.textViewName)).getText().toString());
		assertEquals("100", ((TextView) first.findViewById(R.id.textViewScore)).getText().toString());
		assertEquals("1、", ((TextView) first.findViewById(R.id.textViewRank)).getText().toString());
	}

	@Test
	public void leavingTheMonthScreenBeforeItsRankComesBackIsSafe() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		CopyOfMonthDetailFragment month = new CopyOfMonthDetailFragment();
		// The fragment is added and at once removed, each transaction executed straight away, so
		// any rank request it made is still unanswered when it leaves.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, month).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		host.getSupportFragmentManager().beginTransaction().remove(month).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		ServerSupport.conn(ctx);// the rank reply is handled after the user left
		// The removed fragment stays detached and handling the late reply raised nothing.
		assertTrue(!month.isAdded());
	}

	@Test
	public void aboutLoadsTheServersPage() throws Exception {
		// The page address is SERVER followed by the webcontent path with type 0, and the title
		// extra sets the screen's heading.
		Intent intent = new Intent(ctx, WebContentActivity.class).putExtra("url", AppCommHelper.SERVER + "/webcontent?type=0")
				.putExtra("title", "关于我们");
		Activity about = Robolectric.buildActivity(WebContentActivity.class, intent).setup().get();
		assertEquals("关于我们", text(about, R.id.textViewTitle));
		WebView web = (WebView) about.findViewById(R.id.webView);
		assertEquals(AppCommHelper.SERVER + "/webcontent?type=0", shadowOf(web).getLastLoadedUrl());
		// The loaded URL is fetched directly over HTTP to check the server serves that page.
		java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("关于"));
		// a failed load shows the retry layout until the retry loads cleanly
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "down", AppCommHelper.SERVER);
		shadowOf(web).getWebViewClient().onPageFinished(web, AppCommHelper.SERVER);
		// An error followed by page-finished leaves the failure layout shown; after the retry
		// button, a finish with no error hides it.
		assertEquals(View.VISIBLE, about.findViewById(R.id.layoutFailed).getVisibility());
		about.findViewById(R.id.button).performClick();
		shadowOf(web).getWebViewClient().onPageFinished(web, AppCommHelper.SERVER);
		assertEquals(View.GONE, about.findViewById(R.id.layoutFailed).getVisibility());
	}

	@Test
	public void adviceIsSentAndKeptButBlankTextIsNot() throws Exception {
		Activity advice = Robolectric.buildActivity(AppAdviceActivity.class).setup().get();
		advice.findViewById(R.id.buttonSend).performClick();
		// Sending with an empty box only shows the empty-advice toast.
		assertEquals(ctx.getString(R.string.info_advice_empty), ShadowToast.getTextOfLatestToast());
		String text = "希望增加夜间提醒 " + phone;
		((EditText) advice.findViewById(R.id.editTextAdvice)).setText(text);
		advice.findViewById(R.id.buttonSend).performClick();
		await(() -> ctx.getString(R.string.info_advice_sent).equals(ShadowToast.getTextOfLatestToast()));
		// The server kept the exact text, and the box was cleared after sending.
		assertTrue(server.getAdvices().contains(text));
		assertEquals("", text(advice, R.id.editTextAdvice));
	}

	@Test
	public void articlesListLoadMoreOpenCommentAndListComments() throws Exception {
		// 22 articles of type 2 are more than the first page of 20 rows.
		for (int i = 0; i < 22; i++) {
			server.addArticle(2, "水质知识更多" + i, "正文" + i);
		}
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		host.getFragmentManager().beginTransaction().add(android.R.id.content, new ArticleListFragment()).commitNow();
		ListView list = (ListView) host.findViewById(R.id.listView);
		await(() -> list.getAdapter().getCount() == 21);// 20 rows and the footer
		ViewGroup tabs = (ViewGroup) host.findViewById(R.id.layoutTab);
		assertEquals(2, tabs.getChildCount());// four types, three a row
		assertEquals("水质知识", ((TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(1)).getText().toString());
		list.getAdapter().getView(20, null, list).performClick();// the footer: more
		// 26 entries are 25 article rows plus the footer, hidden at index 25 because nothing more
		// is left.
		await(() -> list.getAdapter().getCount() == 26);
		assertEquals(View.GONE, list.getAdapter().getView(25, null, list).getVisibility());
		// after a tab of three articles, the long tab offers more again
		((ViewGroup) tabs.getChildAt(0)).getChildAt(0).performClick();
		// 4 entries are three article rows plus the footer.
		await(() -> list.getAdapter().getCount() == 4);
		((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
		// Back on the long tab, the list starts again at the first page of 20 rows, with its
		// footer shown again.
		await(() -> list.getAdapter().getCount() == 21);
		View footer = list.getAdapter().getView(20, null, list);
		assertEquals(View.VISIBLE, footer.getVisibility());
		assertEquals("点击加载更多", ((TextView) footer.findViewById(R.id.textViewFooter)).getText().toString());
		footer.performClick();
		await(() -> list.getAdapter().getCount() == 26);

		View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, 0);
		Intent open = shadowOf(host).getNextStartedActivity();
		String id = open.getStringExtra("id");
		// The article URL is SERVER plus the article page path with the id passed in the same
		// intent.
		assertEquals(AppCommHelper.SERVER + "/mobilewebarticle.jsp?id=" + id, open.getStringExtra("url"));
		assertEquals("水质知识", open.getStringExtra("title"));

		Activity article = Robolectric.buildActivity(ArticleHTMLActivity.class, open).setup().get();
		assertEquals(open.getStringExtra("url"), shadowOf((WebView) article.findViewById(R.id.webView)).getLastLoadedUrl());
		EditText box = (EditText) article.findViewById(R.id.editTextCmt);
		article.findViewById(R.id.buttonPub).performClick();
		// Publishing with an empty box only shows the info65 toast.
		assertEquals(ctx.getString(R.string.info65), ShadowToast.getTextOfLatestToast());
		box.setText("写得好");
		article.findViewById(R.id.buttonPub).performClick();
		// A sent comment brings the info62 toast and clears the box.
		await(() -> ctx.getString(R.string.info62).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", box.getText().toString());

		article.findViewById(R.id.buttonCmt).performClick();
		Intent cmts = shadowOf(article).getNextStartedActivity();
		// The comment list is opened for the same article id, passed as msgid.
		assertEquals(id, cmts.getStringExtra("msgid"));
		Activity cmtList = Robolectric.buildActivity(CmtListActivity.class, cmts).setup().get();
		ListView cl = (ListView) cmtList.findViewById(R.id.listView);
		await(() -> cl.getAdapter().getCount() == 1);
		// Each entry is the userid, two spaces, today's date, a newline, then the comment text.
		assertEquals(phone + "  " + java.time.LocalDate.now() + "\n写得好", cl.getAdapter().getItem(0));
	}
}

// A stand-in for the app's server (AppCommHelper.SERVER): a small HTTP server on this machine that keeps accounts, sessions, sync data, ranks, articles, advice, head pictures and the version record.
package com.gardanex.watermaster.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

	public static final int PORT = 8081;// AppCommHelper.SERVER_PORT
	public static final String APP = "/watermaster";// AppCommHelper.SERVER_APP
	private static final String COOKIE = "JSESSIONID";
	private static final String[] LEVELS = {"较差", "一般", "良好", "优秀", "完美"};

	private final HttpServer http;
	private final SecureRandom random = new SecureRandom();
	private final Gson gson = new Gson();

	private static class Account {
		String password;// md5
		JsonObject user;
		final Map<String, JsonObject> plans = new LinkedHashMap<>();
		final Map<String, JsonObject> drinks = new LinkedHashMap<>();
	}

	private static class Session {
		String userid;// 已登录用户
		String findUserid, findCode;// 找回密码
	}

	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
	private final Map<String, byte[]> images = new ConcurrentHashMap<>();
	private final List<JsonObject> articleTypes = new ArrayList<>();
	private final List<JsonObject> articles = new ArrayList<>();
	private final List<JsonObject> comments = new ArrayList<>();
	private final List<JsonObject> advices = new ArrayList<>();
	private JsonObject version = new JsonObject();

	public StandInServer(String host) throws IOException {
		http = HttpServer.create(new InetSocketAddress(host, PORT), 0);
		http.createContext(APP, this::handle);
		String[] types = {"健康饮水", "水质知识", "生活常识", "产品资讯"};
		for (int i = 0; i < types.length; i++) {
			JsonObject t = new JsonObject();
			t.addProperty("id", i + 1);
			t.addProperty("name", types[i]);
			articleTypes.add(t);
			for (int j = 1; j <= 3; j++) {
				addArticle(i + 1, types[i] + "（" + j + "）", types[i] + "第" + j + "篇：每天少量多次饮水，有益健康。");
			}
		}
		setVersion(1, "1.0", "应用初始版本");
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(args.length > 0 ? args[0] : "127.0.0.1");
		server.start();
		System.out.println("stand-in server: http://" + (args.length > 0 ? args[0] : "127.0.0.1") + ":" + PORT + APP
				+ "  (run the app with -Dwatermaster.server.ip=<that address>)");
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/** 服务器上的版本记录（/apkupdate） */
	public synchronized void setVersion(int versionCode, String versionName, String desc) {
		version = new JsonObject();
		version.addProperty("versionCode", versionCode);
		version.addProperty("versionName", versionName);
		version.addProperty("url", "/download/watermaster-" + versionName + ".apk");
		version.addProperty("desc", desc);
	}

	/** 管理端发布文章 */
	public synchronized String addArticle(int type, String title, String content) {
		JsonObject a = new JsonObject();
		a.addProperty("id", String.valueOf(articles.size() + 1));
		a.addProperty("type", type);
		a.addProperty("title", title);
		a.addProperty("summary", content);
		a.addProperty("content", content);
		a.addProperty("pubdate", LocalDate.now().toString());
		articles.add(a);
		return a.get("id").getAsString();
	}

	/** 收到的意见反馈 */
	public synchronized List<String> getAdvices() {
		List<String> list = new ArrayList<>();
		for (JsonObject o : advices) {
			list.add(o.get("content").getAsString());
		}
		return list;
	}

	// ---------------------------------------------------------------- dispatch

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(APP.length());
			Map<String, String> p = parseQuery(ex.getRequestURI().getRawQuery());
			Map<String, byte[]> files = new HashMap<>();
			if ("POST".equals(ex.getRequestMethod())) {
				byte[] body = readAll(ex.getRequestBody());
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				if (type != null && type.startsWith("multipart/form-data")) {
					parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), p, files);
				} else {
					p.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
				}
			}
			if (images.containsKey(path)) {
				send(ex, 200, "image/jpeg", images.get(path));
				return;
			}
			switch (path) {
				case "/login": login(ex, p); break;
				case "/frontlogout": logout(ex); break;
				case "/regist": regist(ex, p); break;
				case "/sendmsg": sendmsg(ex, p); break;
				case "/findpwd": findpwd(ex, p); break;
				case "/resetpwd": resetpwd(ex, p); break;
				case "/rankinfo": rankinfo(ex, p); break;
				case "/rankuser": rankuser(ex, p); break;
				case "/articletypelist": ok(ex, "", toArray(articleTypes)); break;
				case "/articlelist": articlelist(ex, p); break;
				case "/cmtlist": cmtlist(ex, p); break;
				case "/mobilewebarticle.jsp": articlePage(ex, p); break;
				case "/webcontent": html(ex, "关于", "<p>智能水杯：制定饮水计划，记录每一次饮水与水质。</p>"); break;
				case "/apkupdate": ok(ex, "", version); break;
				default: loggedIn(ex, path, p, files);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** 需登录的接口：无会话20005，会话已失效20006 */
	private void loggedIn(HttpExchange ex, String path, Map<String, String> p, Map<String, byte[]> files) throws IOException {
		String cookie = cookie(ex);
		Session s = cookie == null ? null : sessions.get(cookie);
		if (cookie != null && s == null) {
			fail(ex, "20006", "登录超时");
			return;
		}
		if (s == null || s.userid == null) {
			fail(ex, "20005", "未登录");
			return;
		}
		Account acc = accounts.get(s.userid);
		switch (path) {
			case "/modifypwd":
				if (!acc.password.equals(p.get("password"))) {
					fail(ex, "20004", "原密码错误");
				} else if (!isMd5(p.get("newpassword"))) {
					fail(ex, "20003", "新密码格式错误");
				} else {
					acc.password = p.get("newpassword");
					ok(ex, "密码修改成功", JsonNull.INSTANCE);
				}
				break;
			case "/downloaduser":
				ok(ex, "", acc.user == null ? JsonNull.INSTANCE : acc.user);
				break;
			case "/uploaduser": {
				JsonObject user = JsonParser.parseString(p.get("list")).getAsJsonObject();
				user.addProperty("userid", s.userid);
				if (acc.user != null && acc.user.has("uheader") && !user.has("uheader")) {
					user.add("uheader", acc.user.get("uheader"));
				}
				acc.user = user;
				ok(ex, "", JsonNull.INSTANCE);
				break;
			}
			case "/uploadplan2":
				for (JsonElement e : JsonParser.parseString(p.get("list")).getAsJsonArray()) {
					acc.plans.put(e.getAsJsonObject().get("planid").getAsString(), e.getAsJsonObject());
				}
				ok(ex, "", JsonNull.INSTANCE);
				break;
			case "/downloadplan2": {
				List<String> have = Arrays.asList(nvl(p.get("list")).split(";"));
				JsonArray out = new JsonArray();
				for (Map.Entry<String, JsonObject> e : acc.plans.entrySet()) {
					if (!have.contains(e.getKey())) {
						out.add(e.getValue());
					}
				}
				ok(ex, "", out);
				break;
			}
			case "/uploaddrink":
				for (JsonElement e : JsonParser.parseString(p.get("list")).getAsJsonArray()) {
					JsonObject d = e.getAsJsonObject();
					JsonObject old = acc.drinks.get(d.get("drinkid").getAsString());
					if (old == null || old.get("lastmodify").getAsLong() <= d.get("lastmodify").getAsLong()) {
						acc.drinks.put(d.get("drinkid").getAsString(), d);
					}
				}
				ok(ex, "", JsonNull.INSTANCE);
				break;
			case "/downloaddrink":
				ok(ex, "", toArray(acc.drinks.values()));
				break;
			case "/uploadhead": {
				byte[] img = files.get("uheader");
				if (img == null || img.length == 0) {
					fail(ex, "20003", "未收到头像");
					break;
				}
				String url = "/userhead/" + s.userid + "_" + System.currentTimeMillis() + ".jpg";
				images.put(url, img);
				if (acc.user != null) {
					acc.user.addProperty("uheader", url);
				}
				ok(ex, "头像上传成功", url);
				break;
			}
			case "/pubcmt": {
				if (nvl(p.get("content")).trim().isEmpty() || articleById(p.get("msgid")) == null) {
					fail(ex, "20003", "评论失败");
					break;
				}
				JsonObject c = new JsonObject();
				c.addProperty("id", String.valueOf(comments.size() + 1));
				c.addProperty("msgid", p.get("msgid"));
				c.addProperty("parentid", p.get("parentid"));
				c.addProperty("content", p.get("content"));
				c.addProperty("forward", p.get("forward"));
				c.addProperty("userid", s.userid);
				c.addProperty("username", username(acc));
				c.addProperty("pubdate", LocalDate.now().toString());
				comments.add(c);
				ok(ex, "评论成功", JsonNull.INSTANCE);
				break;
			}
			case "/advice": {
				if (nvl(p.get("content")).trim().isEmpty()) {
					fail(ex, "20003", "反馈内容为空");
					break;
				}
				JsonObject a = new JsonObject();
				a.addProperty("userid", s.userid);
				a.addProperty("content", p.get("content"));
				advices.add(a);
				ok(ex, "感谢您的反馈", JsonNull.INSTANCE);
				break;
			}
			default:
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---------------------------------------------------------------- accounts

	private void login(HttpExchange ex, Map<String, String> p) throws IOException {
		Account acc = accounts.get(nvl(p.get("userid")));
		if (acc == null || !acc.password.equals(p.get("password"))) {
			fail(ex, "20001", "账号或密码错误");
			return;
		}
		session(ex).userid = p.get("userid");
		ok(ex, "登录成功", JsonNull.INSTANCE);
	}

	private void logout(HttpExchange ex) throws IOException {
		String cookie = cookie(ex);
		if (cookie != null) {
			sessions.remove(cookie);
		}
		ok(ex, "已退出", JsonNull.INSTANCE);
	}

	private void regist(HttpExchange ex, Map<String, String> p) throws IOException {
		String userid = nvl(p.get("userid")).trim();
		if (userid.isEmpty() || !isMd5(p.get("password"))) {
			fail(ex, "20003", "注册信息不完整");
		} else if (accounts.containsKey(userid)) {
			fail(ex, "20001", "该账号已注册");
		} else {
			Account acc = new Account();
			acc.password = p.get("password");
			accounts.put(userid, acc);
			session(ex).userid = userid;
			ok(ex, "注册成功", JsonNull.INSTANCE);
		}
	}

	private void sendmsg(HttpExchange ex, Map<String, String> p) throws IOException {
		String phone = nvl(p.get("p")).trim();
		if (!phone.matches("1\\d{10}")) {
			fail(ex, "20003", "手机号码格式错误");
			return;
		}
		String code = newCode();
		smsCodes.put(phone, code);
		ok(ex, "短信验证码已发送", code);
	}

	private void findpwd(HttpExchange ex, Map<String, String> p) throws IOException {
		String userid = nvl(p.get("userid")).trim();
		if (!accounts.containsKey(userid)) {
			fail(ex, "20002", "账号不存在");
			return;
		}
		Session s = session(ex);
		s.findUserid = userid;
		s.findCode = newCode();
		ok(ex, "短信验证码已发送", s.findCode);
	}

	private void resetpwd(HttpExchange ex, Map<String, String> p) throws IOException {
		String cookie = cookie(ex);
		Session s = cookie == null ? null : sessions.get(cookie);
		if (s == null || s.findCode == null || !s.findCode.equals(p.get("code"))) {
			fail(ex, "20003", "验证码错误");
		} else if (!isMd5(p.get("password"))) {
			fail(ex, "20003", "密码格式错误");
		} else {
			accounts.get(s.findUserid).password = p.get("password");
			s.findCode = null;
			ok(ex, "密码重置成功", JsonNull.INSTANCE);
		}
	}

	// ---------------------------------------------------------------- rank

	/** 某月得分：当月每日饮水量占计划总量的比例（封顶1）的平均值，未饮水的日子计0 */
	private double score(Account acc, YearMonth month) {
		LocalDate today = LocalDate.now();
		int days = month.isAfter(YearMonth.from(today)) ? 0
				: month.equals(YearMonth.from(today)) ? today.getDayOfMonth() : month.lengthOfMonth();
		if (days == 0) {
			return 0;
		}
		double total = 1500;
		if (acc.user != null && acc.plans.containsKey(str(acc.user, "planid"))) {
			total = Double.parseDouble(acc.plans.get(str(acc.user, "planid")).get("total").getAsString());
		}
		Map<Integer, Integer> perDay = new HashMap<>();
		String prefix = month.toString();
		for (JsonObject d : acc.drinks.values()) {
			String time = d.get("drinktime").getAsString();
			int cup = d.has("cup") ? d.get("cup").getAsInt() : 1;
			if (time.startsWith(prefix) && d.get("editstate").getAsInt() != 2 && (cup == 1 || cup == 2)) {
				int day = Integer.parseInt(time.substring(8, 10));
				perDay.merge(day, d.get("drinkwater").getAsInt(), Integer::sum);
			}
		}
		double sum = 0;
		for (int v : perDay.values()) {
			sum += Math.min(1.0, v / total);
		}
		return sum / days;
	}

	private YearMonth month(String month) {
		return month == null || month.isEmpty() ? YearMonth.now() : YearMonth.parse(month);
	}

	/** 按得分排序的全部账号（给出 post 时只取该 post 的），没有饮水记录的得0分 */
	private List<String> ranking(YearMonth month, String post) {
		List<String> ids = new ArrayList<>();
		for (Map.Entry<String, Account> e : accounts.entrySet()) {
			if (post != null && (e.getValue().user == null || !post.equals(str(e.getValue().user, "post")))) {
				continue;
			}
			ids.add(e.getKey());
		}
		ids.sort((a, b) -> {
			int c = Double.compare(score(accounts.get(b), month), score(accounts.get(a), month));
			return c != 0 ? c : a.compareTo(b);
		});
		return ids;
	}

	private void rankinfo(HttpExchange ex, Map<String, String> p) throws IOException {
		Account acc = accounts.get(nvl(p.get("userid")));
		if (acc == null) {
			fail(ex, "20002", "账号不存在");
			return;
		}
		YearMonth month = month(p.get("month"));
		double score = score(acc, month);
		int levelint = Math.min(5, 1 + (int) (score * 5));
		JsonObject info = new JsonObject();
		info.addProperty("levelint", levelint);
		info.addProperty("level", LEVELS[levelint - 1]);
		info.addProperty("score", score);
		JsonArray beat = new JsonArray();
		beat.add(rank("all", ranking(month, null).indexOf(p.get("userid")) + 1));
		String post = acc.user == null ? "" : str(acc.user, "post");
		if (!post.isEmpty()) {
			beat.add(rank(post, ranking(month, post).indexOf(p.get("userid")) + 1));
		}
		info.add("beat", beat);
		JsonArray lines = new JsonArray();
		lines.add(line(month + "饮水达标率" + (int) (score * 100) + "%"));
		lines.add(line("共有" + accounts.size() + "位用户参与排名"));
		info.add("info", lines);
		ok(ex, "", info);
	}

	/** top=1：排名前20；top=0：本人前后各5名 */
	private void rankuser(HttpExchange ex, Map<String, String> p) throws IOException {
		YearMonth month = month(p.get("month"));
		List<String> ids = ranking(month, null);
		int from = 0, to = Math.min(20, ids.size());
		if ("0".equals(p.get("top")) && ids.contains(p.get("userid"))) {
			int me = ids.indexOf(p.get("userid"));
			from = Math.max(0, me - 5);
			to = Math.min(ids.size(), me + 6);
		}
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + APP;
		JsonArray out = new JsonArray();
		for (int i = from; i < to; i++) {
			Account acc = accounts.get(ids.get(i));
			JsonObject user = new JsonObject();
			user.addProperty("userid", ids.get(i));
			user.addProperty("username", username(acc));
			String head = acc.user == null ? "" : str(acc.user, "uheader");
			user.addProperty("uheader", head.isEmpty() ? "" : base + head);
			JsonObject r = new JsonObject();
			r.add("user", user);
			r.addProperty("score", score(acc, month));
			r.addProperty("rank", i + 1);
			out.add(r);
		}
		ok(ex, "", out);
	}

	private JsonObject rank(String type, int rank) {
		JsonObject o = new JsonObject();
		o.addProperty("type", type);
		o.addProperty("rank", rank);
		return o;
	}

	private JsonObject line(String text) {
		JsonObject o = new JsonObject();
		o.addProperty("info", text);
		return o;
	}

	// ---------------------------------------------------------------- articles

	private JsonObject articleById(String id) {
		for (JsonObject a : articles) {
			if (a.get("id").getAsString().equals(id)) {
				return a;
			}
		}
		return null;
	}

	private void articlelist(HttpExchange ex, Map<String, String> p) throws IOException {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject a : articles) {
			if (p.get("type") == null || p.get("type").equals(a.get("type").getAsString())) {
				list.add(a);
			}
		}
		ok(ex, "", page(list, p));
	}

	private void cmtlist(HttpExchange ex, Map<String, String> p) throws IOException {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject c : comments) {
			if (c.get("msgid").getAsString().equals(p.get("msgid"))) {
				list.add(c);
			}
		}
		ok(ex, "", page(list, p));
	}

	private JsonArray page(List<JsonObject> list, Map<String, String> p) {
		int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
		int size = Integer.parseInt(p.getOrDefault("size", "20"));
		JsonArray out = new JsonArray();
		for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) {
			out.add(list.get(i));
		}
		return out;
	}

	private void articlePage(HttpExchange ex, Map<String, String> p) throws IOException {
		JsonObject a = articleById(p.get("id"));
		if (a == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		StringBuilder sb = new StringBuilder("<p>" + escape(str(a, "content")) + "</p><h3>评论</h3>");
		for (JsonObject c : comments) {
			if (c.get("msgid").getAsString().equals(p.get("id"))) {
				sb.append("<p>").append(escape(str(c, "username"))).append("：").append(escape(str(c, "content"))).append("</p>");
			}
		}
		html(ex, str(a, "title"), sb.toString());
	}

	// ---------------------------------------------------------------- http helpers

	private Session session(HttpExchange ex) {
		String cookie = cookie(ex);
		if (cookie != null && sessions.containsKey(cookie)) {
			return sessions.get(cookie);
		}
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder id = new StringBuilder();
		for (byte x : b) {
			id.append(String.format("%02X", x));
		}
		Session s = new Session();
		sessions.put(id.toString(), s);
		ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=" + APP);
		return s;
	}

	private String cookie(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Cookie");
		if (header != null) {
			for (String part : header.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(COOKIE)) {
					return kv[1];
				}
			}
		}
		return null;
	}

	private void ok(HttpExchange ex, String msg, Object data) throws IOException {
		reply(ex, "10000", msg, data);
	}

	private void fail(HttpExchange ex, String code, String msg) throws IOException {
		reply(ex, code, msg, JsonNull.INSTANCE);
	}

	private void reply(HttpExchange ex, String code, String msg, Object data) throws IOException {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		o.addProperty("msg", msg);
		o.add("data", data instanceof JsonElement ? (JsonElement) data : gson.toJsonTree(data));
		send(ex, 200, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void html(HttpExchange ex, String title, String body) throws IOException {
		String page = "<html><head><meta charset=\"UTF-8\"><title>" + escape(title) + "</title></head><body><h2>"
				+ escape(title) + "</h2>" + body + "</body></html>";
		send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static Map<String, String> parseQuery(String q) {
		Map<String, String> map = new HashMap<>();
		if (q != null && !q.isEmpty()) {
			for (String pair : q.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}

	private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2;// \r\n
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = head.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=")) {
				files.put(name, content);
			} else {
				fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		is.transferTo(out);
		return out.toByteArray();
	}

	private JsonArray toArray(Iterable<JsonObject> list) {
		JsonArray a = new JsonArray();
		for (JsonObject o : list) {
			a.add(o);
		}
		return a;
	}

	private String newCode() {
		return String.format("%06d", random.nextInt(1000000));
	}

	private static boolean isMd5(String s) {
		return s != null && s.matches("[0-9a-f]{32}");
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private String username(Account acc) {
		String name = acc.user == null ? "" : str(acc.user, "username");
		if (name.isEmpty()) {
			for (Map.Entry<String, Account> e : accounts.entrySet()) {
				if (e.getValue() == acc) {
					name = e.getKey();
				}
			}
		}
		return name;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

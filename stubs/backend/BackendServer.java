/*
 * Stands in for the app's HTTP backend, which cannot be had: a small server on 127.0.0.1 (the
 * JDK's com.sun.net.httpserver) answering every path the app calls, with its state in memory.
 * Starting data (providers, categories, cities, communities, ads, questions, accounts, one of them
 * disabled) comes from data.json beside it: the file named by the system property "backend.data"
 * (default "stubs/backend/data.json"), where "{host}" stands for this server's own address.
 * Every reply is HTTP 200 (but 404 for a file /media/ does not hold); errors go in "err_code".
 * Signatures are accepted unchecked.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipOutputStream;

public class BackendServer {
	private static final int PAGE = 10;
	private static final int MSG_PAGE = 12;
	private static final int CHECKIN_POINTS = 5;
	private static final String[] SOCIAL = {"weixin", "qq", "weibo"};
	/** The paths whose callers sign a disabled account (err 11) out; those that send no uid cannot tell. */
	private static final Set<String> FREEZE_CHECKED = new HashSet<>(Arrays.asList("/interface/user/info",
			"/interface/checkin", "/interface/providers", "/interface/provider/list", "/interface/follow",
			"/interface/unfollow", "/interface/message/new", "/interface/providers/statistic"));

	private HttpServer server;
	private ExecutorService pool;
	private String host;
	private JSONObject data;
	private final Random random = new Random();

	/** token -> the did it was issued to */
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, JSONObject> users = new LinkedHashMap<>();
	private final Map<String, JSONObject> providers = new LinkedHashMap<>();
	private final Map<String, Set<String>> follows = new HashMap<>();
	private final List<JSONObject> messages = new ArrayList<>();
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, byte[]> avatars = new HashMap<>();
	private final Map<String, byte[]> media = new HashMap<>();
	private final Map<String, List<JSONObject>> points = new HashMap<>();
	private final Map<String, String> checkins = new HashMap<>();
	private final Map<String, Set<String>> recDone = new HashMap<>();
	private final Map<String, Long> waiting = new LinkedHashMap<>();
	private final Map<String, JSONObject> matched = new HashMap<>();
	private final Map<String, Integer> counts = new HashMap<>();
	private final List<JSONObject> suggestions = new ArrayList<>();
	private long lastSendAt;
	private int seq;

	public static BackendServer start(int port) {
		BackendServer b = new BackendServer();
		try {
			b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			b.host = "http://127.0.0.1:" + b.server.getAddress().getPort();
			b.load(new String(Files.readAllBytes(Paths.get(System.getProperty("backend.data", "stubs/backend/data.json"))),
					StandardCharsets.UTF_8).replace("{host}", b.host));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		b.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		b.server.setExecutor(b.pool);
		b.server.createContext("/", b::handle);
		b.server.start();
		return b;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** The SMS code last "sent" to a mobile by /interface/user/sendCheckCode, or null. */
	public synchronized String getCheckCode(String mobile) {
		return codes.get(mobile);
	}

	public static void main(String[] args) {
		BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8780);
		System.out.println("backend listening on " + b.host);
	}

	private void load(String text) throws JSONException {
		data = new JSONObject(text);
		JSONArray ps = data.getJSONArray("providers");
		for (int i = 0; i < ps.length(); i++) {
			providers.put(ps.getJSONObject(i).getString("id"), ps.getJSONObject(i));
		}
		JSONArray us = data.getJSONArray("users");
		for (int i = 0; i < us.length(); i++) {
			JSONObject u = us.getJSONObject(i);
			users.put(u.getString("id"), u);
			Set<String> f = defaultFollows();
			JSONArray more = u.optJSONArray("followed");
			for (int j = 0; more != null && j < more.length(); j++) f.add(more.getString(j));
			u.remove("followed");
			follows.put(u.getString("id"), f);
		}
	}

	// ---------------------------------------------------------------- transport

	private void handle(HttpExchange ex) throws IOException {
		try {
			Req r = new Req(ex);
			Object reply;
			synchronized (this) {
				reply = route(r, ex);
			}
			if (reply != null) send(ex, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, "application/json; charset=utf-8", ("{\"err_code\":1,\"msg\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private Object route(Req r, HttpExchange ex) throws Exception {
		String path = r.path;
		if (path.startsWith("/avatar/")) {
			String id = path.substring(8);
			byte[] b = avatars.get(id);
			send(ex, b != null ? imageType(b) : "image/png", b != null ? b : Images.png(48, 48, Images.colorFor(id)));
			return null;
		}
		if (path.startsWith("/media/")) {
			byte[] b = media.get(path.substring(7));
			if (b == null) {
				ex.sendResponseHeaders(404, -1);
				return null;
			}
			send(ex, imageType(b), b);
			return null;
		}
		if (path.startsWith("/img/")) {
			if (path.endsWith(".gif")) send(ex, "image/gif", Images.gif(Images.colorFor(path)));
			else send(ex, "image/png", Images.png(48, 48, Images.colorFor(path)));
			return null;
		}
		if (path.equals("/apk/app.apk")) {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			new ZipOutputStream(zip).close();
			send(ex, "application/vnd.android.package-archive", zip.toByteArray());
			return null;
		}
		if (path.startsWith("/page/") || path.equals("/m/provider/gethistroymessage")) {
			send(ex, "text/html; charset=utf-8", htmlPage(r).getBytes(StandardCharsets.UTF_8));
			return null;
		}
		if (!path.equals("/interface/user/signin") && takenOver(r)) return err(9, "signed in on another device");
		if (FREEZE_CHECKED.contains(path) && users.containsKey(r.arg("uid")) && users.get(r.arg("uid")).optBoolean("disabled")) {
			return err(11, "account disabled");
		}
		switch (path) {
			case "/interface/token": return token(r);
			case "/interface/version": return data.getJSONObject("version");
			case "/interface/home": return home(r);
			case "/interface/startpage": return data.getJSONObject("start_page");
			case "/interface/upload/web": return uploadWeb(r);
			case "/interface/upload/avatar": return uploadAvatar(r);
			case "/interface/user/signin": return signin(r);
			case "/interface/user/sendCheckCode": return sendCheckCode(r);
			case "/interface/user/info": return userInfo(r);
			case "/interface/users/info": return usersInfo(r);
			case "/interface/user/set": return userSet(r);
			case "/interface/user/repassword": return repassword(r);
			case "/interface/user/togglebinding": return toggleBinding(r);
			case "/interface/checkin": return checkin(r);
			case "/interface/suggestion": return suggestion(r);
			case "/interface/providers": return myProviders(r);
			case "/interface/provider/list": return providerList(r);
			case "/interface/provider": return provider(r);
			case "/interface/follow": return follow(r, true);
			case "/interface/unfollow": return follow(r, false);
			case "/interface/click": return click(r);
			case "/interface/providers/property": return property(r);
			case "/interface/category": return categories();
			case "/interface/providers/statistic": return statistic(r);
			case "/interface/provider/search": return search(r);
			case "/interface/message/send": return messageSend(r);
			case "/interface/message/new": return messageNew(r);
			case "/interface/letter/ads": return data.getJSONArray("letter_ads");
			case "/interface/truthwords/start": return twStart(r);
			case "/interface/truthwords/ready": return twReady();
			case "/interface/truthwords/match": return twMatch(r);
			case "/interface/truthwords/fetch": return twFetch(r);
			case "/interface/truthwords/notice": return twNotice(r);
			case "/interface/recommend": return recommend(r);
			case "/interface/recommend/stats": return recommendStats(r);
			case "/interface/point/recentrecord": return recentRecord(r);
			case "/interface/city/list": return cityList(r);
			case "/interface/community/list": return communityList(r);
			case "/stub/send": return stubSend(r);
			default: return err(404, "no such path");
		}
	}

	// ---------------------------------------------------------------- helpers

	private static JSONObject err(int code, String msg) throws JSONException {
		return new JSONObject().put("err_code", code).put("msg", msg);
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("err_code", 0);
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	private static String time(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(now()));
	}

	private String nextId(String prefix) {
		return prefix + (++seq) + "x" + Long.toHexString(now() % 0x10000);
	}

	/** err 7 for a token this server did not issue (the paths whose callers refresh the token on 7). */
	private boolean badToken(Req r) {
		return !tokens.containsKey(r.arg("access_token"));
	}

	/** err 9: uid's latest sign-in was on another device than the one this token was issued to. */
	private boolean takenOver(Req r) {
		JSONObject u = users.get(r.arg("uid"));
		String did = tokens.get(r.arg("access_token")), last = u == null ? "" : u.optString("did");
		return did != null && !did.isEmpty() && !last.isEmpty() && !last.equals(did);
	}

	private static String imageType(byte[] b) {
		if (b.length > 3 && b[0] == (byte) 0x89 && b[1] == 'P') return "image/png";
		if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
		return "image/jpeg";
	}

	/** {lat, lon} or null when the text gives no usable place (absent, unparsable, or Baidu's 4.9E-324). */
	private static double[] place(String lat, String lon) {
		try {
			double a = Double.parseDouble(lat), b = Double.parseDouble(lon);
			if (Double.isNaN(a) || Double.isNaN(b) || Math.abs(a) < 1e-4 && Math.abs(b) < 1e-4) return null;
			return new double[] {a, b};
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static double[] place(JSONObject o) {
		return o.has("lat") && o.has("lon") ? place(o.optString("lat"), o.optString("lon")) : null;
	}

	/** Distance in km, or -1 when either place is unknown. */
	private static double km(double[] a, double[] b) {
		if (a == null || b == null) return -1;
		double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]);
		double dla = la2 - la1, dlo = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	/** Sorts by distance from here (unknown places last), keeping the given order otherwise. */
	private static void byDistance(List<JSONObject> list, double[] here) {
		if (here == null) return;
		list.sort((x, y) -> {
			double dx = km(here, place(x)), dy = km(here, place(y));
			if (dx < 0) dx = Double.MAX_VALUE;
			if (dy < 0) dy = Double.MAX_VALUE;
			return Double.compare(dx, dy);
		});
	}

	private static int page(Req r) {
		try {
			return Math.max(1, Integer.parseInt(r.arg("p")));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	private static <T> List<T> slice(List<T> list, int p) {
		int from = Math.min(list.size(), (p - 1) * PAGE);
		return list.subList(from, Math.min(list.size(), from + PAGE));
	}

	private static int pageCount(int n) {
		return Math.max(1, (n + PAGE - 1) / PAGE);
	}

	private void count(String key) {
		counts.merge(key, 1, Integer::sum);
	}

	// ---------------------------------------------------------------- users

	private Set<String> defaultFollows() {
		Set<String> f = new LinkedHashSet<>();
		for (JSONObject p : providers.values()) {
			if (p.optInt("ptype") == 100 || p.optInt("provider_type", 200) == 10) f.add(p.optString("id"));
		}
		return f;
	}

	private JSONObject newUser(String mobile, String password, String nick) throws JSONException {
		String id;
		int n = users.size() + 1001;
		while (users.containsKey(id = "u" + n)) n++;
		JSONObject u = new JSONObject().put("id", id).put("mobile", mobile).put("password", password)
				.put("nick_name", nick.isEmpty() ? "用户" + n : nick).put("level", 1).put("status", 0).put("current_score", 0);
		users.put(id, u);
		follows.put(id, defaultFollows());
		return u;
	}

	private JSONObject byMobile(String m) {
		for (JSONObject u : users.values()) if (m.equals(u.optString("mobile"))) return u;
		return null;
	}

	private JSONObject byOpenid(String lt, String openid) {
		for (JSONObject u : users.values()) if (openid.equals(u.optString(lt))) return u;
		return null;
	}

	private static boolean isSocial(String lt) {
		for (String s : SOCIAL) if (s.equals(lt)) return true;
		return false;
	}

	/** The user object as the app reads it; own = the requester's own record (mobile, bindings). */
	private JSONObject userOut(JSONObject u, boolean own) throws JSONException {
		String id = u.getString("id");
		JSONObject o = new JSONObject().put("id", id).put("user_type", 1)
				.put("nick_name", u.optString("nick_name")).put("level", u.optInt("level", 1))
				.put("status", u.optInt("status")).put("devices", u.optString("devices"))
				.put("current_score", u.optInt("current_score")).put("score", String.valueOf(u.optInt("current_score")))
				.put("v", u.optInt("v")).put("avatar_update_date", u.optString("avatar_update_date"))
				.put("community", u.optString("community")).put("community_id", u.optString("community_id"));
		if (u.has("birthday")) o.put("birthday", u.getString("birthday"));
		if (u.has("gender")) o.put("gender", u.getBoolean("gender"));
		if (u.has("address")) o.put("address", u.getString("address"));
		double[] at = place(u);
		if (at != null) o.put("location", new JSONArray().put(u.getString("lat")).put(u.getString("lon")));
		if (own) {
			o.put("mobile", u.optString("mobile"));
			for (String s : SOCIAL) o.put(s, u.optString(s));
			Set<String> f = follows.get(id);
			o.put("follows", String.valueOf(f == null ? 0 : f.size()));
		}
		return o;
	}

	private Object token(Req r) throws JSONException {
		String t = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(now());
		tokens.put(t, r.arg("did"));
		return new JSONObject().put("access_token", t);
	}

	private Object sendCheckCode(Req r) throws JSONException {
		if (badToken(r)) return err(7, "token invalid");
		String m = r.arg("mobile");
		if (m.isEmpty()) return err(1, "no mobile");
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(m, code);
		System.out.println("[backend] check code for " + m + " (" + r.arg("type") + "): " + code);
		return ok();
	}

	private Object signin(Req r) throws JSONException {
		if (badToken(r)) return err(7, "token invalid");
		String m = r.arg("m"), p = r.bodyArg("p"), lt = r.arg("lt"), openid = r.arg("openid");
		boolean social = isSocial(lt) && !openid.isEmpty();
		JSONObject user;
		if (!m.isEmpty()) {
			user = byMobile(m);
			boolean codeOk = !p.isEmpty() && p.equals(codes.get(m));
			JSONObject other = social ? byOpenid(lt, openid) : null;
			if (user == null) {
				if (!codeOk) return err(40010, "account not found");
				if (other != null && other.optString("mobile").isEmpty()) {
					user = other.put("mobile", m).put("password", p);
				} else {
					user = newUser(m, p, "");
				}
			} else if (!codeOk && !p.equals(user.optString("password"))) {
				return err(40011, "wrong password");
			}
			if (user.optBoolean("disabled")) return err(11, "account disabled");
			if (codeOk) codes.remove(m);
			if (social) {
				if (other != null && other != user) {
					if (!other.optString("mobile").isEmpty()) return err(10, "already bound");
					other.put(lt, "");
				}
				user.put(lt, openid);
			}
		} else if (social) {
			user = byOpenid(lt, openid);
			if (user == null) user = newUser("", "", "").put(lt, openid);
			if (user.optBoolean("disabled")) return err(11, "account disabled");
		} else {
			return err(1, "nothing to sign in with");
		}
		user.put("did", r.arg("did")).put("devices", r.arg("dn"));
		return userOut(user, true);
	}

	private Object userInfo(Req r) throws JSONException {
		if (badToken(r)) return err(7, "token invalid");
		String id = r.arg("userId");
		JSONObject p = providers.get(id);
		if (p != null) return providerOut(p).put("user_type", 2);
		JSONObject u = users.get(id);
		if (u == null) return err(1, "no such user");
		return userOut(u, id.equals(r.arg("uid")));
	}

	private Object usersInfo(Req r) throws JSONException {
		double[] here = place(r.arg("lat"), r.arg("lon"));
		JSONArray out = new JSONArray();
		for (String id : r.arg("userIds").split("[,;| ]+")) {
			JSONObject u = users.get(id);
			if (u == null) continue;
			JSONObject o = userOut(u, false);
			double d = km(here, place(u));
			if (d >= 0) o.put("distance", d < 1 ? Math.round(d * 1000) + "m" : String.format("%.1fkm", d));
			out.put(o);
		}
		return out;
	}

	private Object userSet(Req r) throws JSONException {
		JSONObject u = users.get(r.arg("uid"));
		if (u == null) return err(1, "no such user");
		if (r.has("nickname")) u.put("nick_name", r.arg("nickname"));
		if (r.has("gender")) {
			if (r.arg("gender").isEmpty()) u.remove("gender");
			else u.put("gender", "true".equals(r.arg("gender")));
		}
		if (r.has("birthday")) u.put("birthday", r.arg("birthday"));
		if (r.has("community")) u.put("community", r.arg("community"));
		if (r.has("community_id")) u.put("community_id", r.arg("community_id"));
		u.put("v", u.optInt("v") + 1);
		return userOut(u, true);
	}

	private Object uploadAvatar(Req r) throws JSONException {
		JSONObject u = users.get(r.arg("uid"));
		if (u == null) return err(1, "no such user");
		byte[] f = r.files.get("file");
		if (f == null && !r.files.isEmpty()) f = r.files.values().iterator().next();
		if (f == null) return err(1, "no file");
		avatars.put(u.getString("id"), f);
		u.put("avatar_update_date", String.valueOf(now()));
		return ok();
	}

	private Object repassword(Req r) throws JSONException {
		JSONObject u = users.get(r.arg("uid"));
		if (u == null) return err(1, "no such user");
		if (!r.bodyArg("op").equals(u.optString("password"))) return err(5, "old password wrong");
		if (r.bodyArg("np").isEmpty()) return err(1, "no new password");
		u.put("password", r.bodyArg("np"));
		return ok();
	}

	private Object toggleBinding(Req r) throws JSONException {
		JSONObject u = users.get(r.arg("uid"));
		String lt = r.arg("lt"), openid = r.arg("openid");
		if (u == null || !isSocial(lt)) return err(1, "bad request");
		JSONObject other = openid.isEmpty() ? null : byOpenid(lt, openid);
		if (other != null && other != u) return err(10, "already bound");
		u.put(lt, openid);
		return ok();
	}

	private Object checkin(Req r) throws JSONException {
		if (badToken(r)) return err(7, "token invalid");
		String uid = r.arg("uid");
		JSONObject u = users.get(uid);
		if (u == null) return err(1, "no such user");
		if (place(r.arg("lat"), r.arg("lon")) != null) u.put("lat", r.arg("lat")).put("lon", r.arg("lon"));
		if (!r.arg("device").isEmpty()) u.put("devices", r.arg("device"));
		String today = time("yyyy-MM-dd");
		if (today.equals(checkins.get(uid))) return err(602, "already checked in today");
		checkins.put(uid, today);
		credit(u, CHECKIN_POINTS, "签到");
		return ok();
	}

	private void credit(JSONObject u, int score, String what) throws JSONException {
		u.put("current_score", u.optInt("current_score") + score);
		points.computeIfAbsent(u.getString("id"), k -> new ArrayList<>()).add(new JSONObject()
				.put("create_at", time("yyyy-MM-dd HH:mm:ss")).put("description", what).put("into_score", score));
	}

	private Object suggestion(Req r) throws JSONException {
		if (r.arg("content").isEmpty()) return err(1, "empty");
		suggestions.add(new JSONObject().put("uid", r.arg("uid")).put("content", r.arg("content")));
		return ok();
	}

	private Object recentRecord(Req r) throws JSONException {
		if (badToken(r)) return err(7, "token invalid");
		if (!users.containsKey(r.arg("uid"))) return err(1, "no such user");
		List<JSONObject> list = points.get(r.arg("uid"));
		return new JSONObject().put("create_at", list == null ? "" : list.get(list.size() - 1).getString("create_at"));
	}

	// ---------------------------------------------------------------- providers

	/** The provider object as the app reads it (without the fields kept for the server only). */
	private static JSONObject providerOut(JSONObject p) throws JSONException {
		JSONObject o = new JSONObject(p.toString());
		o.remove("category");
		o.remove("lat");
		o.remove("lon");
		o.remove("welcome");
		return o;
	}

	private String categoryId(String c) throws JSONException {
		JSONArray cats = data.getJSONArray("categories");
		for (int i = 0; i < cats.length(); i++) {
			JSONObject cat = cats.getJSONObject(i);
			if (c.equals(cat.getString("_id")) || c.equals(cat.getString("title"))) return cat.getString("_id");
		}
		return null;
	}

	private Object myProviders(Req r) throws JSONException {
		if (badToken(r)) return err(7, "token invalid");
		JSONArray items = new JSONArray();
		Set<String> f = follows.get(r.arg("uid"));
		if (f != null) for (String pid : f) if (providers.containsKey(pid)) items.put(providerOut(providers.get(pid)));
		return new JSONObject().put("items", items);
	}

	private Object providerList(Req r) throws JSONException {
		String q = r.arg("q").toLowerCase(), c = r.arg("c");
		String cat = c.isEmpty() ? null : categoryId(c);
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject p : providers.values()) {
			if (!c.isEmpty() && !p.optString("category").equals(cat)) continue;
			if (!q.isEmpty() && !p.optString("nickname").toLowerCase().contains(q) && !p.optString("description").toLowerCase().contains(q)) continue;
			list.add(p);
		}
		list.sort((x, y) -> y.optInt("weight") - x.optInt("weight"));
		byDistance(list, place(r.arg("lat"), r.arg("lon")));
		JSONArray items = new JSONArray();
		for (JSONObject p : slice(list, page(r))) items.put(providerOut(p));
		return new JSONObject().put("items", items);
	}

	private Object provider(Req r) throws JSONException {
		if (badToken(r)) return err(7, "token invalid");
		JSONObject p = providers.get(r.arg("pid"));
		return p == null ? err(1, "no such provider") : providerOut(p);
	}

	private Object follow(Req r, boolean on) throws JSONException {
		String uid = r.arg("uid"), pid = r.arg("pid");
		JSONObject p = providers.get(pid);
		if (!users.containsKey(uid) || p == null) return err(1, "bad request");
		Set<String> f = follows.get(uid);
		if (f.contains(pid) == on) return err(500, on ? "already followed" : "not followed");
		if (on) {
			f.add(pid);
			if (!p.optString("welcome").isEmpty()) addMessage(pid, uid, p.getString("welcome"), "text", "");
		} else {
			f.remove(pid);
		}
		return new JSONObject().put("is_follow", on);
	}

	private Object click(Req r) throws JSONException {
		if (badToken(r)) return err(7, "token invalid");
		if (!providers.containsKey(r.arg("pid"))) return err(1, "no such provider");
		count("click:" + r.arg("pid") + ":" + r.arg("c"));
		return ok();
	}

	private Object statistic(Req r) throws JSONException {
		if (!providers.containsKey(r.arg("pid"))) return err(1, "no such provider");
		count("visit:" + r.arg("pid"));
		return ok();
	}

	private Object property(Req r) throws JSONException {
		String cat = categoryId(r.arg("c"));
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject p : providers.values()) if (cat != null && cat.equals(p.optString("category"))) list.add(p);
		byDistance(list, place(r.arg("lat"), r.arg("lon")));
		if (list.size() == 1) return new JSONObject().put("type", 1).put("providerId", list.get(0).getString("id"));
		JSONArray items = new JSONArray();
		for (JSONObject p : list) items.put(providerOut(p));
		return new JSONObject().put("type", 2).put("items", items);
	}

	private Object categories() throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray cats = data.getJSONArray("categories");
		for (int i = 0; i < cats.length(); i++) {
			JSONObject c = cats.getJSONObject(i);
			out.put(new JSONObject().put("title", c.getString("title")).put("_id", c.getString("_id"))
					.put("update_at", c.optString("update_at")).put("sub", c.has("sub") ? c.get("sub") : new JSONArray()));
		}
		return out;
	}

	private Object search(Req r) throws JSONException {
		String q = r.arg("q").toLowerCase();
		Set<String> f = follows.get(r.arg("uid"));
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject p : providers.values()) if (p.optString("nickname").toLowerCase().contains(q)) list.add(p);
		byDistance(list, place(r.arg("lat"), r.arg("lon")));
		if ("1".equals(r.arg("tip"))) {
			JSONArray followed = new JSONArray(), others = new JSONArray();
			for (JSONObject p : list) {
				JSONObject o = new JSONObject().put("nickname", p.getString("nickname"));
				if (f != null && f.contains(p.getString("id"))) followed.put(o);
				else others.put(o);
			}
			return new JSONObject().put("follows", followed).put("items", others);
		}
		JSONArray items = new JSONArray();
		for (JSONObject p : list) items.put(providerOut(p).put("is_follow", f != null && f.contains(p.getString("id")) ? 1 : 0));
		return new JSONObject().put("items", items);
	}

	// ---------------------------------------------------------------- messages

	private JSONObject addMessage(String owner, String target, String content, String type, String locid) throws JSONException {
		long at = Math.max(now(), lastSendAt + 1);
		lastSendAt = at;
		JSONObject m = new JSONObject().put("id", nextId("m")).put("owner", owner).put("target", target)
				.put("content", content).put("content_type", type).put("send_at", at).put("read_at", 0L).put("locid", locid);
		messages.add(m);
		return m;
	}

	private JSONObject question(String id) throws JSONException {
		JSONArray qs = data.getJSONArray("questions");
		for (int i = 0; i < qs.length(); i++) if (id.equals(qs.getJSONObject(i).getString("id"))) return qs.getJSONObject(i);
		return null;
	}

	private Object messageSend(Req r) throws JSONException {
		String uid = r.arg("uid"), tid = r.arg("tid"), ct = r.arg("ct"), locid = r.arg("locid");
		if (!users.containsKey(uid) || tid.isEmpty()) return err(1, "bad request");
		JSONObject first = null;
		if ("pic".equals(ct)) {
			if (r.files.isEmpty()) return err(1, "no picture");
			for (Map.Entry<String, byte[]> e : r.files.entrySet()) {
				String name = storeMedia(e.getValue(), r.fileNames.get(e.getKey()));
				JSONObject m = addMessage(uid, tid, host + "/media/" + name, "pic", locid);
				if (first == null) first = m;
			}
		} else if ("subject".equals(ct)) {
			JSONObject q = question(r.arg("c"));
			if (q == null) return err(1, "no such question");
			String source = r.arg("source").isEmpty() ? "self" : r.arg("source");
			JSONObject content = new JSONObject().put("question", q.getString("question")).put("answer", q.getJSONArray("answer")).put("source", source);
			first = addMessage(uid, tid, content.toString(), "subject", locid).put("qid", q.getString("id"));
		} else {
			if (r.arg("c").isEmpty()) return err(1, "empty message");
			first = addMessage(uid, tid, r.arg("c"), ct.isEmpty() ? "text" : ct, locid);
		}
		return ok().put("id", first.getString("id")).put("content", first.getString("content")).put("send_at", String.valueOf(first.getLong("send_at")));
	}

	private Object stubSend(Req r) throws JSONException {
		String from = r.arg("from"), to = r.arg("to");
		if (from.isEmpty() || to.isEmpty() || r.arg("content").isEmpty()) return err(1, "bad request");
		String type = r.arg("content_type").isEmpty() ? "text" : r.arg("content_type");
		return ok().put("id", addMessage(from, to, r.arg("content"), type, "").getString("id"));
	}

	private Object messageNew(Req r) throws JSONException {
		String uid = r.arg("uid"), tid = r.arg("tid");
		long t;
		try {
			t = Long.parseLong(r.arg("t"));
		} catch (NumberFormatException e) {
			t = 0;
		}
		boolean older = "1".equals(r.arg("b"));
		List<JSONObject> talk = new ArrayList<>();
		for (JSONObject m : messages) {
			boolean mine = m.getString("owner").equals(uid) && m.getString("target").equals(tid);
			boolean theirs = m.getString("owner").equals(tid) && m.getString("target").equals(uid);
			if (mine || theirs) talk.add(m);
		}
		JSONObject last = talk.isEmpty() ? null : talk.get(talk.size() - 1);
		List<JSONObject> side = new ArrayList<>();
		for (JSONObject m : talk) {
			long at = m.getLong("send_at");
			if (older ? t > 0 && at < t : at > t) side.add(m);
		}
		// the newest ones of that side, oldest first
		side = side.subList(Math.max(0, side.size() - MSG_PAGE), side.size());
		JSONArray items = new JSONArray();
		for (JSONObject m : side) {
			boolean own = m.getString("owner").equals(uid);
			if (!own && m.getLong("read_at") == 0) m.put("read_at", now());
			items.put(new JSONObject().put("id", m.getString("id")).put("owner", m.getString("owner"))
					.put("target", m.getString("target")).put("content", m.getString("content"))
					.put("content_type", m.getString("content_type")).put("is_last", m == last)
					.put("read_at", String.valueOf(m.getLong("read_at"))).put("send_at", String.valueOf(m.getLong("send_at")))
					.put("belong", uid).put("locid", own ? m.getString("locid") : ""));
		}
		return new JSONObject().put("items", items);
	}

	// ---------------------------------------------------------------- uploads and pages

	private String storeMedia(byte[] b, String original) {
		String ext = original != null && original.lastIndexOf('.') > 0 ? original.substring(original.lastIndexOf('.')).toLowerCase() : "";
		if (!ext.matches("\\.[a-z0-9]{1,5}")) ext = imageType(b).equals("image/png") ? ".png" : imageType(b).equals("image/gif") ? ".gif" : ".jpg";
		String name = nextId("f") + ext;
		media.put(name, b);
		return name;
	}

	private Object uploadWeb(Req r) throws JSONException {
		if (r.files.isEmpty()) return err(1, "no file");
		StringBuilder names = new StringBuilder();
		for (Map.Entry<String, byte[]> e : r.files.entrySet()) {
			if (names.length() > 0) names.append(',');
			names.append(storeMedia(e.getValue(), r.fileNames.get(e.getKey())));
		}
		return ok().put("name", names.toString());
	}

	/** A plain HTML page for the web links in the data, and a provider's message history. */
	private String htmlPage(Req r) throws JSONException {
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
		if (r.path.startsWith("/page/")) {
			b.append("<h3>").append(r.path.substring(6)).append("</h3>");
		} else {
			JSONObject p = providers.get(r.arg("pid"));
			b.append("<h3>").append(p == null ? "" : p.getString("nickname")).append(" 历史消息</h3><ul>");
			for (JSONObject m : messages) {
				if (m.getString("owner").equals(r.arg("pid")) && "text".equals(m.getString("content_type"))) {
					b.append("<li>").append(m.getString("content").replace("<", "&lt;")).append("</li>");
				}
			}
			b.append("</ul>");
		}
		return b.append("</body></html>").toString();
	}

	private Object home(Req r) throws JSONException {
		JSONArray ads = data.getJSONArray("ads");
		JSONArray out = new JSONArray();
		for (int i = 0; i < ads.length(); i++) out.put(new JSONObject(ads.getJSONObject(i).toString()));
		return out;
	}

	// ---------------------------------------------------------------- true words

	private static int minutes(String hhmm) {
		String[] s = hhmm.split(":");
		return Integer.parseInt(s[0].trim()) * 60 + Integer.parseInt(s[1].trim());
	}

	private Object twStart(Req r) throws JSONException {
		JSONObject tw = data.getJSONObject("truthwords");
		if (!tw.optBoolean("open", true)) return err(620, "not available");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now());
		int nowMin = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		int start = minutes(tw.getString("start_time")), end = minutes(tw.getString("end_time"));
		int countdown = 0;
		if (nowMin < start || nowMin > end) {
			int wait = nowMin < start ? start - nowMin : 24 * 60 - nowMin + start;
			countdown = Math.max(1, wait * 60 - c.get(Calendar.SECOND));
		}
		JSONObject u = users.get(r.arg("uid"));
		return new JSONObject().put("start_time", tw.getString("start_time")).put("end_time", tw.getString("end_time"))
				.put("countdown", countdown).put("notice", u == null ? 0 : u.optInt("notice"));
	}

	private Object twNotice(Req r) throws JSONException {
		JSONObject u = users.get(r.arg("uid"));
		if (u == null) return err(1, "no such user");
		u.put("notice", "1".equals(r.arg("notice")) ? 1 : 0);
		return ok();
	}

	private Object twReady() throws JSONException {
		JSONObject tw = data.getJSONObject("truthwords");
		return new JSONObject().put("pic_url", tw.getString("pic_url")).put("recommend", tw.getJSONArray("jokes"));
	}

	private Object twMatch(Req r) throws JSONException {
		String uid = r.arg("uid");
		if (!users.containsKey(uid)) return err(1, "no such user");
		JSONObject done = matched.remove(uid);
		if (done != null) return done;
		waiting.values().removeIf(since -> now() - since > 120000);
		for (String other : waiting.keySet()) {
			if (other.equals(uid)) continue;
			waiting.remove(other);
			waiting.remove(uid);
			JSONArray qs = data.getJSONArray("questions");
			String qid = qs.getJSONObject(random.nextInt(qs.length())).getString("id");
			matched.put(other, new JSONObject().put("targetId", uid).put("subjectId", qid));
			return new JSONObject().put("targetId", other).put("subjectId", qid);
		}
		waiting.put(uid, now());
		return err(1, "waiting");
	}

	private Object twFetch(Req r) throws JSONException {
		String uid = r.arg("uid"), tid = r.arg("tid");
		Set<String> asked = new HashSet<>();
		for (JSONObject m : messages) {
			boolean between = m.getString("owner").equals(uid) && m.getString("target").equals(tid)
					|| m.getString("owner").equals(tid) && m.getString("target").equals(uid);
			if (between && m.has("qid")) asked.add(m.getString("qid"));
		}
		JSONArray out = new JSONArray();
		JSONArray qs = data.getJSONArray("questions");
		for (int i = 0; i < qs.length(); i++) {
			JSONObject q = qs.getJSONObject(i);
			if (!asked.contains(q.getString("id"))) out.put(new JSONObject(q.toString()));
		}
		return out;
	}

	// ---------------------------------------------------------------- recommend

	private Object recommend(Req r) throws JSONException {
		Set<String> done = recDone.get(r.arg("uid"));
		JSONArray recs = data.getJSONArray("recommends");
		for (int i = 0; i < recs.length(); i++) {
			JSONObject rec = recs.getJSONObject(i);
			if (done != null && done.contains(rec.getString("id"))) continue;
			return new JSONObject().put("id", rec.getString("id")).put("title", rec.getString("title"))
					.put("content", rec.getString("content")).put("praise_count", rec.optInt("praise_count"))
					.put("bad_count", rec.optInt("bad_count")).put("image", rec.optString("image")).put("type", rec.getString("type"));
		}
		return err(1, "nothing to recommend");
	}

	private Object recommendStats(Req r) throws JSONException {
		String type = r.arg("type");
		JSONArray recs = data.getJSONArray("recommends");
		if ("point".equals(type)) {
			JSONObject u = users.get(r.arg("uid"));
			if (u == null) return err(1, "no such user");
			Set<String> done = recDone.computeIfAbsent(u.getString("id"), k -> new HashSet<>());
			for (int i = 0; i < recs.length(); i++) {
				JSONObject rec = recs.getJSONObject(i);
				if ("point".equals(rec.getString("type")) && rec.getString("content").equals(r.arg("score")) && !done.contains(rec.getString("id"))) {
					done.add(rec.getString("id"));
					credit(u, Integer.parseInt(r.arg("score")), rec.getString("title"));
					return ok();
				}
			}
			return err(1, "no such award");
		}
		for (int i = 0; i < recs.length(); i++) {
			JSONObject rec = recs.getJSONObject(i);
			if (!rec.getString("id").equals(r.arg("rid"))) continue;
			if ("browse".equals(type)) rec.put("browse_count", rec.optInt("browse_count") + 1);
			else if ("praise".equals(type)) rec.put("praise_count", rec.optInt("praise_count") + 1);
			else if ("bad".equals(type)) rec.put("bad_count", rec.optInt("bad_count") + 1);
			else return err(1, "bad type");
			return ok();
		}
		return err(1, "no such recommendation");
	}

	// ---------------------------------------------------------------- cities and communities

	private static JSONObject idName(JSONObject o) throws JSONException {
		return new JSONObject().put("_id", o.getString("_id")).put("name", o.getString("name"));
	}

	private Object cityList(Req r) throws JSONException {
		JSONArray cities = data.getJSONArray("cities");
		List<JSONObject> all = new ArrayList<>();
		JSONArray open = new JSONArray();
		for (int i = 0; i < cities.length(); i++) {
			all.add(cities.getJSONObject(i));
			if (cities.getJSONObject(i).optBoolean("open")) open.put(idName(cities.getJSONObject(i)));
		}
		List<JSONObject> near = new ArrayList<>(all);
		byDistance(near, place(r.arg("lat"), r.arg("lon")));
		JSONArray items = new JSONArray();
		for (JSONObject c : slice(all, page(r))) items.put(idName(c));
		return new JSONObject().put("current_city", near.isEmpty() ? "" : near.get(0).getString("name"))
				.put("open_city", open).put("items", items).put("page_info", new JSONObject().put("count", pageCount(all.size())));
	}

	private Object communityList(Req r) throws JSONException {
		JSONArray cs = data.getJSONArray("communities");
		String city = r.arg("type");
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < cs.length(); i++) {
			JSONObject c = cs.getJSONObject(i);
			if (city.isEmpty() || city.equals(c.optString("city"))) list.add(c);
		}
		byDistance(list, place(r.arg("lat"), r.arg("lon")));
		JSONArray items = new JSONArray();
		for (JSONObject c : slice(list, page(r))) items.put(idName(c));
		return new JSONObject().put("items", items).put("page_info", new JSONObject().put("count", pageCount(list.size())));
	}
}

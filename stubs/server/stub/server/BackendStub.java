// Stand-in for the app's back end and the lock SDK's server, for tests and the start
package stub.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * One HTTP server on 127.0.0.1, reached as the JVM's HTTP proxy. It answers by the absolute URL's
 * path: the back end's API under /opendoor/public/index.php/api, its stored files under
 * /opendoor/public and the lock SDK's server under /miaodou/api, from in-memory state seeded from
 * data.txt (its format is described at its top).
 */
public class BackendStub {
	static final String API = "/opendoor/public/index.php/api", FILES = "/opendoor/public", SDK = "/miaodou/api";
	/** The last day of a key that does not end. */
	static final String FAR = "20991231";
	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	public static class User {
		public int id;
		public String mobile, password, name, avatar = "";
	}

	/** A key shared by giver with mobile: type "2" family, "3" tenant; status 1 on, 0 off. */
	public static class Share {
		public int id, status;
		public long addTime;
		public String giver, communityId, name, mobile, type, start, end;
	}

	record Community(String id, String province, String city, String name, String address) {}

	record Door(String id, String communityId, String ssid, String mac, String pid, String serverId, String password) {}

	record Log(int id, String mobile, String doorId, long ctime) {}

	record News(int id, long ctime, String title, String description, String content) {}

	record Upload(String fileName, byte[] bytes) {}

	/** Ends a request with this HTTP code and JSON body. */
	static class Fail extends RuntimeException {
		final int code;
		final Object body;

		Fail(int code, Object body) {
			super(String.valueOf(body));
			this.code = code;
			this.body = body;
		}
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Community> communities = new LinkedHashMap<>();
	/** mobile|communityId -> owner or tenant */
	final Map<String, String> members = new HashMap<>();
	final List<Door> doors = new ArrayList<>();
	final TreeMap<Integer, Share> shares = new TreeMap<>();
	final List<Log> logs = new ArrayList<>();
	final List<News> news = new ArrayList<>();
	final List<String[]> surprises = new ArrayList<>();
	/** token -> mobile: signed-in users, and mobiles checked by a code (for /register) */
	final Map<String, String> tokens = new HashMap<>(), codeTokens = new HashMap<>();
	final Map<String, String> codes = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	final List<JsonObject> firstUses = new ArrayList<>(), openRecords = new ArrayList<>();
	final SecureRandom random = new SecureRandom();
	HttpServer server;

	/** Starts on 127.0.0.1:port (0 = a free port) with fresh state from data.txt. */
	public static BackendStub start(int port) throws IOException {
		BackendStub s = new BackendStub();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("stub.data", "stubs/server/data.txt")), UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				s.load(line.split("\\|", -1));
			}
		}
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("BackendStub on 127.0.0.1:" + start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Makes this JVM's HTTP clients reach every host through this server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
	}

	public void stop() {
		server.stop(0);
	}

	/** The verification code last sent to mobile (null when none). */
	public synchronized String lastCode(String mobile) {
		return codes.get(mobile);
	}

	public synchronized User user(String mobile) {
		return users.get(mobile);
	}

	public synchronized Share share(int id) {
		return shares.get(id);
	}

	/** How many open logs mobile has (POST /door/openLogs adds one). */
	public synchronized long logCount(String mobile) {
		return logs.stream().filter(l -> l.mobile().equals(mobile)).count();
	}

	/** The FirstUse records the SDK has reported. */
	public synchronized List<JsonObject> firstUses() {
		return new ArrayList<>(firstUses);
	}

	/** The OpenDoorInfo records the SDK has uploaded. */
	public synchronized List<JsonObject> openRecords() {
		return new ArrayList<>(openRecords);
	}

	void load(String[] f) {
		switch (f[0]) {
		case "user" -> {
			User u = new User();
			u.id = Integer.parseInt(f[1]);
			u.mobile = f[2];
			u.password = f[3];
			u.name = f[4];
			users.put(u.mobile, u);
		}
		case "community" -> communities.put(f[1], new Community(f[1], f[2], f[3], f[4], f[5]));
		case "member" -> members.put(f[2] + "|" + f[1], f[3]);
		case "door" -> doors.add(new Door(f[1], f[2], f[3], f[4], f[5], f[6], f[7]));
		case "share" -> {
			Share s = new Share();
			s.id = Integer.parseInt(f[1]);
			s.giver = f[2];
			s.communityId = f[3];
			s.name = f[4];
			s.mobile = f[5];
			s.type = f[6];
			s.status = Integer.parseInt(f[7]);
			s.start = f[8];
			s.end = f[9];
			s.addTime = Long.parseLong(f[10]);
			shares.put(s.id, s);
		}
		case "log" -> logs.add(new Log(Integer.parseInt(f[1]), f[2], f[3], Long.parseLong(f[4])));
		case "news" -> news.add(new News(Integer.parseInt(f[1]), Long.parseLong(f[2]), f[3], f[4], f[5]));
		case "surprise" -> surprises.add(f);
		default -> throw new IllegalArgumentException("data.txt: unknown line " + f[0]);
		}
	}

	synchronized void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String path = uri.getPath(), method = ex.getRequestMethod();
		int code = 200;
		Object reply;
		try {
			Map<String, String> f = new HashMap<>();
			Map<String, Upload> up = new HashMap<>();
			form(uri.getRawQuery(), f);
			byte[] in = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				multipart(in, type, f, up);
			} else {
				form(new String(in, ISO_8859_1), f);
			}
			if (path.startsWith(API + "/")) {
				reply = api(method, path.substring(API.length()), f, up, ex);
			} else if (path.startsWith(SDK + "/")) {
				reply = sdk(method + " " + path.substring(SDK.length()), f);
			} else if (method.equals("GET") && files.containsKey(path.replaceFirst("^" + FILES, ""))) {
				reply = files.get(path.replaceFirst("^" + FILES, ""));
			} else {
				throw fail(404, "Not found");
			}
		} catch (Fail e) {
			code = e.code;
			reply = e.body;
		} catch (RuntimeException e) {
			code = 400;
			reply = obj("status_code", "-1", "message", "Bad request: " + e);
		}
		byte[] out = reply instanceof byte[] b ? b : GSON.toJson(reply).getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", reply instanceof byte[]
				? (path.endsWith(".png") ? "image/png" : "image/jpeg") : "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
		System.out.println("[BackendStub] " + method + " " + uri + " -> " + code);
	}

	Object api(String method, String p, Map<String, String> f, Map<String, Upload> up, HttpExchange ex) {
		String route = method + " " + p.replaceFirst("/\\d+$", "/#"), id = p.substring(p.lastIndexOf('/') + 1);
		switch (route) {
		case "POST /login": {
			User u = users.get(need(f, "mobile"));
			check(u != null && u.password.equals(need(f, "password")), "手机号或密码错误");
			String t = token();
			tokens.put(t, u.mobile);
			return ok("登录成功", "token", t);
		}
		case "GET /randKey": {
			String mobile = need(f, "mobile");
			check(mobile.matches("1\\d{10}"), "error");
			String c = String.format("%06d", random.nextInt(1000000));
			codes.put(mobile, c);
			System.out.println("[BackendStub] SMS to " + mobile + ": 验证码 " + c);
			return ok("验证码已发送");
		}
		case "POST /randKey": {
			String mobile = need(f, "mobile");
			check(need(f, "key").equals(codes.get(mobile)), "error");
			String t = token();
			codeTokens.put(t, mobile);
			return ok("验证成功", "token", t);
		}
		case "POST /register": {
			String mobile = codeTokens.get(bearer(ex)), name = need(f, "name"), pw = need(f, "password");
			if (mobile == null) {
				throw fail(401, "请先获取并验证验证码");
			}
			check(!users.containsKey(mobile), "该手机号已注册");
			check(!name.isEmpty() && pw.length() >= 6, "昵称不能为空，密码至少为6位");
			User u = new User();
			u.id = users.values().stream().mapToInt(x -> x.id).max().orElse(0) + 1;
			u.mobile = mobile;
			u.name = name;
			u.password = pw;
			users.put(mobile, u);
			return ok("注册成功");
		}
		case "POST /password": {
			User u = users.get(need(f, "mobile"));
			String pw = need(f, "password");
			check(u != null, "该手机号未注册");
			check(need(f, "key").equals(codes.get(u.mobile)), "验证码错误");
			check(pw.length() >= 6, "密码至少为6位");
			u.password = pw;
			return ok("密码已重置");
		}
		default:
		}
		User u = tokens.containsKey(bearer(ex)) ? users.get(tokens.get(bearer(ex))) : null;
		if (u == null) {
			throw fail(401, "请先登录");
		}
		switch (route) {
		case "GET /users/me":
			return ok("获取成功", "data", obj("name", u.name, "mobile", u.mobile, "avatar", u.avatar));
		case "PUT /users/me": {
			String name = need(f, "name"), pw = need(f, "password");
			check(u.password.equals(need(f, "old_password")), "原密码错误");
			check(!name.isEmpty() && pw.length() >= 6, "昵称不能为空，密码至少为6位");
			u.name = name;
			u.password = pw;
			return ok("修改成功");
		}
		case "POST /users/avatar": {
			Upload file = up.get("file");
			if (file == null) {
				throw fail(400, "缺少文件 file");
			}
			String ext = file.fileName().contains(".") ? file.fileName().substring(file.fileName().lastIndexOf('.')) : ".jpg";
			u.avatar = "/uploads/avatar/" + u.id + "_" + (files.size() + 1) + ext.toLowerCase();
			files.put(u.avatar, file.bytes());
			return ok("上传成功", "data", u.avatar);
		}
		case "GET /door/community": {
			String province = need(f, "province").replaceFirst("省$", ""), city = need(f, "city").replaceFirst("市$", "");
			String name = f.getOrDefault("name", "");
			return ok("获取成功", "data", obj("all", communities.values().stream()
					.filter(c -> c.province.replaceFirst("省$", "").equals(province)
							&& c.city.replaceFirst("市$", "").equals(city) && c.name.contains(name))
					.map(c -> community(c, u)).toList(), "user", mine(u)));
		}
		case "GET /door/community/me":
			return ok("获取成功", "data", mine(u));
		case "POST /door/keys/#": {
			Community c = communities.get(id);
			if (c == null) {
				throw fail(404, "没有这个小区");
			}
			String last = access(u, c.id);
			if (last == null) {
				return ok("您在该小区没有钥匙", "identity", "0", "phoneNum", u.mobile, "data", null);
			}
			if (last.isEmpty()) {
				return ok("您在该小区的钥匙已被禁用", "identity", "2", "phoneNum", u.mobile, "data", null);
			}
			List<Object> keys = doors.stream().filter(d -> d.communityId.equals(c.id))
					.map(d -> (Object) obj("keyId", keyId(d, u, last), "keyName", d.ssid, "community", c.name)).toList();
			return ok(keys.isEmpty() ? "该小区还没有门锁" : "获取成功", "identity", "1", "phoneNum", u.mobile,
					"data", keys.isEmpty() ? null : keys);
		}
		case "POST /door/keys":
			return ok("获取成功", "data", communities.values().stream()
					.filter(c -> access(u, c.id) != null && !access(u, c.id).isEmpty() && door(c.id) != null)
					.map(c -> obj("communityName", c.name, "keys",
							doors.stream().filter(d -> d.communityId.equals(c.id)).map(Door::ssid).toList()))
					.toList());
		case "POST /door/visitor": {
			String name = need(f, "name"), owner = need(f, "mobile"), cid = need(f, "community_id");
			check(members.containsKey(owner + "|" + cid), "该小区没有这位业主");
			System.out.println("[BackendStub] visitor " + name + " (" + u.mobile + ") asks " + owner + " to open community " + cid);
			return ok("已通知业主，请等待业主开门");
		}
		case "GET /door/openLogs": {
			int last = Integer.parseInt(need(f, "last_id"));
			return ok("获取成功", "data", logs.stream().filter(l -> l.mobile.equals(u.mobile) && (last == 0 || l.id < last))
					.sorted(Comparator.comparingInt(Log::id).reversed()).limit(25).map(l -> {
						Door d = doors.stream().filter(x -> x.id.equals(l.doorId)).findFirst().get();
						return obj("id", "" + l.id, "communityId", d.communityId, "communityName",
								communities.get(d.communityId).name, "keyid", keyNo(d, u), "keyname", d.ssid, "ctime", "" + l.ctime);
					}).toList());
		}
		case "POST /door/openLogs": {
			String cid = need(f, "community_id"), last = access(u, cid);
			check(last != null && !last.isEmpty() && door(cid) != null, "您在该小区没有可用的钥匙");
			logs.add(new Log(logs.stream().mapToInt(Log::id).max().orElse(0) + 1, u.mobile, door(cid).id, now()));
			return ok("开门记录已添加");
		}
		case "GET /door/authKeys":
			check(!mine(u).isEmpty(), "您没有可以分享的钥匙");
			return ok("获取成功", "data", shares.values().stream().filter(s -> s.giver.equals(u.mobile)).map(s -> obj("id", "" + s.id,
					"name", s.name, "phoneNum", s.mobile, "community_id", s.communityId, "community_name",
					communities.get(s.communityId).name, "status", s.status, "type", s.type, "start_date", s.start,
					"end_date", s.end, "addTime", "" + s.addTime, "headrImage",
					users.containsKey(s.mobile) ? users.get(s.mobile).avatar : "")).toList());
		case "POST /door/authKeys": {
			Share s = share(f, u, null);
			shares.put(s.id, s);
			return ok("分享成功");
		}
		case "PUT /door/authKeys/#": {
			Share old = shares.get(Integer.parseInt(id));
			if (old == null || !old.giver.equals(u.mobile)) {
				throw fail(404, "没有这条分享");
			}
			if (f.containsKey("status")) {
				old.status = Integer.parseInt(f.get("status")) == 0 ? 0 : 1;
				return ok(old.status == 1 ? "钥匙已启用" : "钥匙已禁用");
			}
			shares.put(old.id, share(f, u, old));
			return ok("修改成功");
		}
		case "GET /news": {
			int last = Integer.parseInt(need(f, "last_id"));
			return ok("获取成功", "data", news.stream().filter(n -> last == 0 || n.id < last)
					.sorted(Comparator.comparingInt(News::id).reversed()).limit(20)
					.map(n -> obj("id", "" + n.id, "title", n.title, "description", n.description, "ctime", "" + n.ctime)).toList());
		}
		case "GET /news/info/#": {
			News n = news.stream().filter(x -> id.equals("" + x.id)).findFirst().orElseThrow(() -> fail(404, "没有这条通知"));
			return ok("获取成功", "data", obj("title", n.title, "content", n.content, "ctime", "" + n.ctime));
		}
		default:
			throw fail(404, "Not found: " + route);
		}
	}

	/** The lock SDK's server: first-use reports, open records and surprises. */
	Object sdk(String route, Map<String, String> f) {
		switch (route) {
		case "POST /firstUse": {
			JsonElement e = JsonParser.parseString(need(f, "data"));
			if (!e.isJsonObject()) {
				throw new Fail(400, obj("status", "-1"));
			}
			firstUses.add(e.getAsJsonObject());
			return obj("status", "1");
		}
		case "POST /records": {
			JsonElement e = JsonParser.parseString(need(f, "data"));
			if (!e.isJsonArray()) {
				throw new Fail(400, obj("status", "-1"));
			}
			e.getAsJsonArray().forEach(r -> openRecords.add(r.getAsJsonObject()));
			return obj("status", "1");
		}
		case "GET /surprise": {
			String c = need(f, "community");
			return obj("status", "1", "data", surprises.stream()
					.filter(s -> s[2].equals(c) || communities.get(s[2]).name.equals(c))
					.map(s -> obj("id", s[1], "title", s[3], "content", s[4])).toList());
		}
		default:
			throw new Fail(404, obj("status", "-1"));
		}
	}

	/** A new share, or old with the fields of f; refused ("-1") when a field does not fit. */
	Share share(Map<String, String> f, User u, Share old) {
		Share s = new Share();
		s.id = old != null ? old.id : shares.isEmpty() ? 1 : shares.lastKey() + 1;
		s.status = old != null ? old.status : 1;
		s.addTime = old != null ? old.addTime : now();
		s.giver = u.mobile;
		s.name = need(f, "name");
		s.mobile = need(f, "mobile");
		s.communityId = need(f, "community_id");
		s.type = need(f, "type");
		s.start = f.getOrDefault("start_date", "");
		s.end = f.getOrDefault("end_date", "");
		String from = s.start.replaceAll("\\D", ""), to = s.end.replaceAll("\\D", "");
		check(!s.name.isEmpty(), "请输入姓名");
		check(s.mobile.matches("1\\d{10}"), "手机号格式不正确");
		check(!s.mobile.equals(u.mobile), "不能把钥匙分享给自己");
		check(members.containsKey(u.mobile + "|" + s.communityId), "您在该小区没有可以分享的钥匙");
		check(s.type.equals("2") || s.type.equals("3"), "请选择家人或租户");
		check(s.type.equals("2") || from.length() == 8 && to.length() == 8 && to.compareTo(from) >= 0, "请选择正确的租期");
		check(shares.values().stream().noneMatch(o -> o.id != s.id && o.giver.equals(u.mobile)
				&& o.mobile.equals(s.mobile) && o.communityId.equals(s.communityId)), "已经向这个手机号分享过该小区的钥匙");
		return s;
	}

	/** The last day (yyyymmdd) of u's key to community cid; "" when u holds only disabled shares there; null when none. */
	String access(User u, String cid) {
		if (members.containsKey(u.mobile + "|" + cid)) {
			return FAR;
		}
		String r = null;
		for (Share s : shares.values()) {
			if (s.mobile.equals(u.mobile) && s.communityId.equals(cid)) {
				String e = s.status == 0 ? "" : s.type.equals("3") ? s.end.replaceAll("\\D", "") : FAR;
				r = r == null || e.compareTo(r) > 0 ? e : r;
			}
		}
		return r;
	}

	/** The communities where u is owner or tenant. */
	List<Object> mine(User u) {
		return communities.values().stream().filter(c -> members.containsKey(u.mobile + "|" + c.id)).map(c -> community(c, u)).toList();
	}

	/** type: u's part there, "1" owner, "2" tenant, "0" none. */
	Object community(Community c, User u) {
		String role = members.get(u.mobile + "|" + c.id);
		return obj("id", c.id, "name", c.name, "address", c.address, "type", role == null ? "0" : role.equals("owner") ? "1" : "2");
	}

	Door door(String communityId) {
		return doors.stream().filter(d -> d.communityId.equals(communityId)).findFirst().orElse(null);
	}

	static String keyNo(Door d, User u) {
		return d.id + String.format("%04d", u.id);
	}

	/** The SDK's key string (shared/lock-protocol.md). */
	static String keyId(Door d, User u, String last) {
		String id = keyNo(d, u);
		return String.join("&#", id, last, d.ssid, aes(id, d.serverId), aes(id, d.password), d.mac, d.pid);
	}

	/** AES/ECB/PKCS5Padding with the MD5 of "md" + id as key, as lower-case hex. */
	static String aes(String id, String text) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(("md" + id).getBytes(UTF_8)), "AES"));
			return HexFormat.of().formatHex(c.doFinal(text.getBytes(UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static String bearer(HttpExchange ex) {
		String a = ex.getRequestHeaders().getFirst("Authorization");
		return a == null ? "" : a.replaceFirst("(?i)^bearer", "").replaceAll("[{}\\s]", "");
	}

	String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String need(Map<String, String> f, String name) {
		if (!f.containsKey(name)) {
			throw fail(400, "缺少参数 " + name);
		}
		return f.get(name);
	}

	/** Refuses the request (HTTP 200, status_code "-1") unless ok. */
	static void check(boolean ok, String message) {
		if (!ok) {
			throw new Fail(200, obj("status_code", "-1", "message", message));
		}
	}

	static Fail fail(int code, String message) {
		return new Fail(code, obj("status_code", "-1", "message", message));
	}

	static Map<String, Object> ok(String message, Object... more) {
		Map<String, Object> m = obj("status_code", "1", "message", message);
		m.putAll(obj(more));
		return m;
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static void form(String s, Map<String, String> f) {
		if (s != null && !s.isEmpty()) {
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				f.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
		}
	}

	static void multipart(byte[] in, String type, Map<String, String> f, Map<String, Upload> up) {
		String body = new String(in, ISO_8859_1), boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
		for (String part : body.split(Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			String name = h < 0 ? null : header(part.substring(0, h), "name"), file = h < 0 ? null : header(part.substring(0, h), "filename");
			if (name != null) {
				byte[] value = part.substring(h + 4, Math.max(h + 4, part.length() - 2)).getBytes(ISO_8859_1);
				if (file != null) {
					up.put(name, new Upload(file, value));
				} else {
					f.put(name, new String(value, UTF_8));
				}
			}
		}
	}

	static String header(String head, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}
}

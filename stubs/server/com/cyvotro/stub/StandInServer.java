/*
 * Serves each request through handle: paths under an image folder are answered from the uploads
 * map or the images folder, and every other path has its query and body parsed by params and is
 * passed, with the endpoint name, to answer. Image lookups and answer both run while holding the
 * server's lock, because answer sets the shared field me from session_key for the session
 * endpoints, and the row writers applied, joule, myState and mine read it afterwards. Replies are
 * XML built by list, res and elements, with list cutting 20 rows per page. A null reply becomes a
 * 404, an html reply with a Location header a 302, and an exception thrown while answering a 500
 * holding its text. start makes one instance per JVM and loads the seed through reset, which tests
 * call again to drop changes.
 */
package com.cyvotro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The stand-in for the app's backend hosts, on this machine: https on port 443 (key store
 * target/stub.p12, or the system property stub.keystore) and http on port 80, both answering for
 * every host the app names (stubs/hosts, pointed here by /etc/hosts). The path picks the endpoint
 * whatever the host: its last segment without ".php", or an image under one of IMAGE_DIRS. Users,
 * missions, photos (market uploads and the applications to missions are one table), likes,
 * follows, both notification lists, point movements and real-name sessions are kept in memory,
 * seeded from stubs/seed.txt (the system property stub.seed names another file); every answer is
 * computed from them and the request, and writes change them. Images are the files in the
 * "images" folder beside the seed file, plus the uploads, kept in memory. Tests call start() and
 * reset(); main() runs it alone.
 */
public class StandInServer implements HttpHandler {
	static final int PAGE = 20;
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
	static final String[] IMAGE_DIRS = {"/mobile/icons/", "/mobile/sale_images/", "/mobile/apply_images/", "/mobile/ex_images/", "/dashboard/media/icons/"};
	static final String PHOTO_BASE = "https://photos.example/mobile/sale_images/";
	static final Map<String, Integer> FIELDS = Map.of("user", 12, "mission", 14, "photo", 12, "like", 4, "follow", 3, "noti", 9, "noti2", 9, "point", 7);
	static final Set<String> SESSION_ENDPOINTS = Set.of("get_joules_by_location", "get_mission_detail", "get_market_photos", "get_photo_info",
			"get_user_info", "get_user_photos", "follow_user", "get_follow_list", "get_my_notification", "get_notification", "update_notification",
			"get_profile", "change_user_icon", "get_point_history", "change_noti_flag", "change_noti_flag2", "apply_market_new", "select_photo",
			"update_like", "report_photo", "transfer_request", "get_my_joules", "get_anywhere", "get_all_location", "change_password", "buy_point");
	static StandInServer running;
	static boolean verbose;

	static class User { int no, points, notiFlag, notiFlag2; String email, key, password, name, icon, introKey, realName; }
	static class Mission { int no, owner, point, state; String category, title, desc, isAlbum, exImage, address; double lat, lng; long time; }
	static class Photo {
		int no, owner, pic, price, sold;
		String tags, image, thumb, mini, meta;
		double lat, lng;
		long time, soldTime;
		boolean selected;
		Map<Integer, Long> likes = new LinkedHashMap<>();
		Set<Integer> reports = new HashSet<>();
	}
	static class Noti { int no, to, from, type, pic, image; String msg; long time; boolean read; }
	static class Point { int user, amount; boolean plus; String shop, desc; long time; }

	Map<Integer, User> users;
	Map<Integer, Mission> missions;
	Map<Integer, Photo> photos;
	List<int[]> follows;
	List<Noti> notis, notis2;
	List<Point> points;
	/** Real-name sessions by cookie: name, birth, req_num (null until the check passed). */
	Map<String, String[]> realNames;
	Map<String, byte[]> uploads;
	File images;
	int reqNo;
	User me;

	/** Starts the server once in this JVM and returns it. */
	public static synchronized StandInServer start() {
		if (running == null) {
			try {
				StandInServer s = new StandInServer();
				s.reset();
				char[] pass = "changeit".toCharArray();
				KeyStore ks = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
					ks.load(in, pass);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, pass);
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(kmf.getKeyManagers(), null, null);
				HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl));
				HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
				for (HttpServer h : new HttpServer[] {https, http}) {
					h.createContext("/", s);
					h.setExecutor(Executors.newCachedThreadPool());
					h.start();
				}
				running = s;
			} catch (Exception e) {
				throw new IllegalStateException("stand-in server does not start: " + e, e);
			}
		}
		return running;
	}

	public static void main(String[] args) {
		verbose = true;
		start();
		System.out.println("stand-in server on https :443 and http :80, seed " + System.getProperty("stub.seed", "stubs/seed.txt"));
	}

	/** Drops every change and uploads, and loads the seed file again. */
	public synchronized void reset() {
		users = new LinkedHashMap<>();
		missions = new LinkedHashMap<>();
		photos = new LinkedHashMap<>();
		follows = new ArrayList<>();
		notis = new ArrayList<>();
		notis2 = new ArrayList<>();
		points = new ArrayList<>();
		realNames = new HashMap<>();
		uploads = new HashMap<>();
		reqNo = 0;
		File seed = new File(System.getProperty("stub.seed", "stubs/seed.txt")).getAbsoluteFile();
		images = new File(seed.getParentFile(), "images");
		try {
			for (String line : Files.readAllLines(seed.toPath(), UTF_8)) {
				if (!line.isBlank() && !line.startsWith("#")) {
					load(line);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	void load(String line) {
		String kind = line.substring(0, line.indexOf('|'));
		String[] f = line.split("\\|", FIELDS.get(kind));
		switch (kind) {
		case "user":
			User u = new User();
			u.no = num(f[1], 0);
			u.email = f[2];
			u.key = f[3];
			u.password = f[4];
			u.name = f[5];
			u.icon = f[6];
			u.points = num(f[7], 0);
			u.introKey = f[8];
			u.realName = f[9];
			u.notiFlag = num(f[10], 0);
			u.notiFlag2 = num(f[11], 0);
			users.put(u.no, u);
			break;
		case "mission":
			Mission m = new Mission();
			m.no = num(f[1], 0);
			m.owner = num(f[2], 0);
			m.category = f[3];
			m.title = f[4];
			m.desc = f[5];
			m.point = num(f[6], 0);
			m.isAlbum = f[7];
			m.lat = dbl(f[8]);
			m.lng = dbl(f[9]);
			m.time = time(f[10]);
			m.state = num(f[11], 0);
			m.exImage = f[12];
			m.address = f[13];
			missions.put(m.no, m);
			break;
		case "photo":
			Photo p = photo(num(f[1], 0), num(f[2], 0), num(f[3], 0), f[4], num(f[5], 0), f[11], time(f[6]));
			p.sold = num(f[7], 0);
			p.soldTime = f[8].isEmpty() ? 0 : time(f[8]);
			p.image = p.thumb = p.mini = f[9];
			p.selected = f[10].equals("1");
			break;
		case "like":
			photos.get(num(f[2], 0)).likes.put(num(f[1], 0), time(f[3]));
			break;
		case "follow":
			follows.add(new int[] {num(f[1], 0), num(f[2], 0)});
			break;
		case "noti":
			noti(notis, num(f[1], 0), num(f[2], 0), num(f[3], 0), num(f[4], 0), num(f[5], 0), num(f[6], 0), f[8], time(f[7]));
			break;
		case "noti2":
			noti(notis2, num(f[1], 0), num(f[2], 0), num(f[3], 0), num(f[4], 0), num(f[5], 0), 0, f[6], time(f[7])).read = f[8].equals("1");
			break;
		case "point":
			point(num(f[1], 0), num(f[2], 0), f[3].equals("plus"), f[4], f[5], time(f[6]));
			break;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "text/xml; charset=UTF-8";
		byte[] body;
		try {
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (verbose) {
				System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
			}
			if (Arrays.stream(IMAGE_DIRS).anyMatch(path::startsWith)) {
				synchronized (this) {
					body = image(name);
				}
				type = name.endsWith(".png") ? "image/png" : "image/jpeg";
				if (body == null) {
					code = 404;
					type = "text/plain";
					body = ("no image " + name).getBytes(UTF_8);
				}
			} else {
				Map<String, String> p = new HashMap<>();
				Map<String, byte[]> files = new HashMap<>();
				params(ex, p, files);
				String reply;
				synchronized (this) {
					reply = answer(name.replaceFirst("\\.php$", ""), p, files, ex);
				}
				if (reply == null) {
					code = 404;
					type = "text/plain";
					reply = "no endpoint " + path;
				} else if (reply.startsWith("<html")) {
					type = "text/html; charset=UTF-8";
					code = ex.getResponseHeaders().containsKey("Location") ? 302 : 200;
				}
				body = reply.getBytes(UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			type = "text/plain";
			body = String.valueOf(e).getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	byte[] image(String name) throws IOException {
		if (uploads.containsKey(name)) {
			return uploads.get(name);
		}
		File f = new File(images, name);
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	/** Query parameters, then the body's: multipart form data (its file parts go to files) or url-encoded. */
	static void params(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
		form(ex.getRequestURI().getRawQuery(), p);
		byte[] in = ex.getRequestBody().readAllBytes();
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		if (ct.startsWith("multipart/") && b.find()) {
			multipart(in, b.group(1).trim(), p, files);
		} else if (ct.startsWith("application/x-www-form-urlencoded")) {
			form(new String(in, UTF_8), p);
		}
	}

	static void form(String q, Map<String, String> p) {
		if (q != null && !q.isEmpty()) {
			for (String kv : q.split("&")) {
				int e = kv.indexOf('=');
				p.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
			}
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/**
	 * Splits a multipart/form-data body. A part's headers end at the first line holding nothing but
	 * control characters, and the app's callers put filename= on a line of its own.
	 */
	static void multipart(byte[] in, String boundary, Map<String, String> p, Map<String, byte[]> files) {
		byte[] delim = ("--" + boundary).getBytes(ISO_8859_1);
		byte[] crlf = {'\r', '\n'};
		Pattern name = Pattern.compile("\\bname=\"([^\"]*)\"");
		int at = find(in, delim, 0);
		while (at >= 0) {
			int pos = at + delim.length;
			int next = find(in, delim, pos);
			if (next < 0 || (pos + 1 < in.length && in[pos] == '-' && in[pos + 1] == '-')) {
				break;
			}
			int end = next >= 2 && in[next - 2] == '\r' && in[next - 1] == '\n' ? next - 2 : next;
			if (pos + 1 < end && in[pos] == '\r' && in[pos + 1] == '\n') {
				pos += 2;
			}
			StringBuilder head = new StringBuilder();
			while (pos < end) {
				int eol = find(in, crlf, pos);
				eol = eol < 0 || eol > end ? end : eol;
				String line = new String(in, pos, eol - pos, ISO_8859_1);
				pos = Math.min(eol + 2, end);
				if (line.replaceAll("[\\x00-\\x1f]", "").isEmpty()) {
					break;
				}
				head.append(line).append(' ');
			}
			Matcher n = name.matcher(head);
			if (n.find()) {
				byte[] value = Arrays.copyOfRange(in, pos, end);
				if (head.indexOf("filename=") >= 0) {
					files.put(n.group(1), value);
				} else {
					p.put(n.group(1), new String(value, UTF_8));
				}
			}
			at = next;
		}
	}

	static int find(byte[] in, byte[] what, int from) {
		outer:
		for (int i = Math.max(0, from); i <= in.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (in[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The reply of one endpoint, or null when the name is none. */
	String answer(String ep, Map<String, String> p, Map<String, byte[]> files, HttpExchange ex) {
		switch (ep) {
		case "auth_main":
			return authMain(p, ex);
		case "auth_success":
		case "auth_fail":
			return "<html><body>" + ep + "</body></html>";
		case "":
			// the points site (www.points.example, opened by "Use points"): a plain page stands in
			return "<html><body>Points site (stand-in)</body></html>";
		case "get_realname_info":
			String[] s = realNames.get(cookie(ex));
			if (s == null || s[2] == null) {
				return res(ep, "01");
			}
			for (User u : users.values()) {
				if (s[0].equals(u.realName)) {
					return res(ep, "02");
				}
			}
			return res(ep, "00", "req_num", s[2], "real_name", s[0], "birth", s[1]);
		}
		if (!SESSION_ENDPOINTS.contains(ep)) {
			return null;
		}
		me = null;
		for (User u : users.values()) {
			if (u.key.equals(p.get("session_key"))) {
				me = u;
			}
		}
		if (me == null) {
			return err("99", "unknown session_key");
		}
		Mission m;
		Photo ph;
		User u;
		switch (ep) {
		case "get_joules_by_location": {
			// req_flag 0: open missions, nearest first when a place is given; 1: missions the user
			// posted or applied to; 2: finished ones (selected or timed out)
			double lat = dbl(p.get("latitude")), lng = dbl(p.get("longitude"));
			int flag = num(p.get("req_flag"), 0);
			List<Mission> rows = new ArrayList<>();
			for (Mission r : missions.values()) {
				if (flag == 0 ? r.state == 0 : flag == 1 ? r.owner == me.no || applied(r.no, me.no) != null : r.state >= 2) {
					rows.add(r);
				}
			}
			Comparator<Mission> newest = Comparator.comparingLong(r -> -r.time);
			rows.sort(flag == 0 && (lat != 0 || lng != 0) ? Comparator.comparingDouble((Mission r) -> km(r, lat, lng)).thenComparing(newest) : newest);
			return list(ep, "joule_list", "joule", rows, p, (b, r) -> mission(b, r, lat, lng), "");
		}
		case "get_mission_detail": {
			// is_translate is taken as it comes: the translation service is not played
			m = missions.get(num(p.get("pic_no"), 0));
			if (m == null) {
				return err("02", "no such mission");
			}
			StringBuilder h = mission(new StringBuilder("<mission>"), m, 0, 0);
			elements(h, "is_mine", m.owner == me.no ? 1 : 0).append("</mission>");
			return list(ep, "applied_list", "applied", applications(m.no), p, this::applied, h.toString());
		}
		case "get_market_photos": {
			// req_flag 0: recently liked, 1: recently sold, 2: recently added; hashtag: the photos with the tag
			String tag = p.get("hashtag");
			int flag = num(p.get("req_flag"), 2);
			List<Photo> rows = new ArrayList<>();
			for (Photo r : photos.values()) {
				if (tag != null ? hasTag(r, tag) : flag == 0 ? !r.likes.isEmpty() : flag != 1 || r.sold > 0) {
					rows.add(r);
				}
			}
			rows.sort(Comparator.comparingLong((Photo r) -> -(tag == null && flag == 0 ? lastLike(r) : tag == null && flag == 1 ? r.soldTime : r.time))
					.thenComparing(r -> -r.no));
			return list(ep, "market_list", "market", rows, p, (b, r) -> elements(b, "image_no", r.no, "image_thumb", r.thumb, "like_count", r.likes.size(), "price", r.price), "");
		}
		case "get_photo_info":
			ph = photos.get(num(p.get("image_no"), 0));
			if (ph == null) {
				return err("02", "no such photo");
			}
			u = users.get(ph.owner);
			return res(ep, "00", "image_no", ph.no, "user_id", u.no, "username", u.name, "user_icon", u.icon, "mini_url", PHOTO_BASE + ph.mini,
					"points", ph.price, "meta_data", ph.meta, "hashtag", ph.tags, "sold_cnt", ph.sold, "upload_time", fmt(ph.time),
					"posted_email", u.email, "server_time", now(), "like_count", ph.likes.size(), "is_liked", ph.likes.containsKey(me.no) ? 1 : 0,
					"latitude", ph.lat, "longitude", ph.lng, "pic_no", ph.pic);
		case "get_user_info": {
			u = users.get(num(p.get("user_no"), 0));
			if (u == null) {
				return err("02", "no such user");
			}
			List<Photo> own = photosOf(u.no);
			int likes = 0;
			boolean liked = false;
			for (Photo r : own) {
				likes += r.likes.size();
				liked |= r.likes.containsKey(me.no);
			}
			return res(ep, "00", "user_no", u.no, "email", u.email, "username", u.name, "user_icon", u.icon, "pics_count", own.size(),
					"followers", count(1, u.no), "following", count(0, u.no), "isfollow", follow(me.no, u.no) != null ? 1 : 0,
					"posted_email", u.email, "server_time", now(), "like_count", likes, "is_liked", liked ? 1 : 0);
		}
		case "get_user_photos":
			u = users.get(num(p.get("user_no"), 0));
			if (u == null) {
				return err("02", "no such user");
			}
			return list(ep, "user_photos", "photos", photosOf(u.no), p, (b, r) -> elements(b, "image_no", r.no, "image_thumb", r.thumb), "");
		case "follow_user": {
			u = users.get(num(p.get("user_no"), 0));
			if (u == null || u == me) {
				return res(ep, u == null ? "02" : "01");
			}
			int[] f = follow(me.no, u.no);
			if (f != null) {
				follows.remove(f);
			} else {
				follows.add(new int[] {me.no, u.no});
				noti(notis, 0, u.no, me.no, 8, 0, 0, "", System.currentTimeMillis());
			}
			return res(ep, "00", "isfollow", f == null ? 1 : 0, "followers", count(1, u.no));
		}
		case "get_follow_list": {
			// flag 1: the user's followers, 2: whom the user follows; the latest follow first
			u = users.get(num(p.get("user_no"), 0));
			if (u == null) {
				return err("02", "no such user");
			}
			boolean followers = "1".equals(p.get("flag"));
			List<User> rows = new ArrayList<>();
			for (int k = follows.size() - 1; k >= 0; k--) {
				int[] f = follows.get(k);
				if (f[followers ? 1 : 0] == u.no) {
					rows.add(users.get(f[followers ? 0 : 1]));
				}
			}
			return list(ep, "follow_list", "user", rows, p, (b, r) -> elements(b, "user_no", r.no, "username", r.name, "user_icon", r.icon, "email", r.email,
					"isfollow", follow(me.no, r.no) != null ? 1 : 0), "");
		}
		case "get_my_notification":
			return list(ep, "notification_list", "notification", mine(notis), p, (b, n) -> {
				User from = users.get(n.from);
				elements(b, "noti_no", n.no, "pic_no", n.pic, "image_no", n.image, "type", n.type, "from_userid", n.from, "to_userid", n.to,
						"noti_msg", n.msg, "username", from.name, "user_icon", from.icon, "reg_time", fmt(n.time), "server_time", now());
			}, "");
		case "get_notification":
			return list(ep, "notification_list", "notification", mine(notis2), p, (b, n) -> elements(b, "no", n.no, "joule_location_id", n.pic,
					"joule_id", n.pic, "time", fmt(n.time), "type", n.type, "from_userid", n.from, "to_userid", n.to, "contents", n.msg,
					"msg_id", n.no, "icon", users.get(n.from).icon, "is_readed", n.read ? 1 : 0), "");
		case "update_notification":
			// is_active: the notification's mission is still open
			for (Noti n : mine(notis2)) {
				if (n.no == num(p.get("notification_id"), 0)) {
					n.read = true;
					m = missions.get(n.pic);
					return res(ep, "00", "is_active", m != null && m.state == 0 ? 1 : 0);
				}
			}
			return res(ep, "02", "is_active", 0);
		case "get_profile":
			return res(ep, "00", "user_id", me.email, "user_no", me.no, "role", "member", "point", me.points, "username", me.name,
					"noti_flag", me.notiFlag, "noti_flag2", me.notiFlag2, "version", "1.0", "reg_type", "email", "user_icon", me.icon,
					"intro_key", me.introKey, "is_intro", 0, "real_name", me.realName);
		case "change_user_icon": {
			// MyInfoFragment takes the sixth token between '<' and '>' as the new icon: keep the
			// reply without a declaration or white space, and user_icon after one other element
			byte[] img = files.get("img_0");
			if (img == null || img.length == 0) {
				return res(ep, "01");
			}
			String file = "icon_" + me.no + "_" + (uploads.size() + 1) + ".jpg";
			uploads.put(file, img);
			me.icon = file;
			return res(ep, "00", "user_no", me.no, "user_icon", file);
		}
		case "get_point_history": {
			List<Point> rows = new ArrayList<>();
			for (Point r : points) {
				if (r.user == me.no) {
					rows.add(r);
				}
			}
			rows.sort(Comparator.comparingLong(r -> -r.time));
			return list(ep, "point_list", "point", rows, p, (b, r) -> elements(b, "amount", r.amount, "shop_name", r.shop, "point_desc", r.desc,
					"reg_time", fmt(r.time), "server_time", now(), "plus_minus", r.plus ? "plus" : "minus"),
					elements(new StringBuilder(), "total_point", me.points, "intro_key", me.introKey).toString());
		}
		case "change_noti_flag":
		case "change_noti_flag2": {
			int flag = num(p.get("flag"), -1);
			if (!me.email.equals(p.get("email")) || flag < 0) {
				return res(ep, me.email.equals(p.get("email")) ? "02" : "01");
			}
			if (ep.endsWith("2")) {
				me.notiFlag2 = flag;
			} else {
				me.notiFlag = flag;
			}
			return res(ep, "00", "noti_flag", me.notiFlag, "noti_flag2", me.notiFlag2);
		}
		case "apply_market_new": {
			// pic_no 0: a photo for the market, else an application to that mission. 02: no image,
			// no price, or a mission that is closed, unknown or the user's own; 03: applied already
			int pic = num(p.get("pic_no"), 0), price = num(p.get("points"), -1);
			m = missions.get(pic);
			byte[] img = files.get("img_0");
			if (img == null || price < 0 || pic != 0 && (m == null || m.state != 0 || m.owner == me.no)) {
				return res(ep, "02");
			}
			if (m != null && applied(m.no, me.no) != null) {
				return res(ep, "03");
			}
			String tags = String.valueOf(p.get("hashtag")).equals("(null)") ? "" : p.getOrDefault("hashtag", "");
			int no = 1;
			for (int k : photos.keySet()) {
				no = Math.max(no, k + 1);
			}
			ph = photo(no, me.no, pic, tags, price, p.getOrDefault("meta_data", "null|-|-|-|0.0|0.0"), System.currentTimeMillis());
			ph.image = "u" + no + ".jpg";
			ph.thumb = "u" + no + "_thumb.jpg";
			ph.mini = "u" + no + "_mini.jpg";
			uploads.put(ph.image, img);
			uploads.put(ph.thumb, files.getOrDefault("img_thumb", img));
			uploads.put(ph.mini, files.getOrDefault("img_mini", img));
			if (m != null) {
				noti(notis, 0, m.owner, me.no, 38, m.no, no, "", ph.time);
			} else {
				for (int[] f : follows) {
					if (f[1] == me.no) {
						noti(notis, 0, f[0], me.no, 1, 0, no, "", ph.time);
					}
				}
			}
			return res(ep, "00", "image_no", no);
		}
		case "select_photo": {
			// 02: no such mission or application; 01: not the poster's open mission, or no email to send the photo to
			m = missions.get(num(p.get("pic_no"), 0));
			ph = photos.get(num(p.get("applied_no"), 0));
			if (m == null || ph == null || ph.pic != m.no || ph.owner != num(p.get("applied_userid"), 0)) {
				return res(ep, "02");
			}
			if (m.owner != me.no || m.state >= 2 || p.getOrDefault("email", "").isBlank()) {
				return res(ep, "01");
			}
			m.state = 2;
			ph.selected = true;
			u = users.get(ph.owner);
			u.points += m.point;
			point(u.no, m.point, true, "Cyvotro", "Selected: " + m.title, System.currentTimeMillis());
			noti(notis, 0, u.no, me.no, 36, m.no, ph.no, "", System.currentTimeMillis());
			return res(ep, "00", "point", u.points);
		}
		case "update_like":
			ph = photos.get(num(p.get("applied_no"), 0));
			if (ph == null) {
				return res(ep, "02");
			}
			if (ph.likes.remove(me.no) == null) {
				ph.likes.put(me.no, System.currentTimeMillis());
				if (ph.owner != me.no) {
					noti(notis, 0, ph.owner, me.no, 4, ph.pic, ph.no, "", System.currentTimeMillis());
				}
			}
			return res(ep, "00", "is_liked", ph.likes.containsKey(me.no) ? 1 : 0, "like_count", ph.likes.size());
		case "report_photo":
			ph = photos.get(num(p.get("applied_no"), 0));
			return res(ep, ph == null ? "02" : ph.reports.add(me.no) ? "00" : "01");
		case "transfer_request": {
			// 00 done, 01 wrong password, 02 short of funds, 03 a field empty or the amount under 10,000
			long amount = num(p.get("amount"), -1);
			for (String k : new String[] {"bank", "name_or_email", "account"}) {
				if (p.getOrDefault(k, "").isBlank()) {
					amount = -1;
				}
			}
			if (amount < 0) {
				return res(ep, "03");
			}
			if (!me.password.equals(p.get("password"))) {
				return res(ep, "01");
			}
			if (amount < 10000) {
				return res(ep, "03");
			}
			if (amount > me.points) {
				return res(ep, "02");
			}
			me.points -= amount;
			point(me.no, (int) amount, false, p.get("bank"), "Transfer to " + p.get("name_or_email") + " " + p.get("account"), System.currentTimeMillis());
			return res(ep, "00", "point", me.points);
		}
		case "get_my_joules": {
			int state = num(p.get("state"), 2);
			List<Mission> rows = new ArrayList<>();
			for (Mission r : missions.values()) {
				if (myState(r) == state) {
					rows.add(r);
				}
			}
			rows.sort(Comparator.comparingLong(r -> -r.time));
			return list(ep, "joule_list", "joule", rows, p, this::joule, "");
		}
		case "get_anywhere": {
			// open missions without a place
			List<Mission> rows = new ArrayList<>();
			for (Mission r : missions.values()) {
				if (r.state == 0 && r.lat == 0 && r.lng == 0) {
					rows.add(r);
				}
			}
			rows.sort(Comparator.comparingLong(r -> -r.time));
			return list(ep, "joule_list", "joule", rows, p, this::joule, "");
		}
		case "get_all_location": {
			// open missions with a place
			StringBuilder b = new StringBuilder("<get_all_location result=\"00\">");
			for (Mission r : missions.values()) {
				if (r.state == 0 && (r.lat != 0 || r.lng != 0)) {
					elements(b.append("<location>"), "location_id", r.no, "joule_id", r.no, "title", r.title, "address", r.address, "price", r.point,
							"latitude", r.lat, "longitude", r.lng, "icon", users.get(r.owner).icon, "is_secret", 0).append("</location>");
				}
			}
			return b.append("</get_all_location>").toString();
		}
		case "change_password":
			// 00 done, 01 wrong password, 02 no new password
			if (!me.password.equals(p.get("password"))) {
				return res(ep, "01");
			}
			if (p.getOrDefault("new_password", "").isEmpty()) {
				return res(ep, "02");
			}
			me.password = p.get("new_password");
			return res(ep, "00");
		case "buy_point": {
			int amount = num(p.get("amount"), 0);
			if (amount <= 0) {
				return res(ep, "01");
			}
			me.points += amount;
			point(me.no, amount, true, "Play Store", "Points purchase", System.currentTimeMillis());
			return res(ep, "00", "point", me.points);
		}
		}
		return null;
	}

	/**
	 * The real-name check page, keyed by the AUTHSESS cookie. Without a name it starts a session and
	 * shows the form; with name and birth (yyyyMMdd) it records the check and redirects to
	 * auth_success or auth_fail, the pages CheckPlusActivity watches for.
	 */
	String authMain(Map<String, String> p, HttpExchange ex) {
		String[] s = realNames.get(cookie(ex));
		if (s == null || p.get("name") == null) {
			String sid = UUID.randomUUID().toString().replace("-", "");
			realNames.put(sid, new String[3]);
			ex.getResponseHeaders().add("Set-Cookie", "AUTHSESS=" + sid + "; Path=/");
			return "<html><body><form action=\"auth_main.php\">Name <input name=\"name\"> Birth (yyyyMMdd) <input name=\"birth\">"
					+ " <input type=\"submit\"></form></body></html>";
		}
		boolean ok = !p.get("name").isBlank() && String.valueOf(p.get("birth")).matches("(19|20)\\d\\d(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])");
		Arrays.fill(s, null);
		if (ok) {
			s[0] = p.get("name").trim();
			s[1] = p.get("birth");
			s[2] = String.format("REQ%06d", ++reqNo);
		}
		ex.getResponseHeaders().add("Location", "/mobile/xml/auth/" + (ok ? "auth_success" : "auth_fail") + ".php");
		return "<html><body>" + (ok ? "verified" : "not verified") + "</body></html>";
	}

	static String cookie(HttpExchange ex) {
		for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			Matcher c = Pattern.compile("(?:^|;)\\s*AUTHSESS=([^;]*)").matcher(h);
			if (c.find()) {
				return c.group(1).trim();
			}
		}
		return null;
	}

	/** A mission row as JouleListAdapter reads it; distance_km is empty without both places. */
	StringBuilder mission(StringBuilder b, Mission m, double lat, double lng) {
		User o = users.get(m.owner);
		double km = lat != 0 || lng != 0 ? km(m, lat, lng) : Double.MAX_VALUE;
		return elements(b, "pic_no", m.no, "user_id", o.no, "username", o.name, "user_icon", o.icon, "category", m.category, "item_title", m.title,
				"item_desc", m.desc, "point", m.point, "is_album", m.isAlbum, "latitude", m.lat, "longitude", m.lng, "post_time", fmt(m.time),
				"server_time", now(), "applied_count", applications(m.no).size(), "state", m.state,
				"distance_km", km == Double.MAX_VALUE ? "" : String.format(Locale.US, "%.1f", km), "ex_image", m.exImage, "address", m.address);
	}

	/** An application row as ApplyListAdapter reads it. */
	void applied(StringBuilder b, Photo ph) {
		User o = users.get(ph.owner);
		elements(b, "apply_no", ph.no, "pic_no", ph.pic, "a_user_id", o.no, "a_username", o.name, "a_user_icon", o.icon,
				"is_liked", ph.likes.containsKey(me.no) ? 1 : 0, "like_count", ph.likes.size(), "is_selected", ph.selected ? 1 : 0,
				"accept_time", fmt(ph.time), "server_time", now(), "image_mini", ph.mini, "meta_data", ph.meta, "hashtag", ph.tags, "points", ph.price);
	}

	/** A mission in the older "joule" form (NotifyFragment, StoreFragment); a mission runs a week. */
	void joule(StringBuilder b, Mission m) {
		User o = users.get(m.owner);
		boolean chosen = false;
		for (Photo r : applications(m.no)) {
			chosen |= r.selected;
		}
		elements(b, "joule_id", m.no, "title", m.title, "description", m.desc, "price", m.point, "due_date", fmt(m.time + 7 * 86400000L),
				"location_id", m.no, "location_name", m.category, "latitude", m.lat, "longitude", m.lng, "address", m.address,
				"client_id", o.no, "businessname", o.name, "icon", o.icon, "client_icon", o.icon, "is_choose", chosen ? 1 : 0,
				"is_secret", 0, "is_chat", 0, "is_pro", 0, "state", myState(m));
	}

	/** The user's state of a mission for get_my_joules: 2 has applicants, 3 in progress, 5 submitted, 6 completed, else 0. */
	int myState(Mission m) {
		boolean mine = m.owner == me.no, applied = applied(m.no, me.no) != null;
		if (m.state >= 2) {
			return mine || applied ? 6 : 0;
		}
		if (mine) {
			return applications(m.no).isEmpty() ? 3 : 2;
		}
		return applied ? 5 : 0;
	}

	/** The root with result="00", the head, and the list element with count, page, totalpage and the page's rows. */
	static <T> String list(String root, String list, String row, List<T> rows, Map<String, String> p, BiConsumer<StringBuilder, T> w, String head) {
		int page = Math.max(1, num(p.get("page"), 1));
		StringBuilder b = new StringBuilder("<" + root + " result=\"00\">" + head);
		b.append('<').append(list).append(" count=\"").append(rows.size()).append("\" page=\"").append(page)
				.append("\" totalpage=\"").append((rows.size() + PAGE - 1) / PAGE).append("\">");
		for (T r : rows.subList(Math.min(rows.size(), (page - 1) * PAGE), Math.min(rows.size(), page * PAGE))) {
			b.append('<').append(row).append('>');
			w.accept(b, r);
			b.append("</").append(row).append('>');
		}
		return b.append("</").append(list).append("></").append(root).append('>').toString();
	}

	static StringBuilder elements(StringBuilder b, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			b.append('<').append(kv[i]).append('>').append(esc(String.valueOf(kv[i + 1]))).append("</").append(kv[i]).append('>');
		}
		return b;
	}

	static String res(String root, String code, Object... kv) {
		return elements(new StringBuilder("<" + root + " result=\"" + code + "\">"), kv).append("</").append(root).append('>').toString();
	}

	/** The answer to an unknown session_key or item: no caller finds its list in it, and none takes 99 for a known code. */
	static String err(String code, String message) {
		return res("error", code, "message", message);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	Photo photo(int no, int owner, int pic, String tags, int price, String meta, long time) {
		Photo p = new Photo();
		p.no = no;
		p.owner = owner;
		p.pic = pic;
		p.tags = tags;
		p.price = price;
		p.meta = meta;
		p.time = time;
		String[] m = meta.split("\\|");
		p.lat = m.length > 5 ? dbl(m[4]) : 0;
		p.lng = m.length > 5 ? dbl(m[5]) : 0;
		photos.put(no, p);
		return p;
	}

	Noti noti(List<Noti> l, int no, int to, int from, int type, int pic, int image, String msg, long time) {
		Noti n = new Noti();
		for (Noti o : l) {
			n.no = Math.max(n.no, o.no + 1);
		}
		n.no = no > 0 ? no : Math.max(n.no, 1);
		n.to = to;
		n.from = from;
		n.type = type;
		n.pic = pic;
		n.image = image;
		n.msg = msg;
		n.time = time;
		l.add(n);
		return n;
	}

	void point(int user, int amount, boolean plus, String shop, String desc, long time) {
		Point p = new Point();
		p.user = user;
		p.amount = amount;
		p.plus = plus;
		p.shop = shop;
		p.desc = desc;
		p.time = time;
		points.add(p);
	}

	/** The user's notifications of a list, the latest first. */
	List<Noti> mine(List<Noti> l) {
		List<Noti> rows = new ArrayList<>();
		for (Noti n : l) {
			if (n.to == me.no) {
				rows.add(n);
			}
		}
		rows.sort(Comparator.comparingLong((Noti n) -> -n.time).thenComparing(n -> -n.no));
		return rows;
	}

	/** A mission's applications, the selected one first, then the latest. */
	List<Photo> applications(int pic) {
		List<Photo> rows = new ArrayList<>();
		for (Photo r : photos.values()) {
			if (r.pic == pic && pic != 0) {
				rows.add(r);
			}
		}
		rows.sort(Comparator.comparing((Photo r) -> !r.selected).thenComparingLong(r -> -r.time));
		return rows;
	}

	Photo applied(int pic, int user) {
		for (Photo r : applications(pic)) {
			if (r.owner == user) {
				return r;
			}
		}
		return null;
	}

	/** A user's photos, market and applied, the latest first. */
	List<Photo> photosOf(int user) {
		List<Photo> rows = new ArrayList<>();
		for (Photo r : photos.values()) {
			if (r.owner == user) {
				rows.add(r);
			}
		}
		rows.sort(Comparator.comparingLong((Photo r) -> -r.time).thenComparing(r -> -r.no));
		return rows;
	}

	int[] follow(int from, int to) {
		for (int[] f : follows) {
			if (f[0] == from && f[1] == to) {
				return f;
			}
		}
		return null;
	}

	/** side 1: how many follow the user; side 0: how many the user follows. */
	int count(int side, int user) {
		int n = 0;
		for (int[] f : follows) {
			n += f[side] == user ? 1 : 0;
		}
		return n;
	}

	static boolean hasTag(Photo p, String tag) {
		String t = tag.trim().replaceFirst("^#", "");
		for (String s : p.tags.split(",")) {
			if (s.trim().replaceFirst("^#", "").equalsIgnoreCase(t)) {
				return true;
			}
		}
		return false;
	}

	static long lastLike(Photo p) {
		long t = 0;
		for (long l : p.likes.values()) {
			t = Math.max(t, l);
		}
		return t;
	}

	/** Kilometres from a place to a mission; a mission without a place is farthest. */
	static double km(Mission m, double lat, double lng) {
		if (m.lat == 0 && m.lng == 0) {
			return Double.MAX_VALUE;
		}
		double dLat = Math.toRadians(m.lat - lat), dLng = Math.toRadians(m.lng - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(m.lat)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** "yyyy-MM-dd HH:mm:ss", or -N with m, h or d: N minutes, hours or days ago. */
	static long time(String s) {
		Matcher m = Pattern.compile("-(\\d+)([mhd])").matcher(s.trim());
		if (m.matches()) {
			return System.currentTimeMillis() - Long.parseLong(m.group(1)) * (m.group(2).equals("m") ? 60000L : m.group(2).equals("h") ? 3600000L : 86400000L);
		}
		return Instant.from(TIME.parse(s.trim())).toEpochMilli();
	}

	static String fmt(long t) {
		return TIME.format(Instant.ofEpochMilli(t));
	}

	static String now() {
		return fmt(System.currentTimeMillis());
	}

	static int num(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	static double dbl(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}

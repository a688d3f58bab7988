// Stand-in for the app's PHP web service and its attachments FTP server (not the real service):
// every path of URL.java that the app calls, answered from data held in memory, on the JDK's
// HttpServer; the FTP side is Apache FtpServer over a folder. Runs on localhost only.
package mailstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps users, each user's copies of mails, and stored file names in memory. Each request under
 * /services/ is read as a form body. A switch on the last path segment, without ".php", answers it
 * while holding this server's lock. Any exception gives an empty JSON object with status 200. A
 * sent mail makes one Sent copy for the sender and one Inbox copy per recipient, and these copies
 * share the file references. A file name is reported as removed only once no copy still uses it.
 */
public class MailServer {

	static final String[] BOXES = { "Draft", "Sent", "Inbox", "Trash" };

	public static class User {
		public int id;
		public String fname, lname, mobile, password, code, ccDone = "false", regid, createdOn, updatedOn;
	}

	static class FileRef {
		String sname, uname, size;
	}

	/** One user's copy of a mail, in one of that user's boxes. */
	static class Copy {
		int mailId, owner, from, type, isTrash;
		List<Integer> to = new ArrayList<>();
		String subject, body, inserted, updated;
		List<FileRef> files = new ArrayList<>();
	}

	public final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<Integer, Copy> copies = new LinkedHashMap<>();
	final Set<String> heldFiles = new LinkedHashSet<>();
	int nextUser = 1, nextMail = 1, nextFile = 1;

	private HttpServer http;
	private FtpServer ftp;

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int ftpPort = args.length > 1 ? Integer.parseInt(args[1]) : 2121;
		File folder = new File(args.length > 2 ? args[2] : "target/ftp");
		MailServer server = new MailServer();
		server.start(httpPort, ftpPort, folder, System.getProperty("hello.ftp.user", "mail"),
				System.getProperty("hello.ftp.pass", "mail"));
		System.out.println("web service on http://127.0.0.1:" + server.httpPort() + ", FTP on 127.0.0.1:" + ftpPort
				+ " over " + folder.getAbsolutePath());
	}

	public void start(int httpPort, int ftpPort, File folder, String ftpUser, String ftpPass) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/services/", this::handle);
		http.start();

		folder.mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ConnectionConfigFactory connections = new ConnectionConfigFactory();
		connections.setMaxLogins(0); // no limit: the app leaves a session open after each transfer that succeeds
		factory.setConnectionConfig(connections.createConnectionConfig());
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(ftpPort);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(ftpUser);
		user.setPassword(ftpPass);
		user.setHomeDirectory(folder.getAbsolutePath());
		user.setAuthorities(Arrays.asList(new WritePermission()));
		factory.getUserManager().save(user);
		ftp = factory.createServer();
		ftp.start();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		ftp.stop();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String op = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
		Map<String, String> p = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		JSONObject reply;
		try {
			synchronized (this) {
				reply = answer(op, p);
			}
		} catch (Exception e) {
			reply = new JSONObject();
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	static Map<String, String> form(String body) {
		Map<String, String> p = new HashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return p;
	}

	JSONObject answer(String op, Map<String, String> p) throws Exception {
		JSONObject r = new JSONObject();
		switch (op) {
		case "userInsertMOB": {
			if (byMobile(p.get("mobileNo")) != null) {
				return r.put("success", 2);
			}
			User u = new User();
			u.id = nextUser++;
			u.fname = p.get("fname");
			u.lname = p.get("lname");
			u.mobile = p.get("mobileNo");
			u.password = p.get("password");
			u.code = p.get("cCode");
			u.createdOn = u.updatedOn = now();
			users.put(u.id, u);
			return userReply(u);
		}
		case "userIsValid": {
			User u = byMobile(p.get("phone"));
			if (u == null) {
				return r.put("success", 2);
			}
			if (!u.password.equals(p.get("password"))) {
				return r.put("success", 3);
			}
			u.regid = p.get("regid");
			return userReply(u);
		}
		case "userGetPass": {
			User u = byMobile(p.get("phone"));
			return u == null ? r.put("success", 0) : r.put("success", 1).put("userPwd", u.password);
		}
		case "userUpdateCCMOB": {
			User u = byMobile(p.get("phone"));
			if (u == null) {
				return r.put("success", 0);
			}
			u.ccDone = p.get("status");
			u.regid = p.get("regid");
			u.updatedOn = now();
			return userReply(u);
		}
		case "userUpdateMOB": {
			User u = byMobile(p.get("mobileNo"));
			if (u == null) {
				return r.put("success", 0);
			}
			u.fname = p.get("fname");
			u.lname = p.get("lname");
			u.password = p.get("newPass");
			u.updatedOn = now();
			return userReply(u);
		}
		case "userGetAllMOB": {
			JSONArray list = new JSONArray();
			for (User u : users.values()) {
				list.put(new JSONObject().put("Id", String.valueOf(u.id)).put("fname", u.fname)
						.put("lname", u.lname).put("mobileNo", u.mobile));
			}
			return r.put("success", 1).put("user", list);
		}
		case "userLogoutMOB": {
			User u = byMobile(p.get("phone"));
			if (u != null) {
				u.regid = null;
			}
			return r.put("success", u == null ? 0 : 1);
		}
		case "mailInsertMOB":
		case "mailInsertDraftMOB":
		case "mailUpdateMOB":
		case "mailUpdateDraftMOB":
			return storeMail(op, p);
		case "mailGetDraftMOB":
			return list(p, 0);
		case "mailGetSendBoxMOB":
			return list(p, 1);
		case "mailGetInboxMOB":
			return list(p, 2);
		case "mailGetTrashMOB":
			return list(p, 3);
		case "mailDeleteFromBoxMOB":
		case "mailRestoreFromTrashMOB":
			for (int id : ids(p.get("mailId"))) {
				Copy c = copies.get(id);
				if (c != null) {
					c.type = Integer.parseInt(p.get("type"));
					c.isTrash = Integer.parseInt(p.get("isTrash"));
					c.updated = p.getOrDefault("uDate", now());
				}
			}
			return r.put("success", 1);
		case "mailDeleteFromTrashMOB": {
			List<FileRef> dropped = new ArrayList<>();
			for (int id : ids(p.get("mailId"))) {
				Copy c = copies.remove(id);
				if (c != null) {
					dropped.addAll(c.files);
				}
			}
			r.put("success", 1);
			return removedFiles(r, names(dropped));
		}
		default:
			return r.put("success", 0).put("message", "unknown service " + op);
		}
	}

	/** A sent mail or a draft, new or replacing the draft mId; files named as the contract says. */
	private JSONObject storeMail(String op, Map<String, String> p) throws Exception {
		JSONObject r = new JSONObject().put("success", 1);
		int from = Integer.parseInt(p.get("from"));
		List<Integer> to = ids(p.get("to"));
		boolean draft = op.contains("Draft");
		boolean update = op.startsWith("mailUpdate");
		int count = Integer.parseInt(p.getOrDefault("attachFlg", "0"));
		List<FileRef> files = new ArrayList<>();
		if (count > 0) {
			String[] unames = p.get("fname").split(", ");
			String[] sizes = p.get("fsize").split(", ");
			String[] snames = p.get("fsname").split(", ");
			String posted = p.get("fsname");
			List<String> fileIds = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				FileRef f = new FileRef();
				f.uname = unames[i].trim();
				f.size = sizes[i].trim();
				f.sname = heldFiles.contains(snames[i].trim()) ? snames[i].trim() : newFileName(f.uname, posted);
				heldFiles.add(f.sname);
				files.add(f);
				fileIds.add(f.sname);
			}
			r.put("fileIds", String.join(", ", fileIds));
		}
		String date = update ? p.get("uDate") : p.get("iDate");
		if (update) {
			copies.remove(Integer.parseInt(p.get("mId")));
		}
		if (draft) {
			copy(from, 0, from, to, p, files, date);
		} else {
			copy(from, 1, from, to, p, files, date);
			for (int rcpt : to) {
				copy(rcpt, 2, from, to, p, files, date);
			}
		}
		if (update) {
			removedFiles(r, splitNames(p.get("attachremove")));
		}
		return r;
	}

	private void copy(int owner, int type, int from, List<Integer> to, Map<String, String> p, List<FileRef> files,
			String date) {
		Copy c = new Copy();
		c.mailId = nextMail++;
		c.owner = owner;
		c.type = type;
		c.from = from;
		c.to.addAll(to);
		c.subject = p.get("subject");
		c.body = p.get("body");
		c.files.addAll(files);
		c.inserted = c.updated = date == null || date.isEmpty() ? now() : date;
		copies.put(c.mailId, c);
	}

	/** A new unique name that is neither equal to nor inside any posted name. */
	private String newFileName(String uname, String posted) {
		String name;
		do {
			name = "f" + (nextFile++) + "_" + uname.replaceAll("[^A-Za-z0-9._-]", "_");
		} while (heldFiles.contains(name) || posted.contains(name));
		return name;
	}

	/** Reports those of the given names that no mail uses any more, and forgets them. */
	private JSONObject removedFiles(JSONObject r, List<String> candidates) throws Exception {
		List<String> unused = new ArrayList<>();
		for (String name : new LinkedHashSet<>(candidates)) {
			boolean used = false;
			for (Copy c : copies.values()) {
				used |= names(c.files).contains(name);
			}
			if (!used && heldFiles.remove(name)) {
				unused.add(name);
			}
		}
		return r.put("removefilefromserver", unused.isEmpty() ? 0 : 1).put("removefidfromserver",
				String.join(",", unused));
	}

	private JSONObject list(Map<String, String> p, int box) throws Exception {
		int owner = Integer.parseInt(p.get("userId"));
		List<Copy> found = new ArrayList<>();
		for (Copy c : copies.values()) {
			if (c.owner == owner && c.type == box) {
				found.add(0, c);
			}
		}
		found.sort((a, b) -> b.inserted.compareTo(a.inserted));
		JSONArray mails = new JSONArray();
		for (Copy c : found) {
			User sender = users.get(c.from);
			List<String> to = new ArrayList<>(), toIds = new ArrayList<>(), toNames = new ArrayList<>(),
					toNos = new ArrayList<>();
			for (int id : c.to) {
				User u = users.get(id);
				if (u != null) {
					to.add(name(u) + "<" + u.mobile + ">");
					toIds.add(String.valueOf(id));
					toNames.add(name(u));
					toNos.add(u.mobile);
				}
			}
			JSONObject m = new JSONObject().put("mailId", String.valueOf(c.mailId)).put("from", name(sender))
					.put("noF", sender.mobile).put("to", String.join(", ", to)).put("mTo", String.join(", ", toIds))
					.put("mToName", String.join(",", toNames)).put("mToNo", String.join(",", toNos))
					.put("subject", c.subject).put("body", c.body).put("type", String.valueOf(c.type))
					.put("attachFiles", String.valueOf(c.files.size())).put("isTrash", String.valueOf(c.isTrash))
					.put("insertedSmall", format(c.inserted, "MMM d")).put("insertedBig",
							format(c.inserted, "EEE, MMM d, yyyy hh:mm a"))
					.put("updatedOn", c.updated);
			if (!c.files.isEmpty()) {
				StringBuilder info = new StringBuilder();
				for (FileRef f : c.files) {
					info.append(f.sname).append(',').append(f.uname).append(',').append(f.size).append('\n');
				}
				m.put("fileInfo", info.toString());
			}
			mails.put(m);
		}
		return new JSONObject().put("success", 1).put("mail", mails);
	}

	private JSONObject userReply(User u) throws Exception {
		return new JSONObject().put("success", 1).put("Id", String.valueOf(u.id)).put("firstname", u.fname)
				.put("lastname", u.lname).put("createdOn", u.createdOn).put("updatedOn", u.updatedOn)
				.put("cCode", u.code).put("isCC_Done", u.ccDone);
	}

	private User byMobile(String mobile) {
		for (User u : users.values()) {
			if (u.mobile.equals(mobile)) {
				return u;
			}
		}
		return null;
	}

	private static String name(User u) {
		return u.fname + " " + u.lname;
	}

	private static List<Integer> ids(String joined) {
		List<Integer> ids = new ArrayList<>();
		for (String s : splitNames(joined)) {
			ids.add(Integer.parseInt(s));
		}
		return ids;
	}

	private static List<String> splitNames(String joined) {
		List<String> names = new ArrayList<>();
		for (String s : (joined == null ? "" : joined).split(",")) {
			if (!s.trim().isEmpty()) {
				names.add(s.trim());
			}
		}
		return names;
	}

	private static List<String> names(List<FileRef> files) {
		List<String> names = new ArrayList<>();
		for (FileRef f : files) {
			names.add(f.sname);
		}
		return names;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	private static String format(String dateTime, String pattern) {
		try {
			Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateTime);
			return new SimpleDateFormat(pattern, Locale.US).format(d);
		} catch (Exception e) {
			return dateTime;
		}
	}
}

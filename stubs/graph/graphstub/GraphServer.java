/*
 * Replacement of the social network's Graph API server (a server that can't be had here): a small
 * HTTP server on loopback that keeps its data in an in-memory H2 database and answers the requests
 * the app sends, computed from that data. FQL goes to H2 as it is written, over views named as
 * FQL names its tables (stream, stream_filter, photo, album) and the function me(). Reads and
 * writes are those of the app's callers: me, me/friends, fql, <id>, <id>/likes, <id>/comments,
 * me/feed, me/photos, DELETE <id>, and the pictures (<user id>/picture and photo and link images).
 * The viewer is the user whose access token the request carries.
 */
package graphstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class GraphServer {
	private static final ThreadLocal<Long> VIEWER = new ThreadLocal<Long>();
	private static final AtomicLong DATABASES = new AtomicLong();
	private static final ObjectMapper JSON = new ObjectMapper();

	private final Connection db;
	private final HttpServer http;
	private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
	private final List<String> writes = new java.util.concurrent.CopyOnWriteArrayList<String>();
	private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() / 1000);

	/** The FQL function me(): the viewer of the request being answered. */
	public static Long me() {
		return VIEWER.get();
	}

	/**
	 * Loads the data file (users with tokens, friends, posts, albums, photos, likes, comments;
	 * image names are files beside it) and starts serving on a free loopback port.
	 */
	public GraphServer(File dataFile) throws Exception {
		db = new org.h2.Driver().connect("jdbc:h2:mem:graph" + DATABASES.incrementAndGet(), new java.util.Properties());
		try (Statement st = db.createStatement()) {
			for (String sql : SCHEMA) {
				st.execute(sql);
			}
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
		load(dataFile);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	/** The write requests answered so far, as "METHOD path" in the order they came. */
	public List<String> writes() {
		return writes;
	}

	public void stop() throws SQLException {
		http.stop(0);
		db.close();
	}

	/** Runs a query of the test's or the start's on the data as the given viewer sees it. */
	public synchronized List<Map<String, Object>> query(long viewer, String sql, Object... args) throws SQLException {
		VIEWER.set(viewer);
		return select(sql, args);
	}

	private static final String[] SCHEMA = {
		"CREATE TABLE users(id BIGINT PRIMARY KEY, name VARCHAR, token VARCHAR UNIQUE)",
		"CREATE TABLE friends(uid BIGINT, friend BIGINT, PRIMARY KEY(uid, friend))",
		"CREATE TABLE posts(post_id VARCHAR PRIMARY KEY, source_id BIGINT, actor_id BIGINT, target_id BIGINT,"
				+ " message VARCHAR, description VARCHAR, type VARCHAR, attachment VARCHAR,"
				+ " can_comment BOOLEAN DEFAULT TRUE, is_hidden INT DEFAULT 0, created_time BIGINT)",
		"CREATE TABLE albums(aid VARCHAR PRIMARY KEY, owner BIGINT)",
		"CREATE TABLE photos(object_id BIGINT PRIMARY KEY, aid VARCHAR, owner BIGINT, caption VARCHAR,"
				+ " link VARCHAR, src VARCHAR, can_like BOOLEAN DEFAULT TRUE, post_id VARCHAR, created BIGINT)",
		"CREATE TABLE likes(object_id VARCHAR, user_id BIGINT, PRIMARY KEY(object_id, user_id))",
		"CREATE TABLE comments(id VARCHAR PRIMARY KEY, object_id VARCHAR, from_id BIGINT, message VARCHAR,"
				+ " created_time BIGINT)",
		"CREATE ALIAS ME FOR 'graphstub.GraphServer.me'",
		"CREATE VIEW stream_filter AS SELECT id AS uid, 'nf_' || id AS filter_key, 'newsfeed' AS type FROM users",
		"CREATE VIEW stream AS SELECT p.post_id, p.source_id, p.actor_id, p.target_id, p.message, p.description,"
				+ " p.type, p.is_hidden, p.created_time,"
				+ " CASE WHEN p.source_id = ME() OR p.source_id IN (SELECT friend FROM friends WHERE uid = ME())"
				+ " THEN 'nf_' || ME() END AS filter_key,"
				+ " JSON_OBJECT('count': (SELECT COUNT(*) FROM likes l WHERE l.object_id = p.post_id),"
				+ " 'user_likes': EXISTS(SELECT 1 FROM likes l WHERE l.object_id = p.post_id AND l.user_id = ME())) AS likes,"
				+ " JSON_OBJECT('count': (SELECT COUNT(*) FROM comments c WHERE c.object_id = p.post_id),"
				+ " 'can_post': p.can_comment) AS comments,"
				+ " p.attachment FORMAT JSON AS attachment FROM posts p",
		"CREATE VIEW album AS SELECT aid, owner FROM albums",
		"CREATE VIEW photo AS SELECT ph.object_id, ph.aid, ph.aid || '_' || ph.object_id AS pid, ph.owner,"
				+ " ph.caption, CAST(NULL AS VARCHAR) AS caption_tags, ph.link, ph.src, ph.created,"
				+ " JSON_OBJECT('like_count': (SELECT COUNT(*) FROM likes l WHERE l.object_id = CAST(ph.object_id AS VARCHAR)),"
				+ " 'can_like': ph.can_like,"
				+ " 'user_likes': EXISTS(SELECT 1 FROM likes l WHERE l.object_id = CAST(ph.object_id AS VARCHAR)"
				+ " AND l.user_id = ME())) AS like_info,"
				+ " JSON_OBJECT('comment_count': (SELECT COUNT(*) FROM comments c"
				+ " WHERE c.object_id = CAST(ph.object_id AS VARCHAR))) AS comment_info FROM photos ph",
	};

	// ---------------------------------------------------------------- data file

	private void load(File dataFile) throws Exception {
		File dir = dataFile.getAbsoluteFile().getParentFile();
		JsonNode data = JSON.readTree(dataFile);
		for (JsonNode u : data.path("users")) {
			update("INSERT INTO users VALUES(?, ?, ?)", u.get("id").asLong(), u.get("name").asText(),
					u.get("token").asText());
			if (u.has("picture")) {
				images.put("users/" + u.get("id").asLong(), Files.readAllBytes(file(dir, u.get("picture").asText()).toPath()));
			}
		}
		for (JsonNode f : data.path("friends")) {
			befriend(f.get(0).asLong(), f.get(1).asLong());
		}
		for (JsonNode p : data.path("posts")) {
			JsonNode attachment = p.get("attachment");
			if (attachment != null) {
				for (JsonNode media : attachment.path("media")) {
					if (media.has("image")) {
						String name = media.get("image").asText();
						images.put("images/" + name, Files.readAllBytes(file(dir, name).toPath()));
						((ObjectNode) media).put("src", baseUrl() + "images/" + name);
						((ObjectNode) media).remove("image");
					}
				}
			}
			// As in FQL, a post without a message has an empty one.
			update("INSERT INTO posts(post_id, source_id, actor_id, target_id, message, description, type,"
					+ " attachment, can_comment, created_time) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					p.get("post_id").asText(), p.get("source_id").asLong(),
					p.path("actor_id").asLong(p.get("source_id").asLong()), longOrNull(p.get("target_id")),
					p.has("message") ? p.get("message").asText() : "", textOrNull(p.get("description")), p.has("type") ? p.get("type").asText() : "46",
					attachment == null ? null : attachment.toString(), p.path("can_comment").asBoolean(true),
					p.get("created_time").asLong());
		}
		for (JsonNode a : data.path("albums")) {
			update("INSERT INTO albums VALUES(?, ?)", a.get("aid").asText(), a.get("owner").asLong());
		}
		for (JsonNode ph : data.path("photos")) {
			addPhoto(ph.get("object_id").asLong(), ph.get("aid").asText(), ph.get("owner").asLong(),
					ph.has("caption") ? ph.get("caption").asText() : "", Files.readAllBytes(file(dir, ph.get("image").asText()).toPath()),
					ph.path("can_like").asBoolean(true), ph.get("created").asLong());
		}
		for (JsonNode l : data.path("likes")) {
			update("INSERT INTO likes VALUES(?, ?)", l.get("object_id").asText(), l.get("user_id").asLong());
		}
		for (JsonNode c : data.path("comments")) {
			update("INSERT INTO comments VALUES(?, ?, ?, ?, ?)", "c" + ids.incrementAndGet(),
					c.get("object_id").asText(), c.get("from_id").asLong(), c.get("message").asText(),
					c.get("created_time").asLong());
		}
	}

	private static File file(File dir, String name) {
		File file = new File(name);
		return file.isAbsolute() ? file : new File(dir, name);
	}

	private static String textOrNull(JsonNode n) {
		return n == null || n.isNull() ? null : n.asText();
	}

	private static Long longOrNull(JsonNode n) {
		return n == null || n.isNull() ? null : n.asLong();
	}

	private void befriend(long a, long b) throws SQLException {
		update("INSERT INTO friends VALUES(?, ?)", a, b);
		update("INSERT INTO friends VALUES(?, ?)", b, a);
	}

	/**
	 * A photo is a photo row and a stream row of its owner whose attachment holds the photo as
	 * media of type photo, with the caption as alt.
	 */
	private String addPhoto(long objectId, String aid, long owner, String caption, byte[] image,
			boolean canLike, long created) throws SQLException {
		images.put("photos/" + objectId, image);
		String src = baseUrl() + "photos/" + objectId + "_s.jpg";
		String link = baseUrl() + "photos/" + objectId + "_n.jpg";
		String postId = owner + "_" + ids.incrementAndGet();
		Map<String, Object> media = new LinkedHashMap<String, Object>();
		media.put("type", "photo");
		media.put("href", link);
		media.put("alt", caption);
		media.put("src", src);
		Map<String, Object> attachment = new LinkedHashMap<String, Object>();
		attachment.put("media", List.of(media));
		update("INSERT INTO photos VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)", objectId, aid, owner, caption, link, src,
				canLike, postId, created);
		update("INSERT INTO posts(post_id, source_id, actor_id, message, type, attachment, created_time)"
				+ " VALUES(?, ?, ?, ?, ?, ?, ?)", postId, owner, owner, caption, "247", toJson(attachment), created);
		return postId;
	}

	private PreparedStatement prepare(String sql, Object... args) throws SQLException {
		PreparedStatement ps = db.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		return ps;
	}

	private int update(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args)) {
			return ps.executeUpdate();
		}
	}

	private List<Map<String, Object>> select(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args)) {
			return rows(ps.executeQuery());
		}
	}

	/** Rows as JSON-ready maps; JSON columns become objects, the rest keep their SQL types. */
	private static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		ResultSetMetaData md = rs.getMetaData();
		while (rs.next()) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String name = md.getColumnLabel(i).toLowerCase();
				if ("JSON".equals(md.getColumnTypeName(i))) {
					String text = rs.getString(i);
					try {
						row.put(name, text == null ? null : JSON.readTree(text));
					} catch (IOException e) {
						throw new SQLException(e);
					}
				} else {
					row.put(name, rs.getObject(i));
				}
			}
			rows.add(row);
		}
		rs.close();
		return rows;
	}

	private static String toJson(Object value) {
		try {
			return JSON.writeValueAsString(value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
			byte[] image = image(path);
			if (image != null) {
				send(ex, 200, "application/octet-stream", image);
				return;
			}
			// A user whose picture was not loaded gets an empty 404 in this stub, whereas the
			// Graph API answers such a request with a default profile picture.
			if (path.matches("\\d+/picture")) {
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			Map<String, Object> params = params(ex);
			String method = ex.getRequestMethod();
			if (params.get("method") instanceof String) {
				method = ((String) params.get("method")).toUpperCase();
			}
			Object answer;
			synchronized (this) {
				// Only the token's presence in users is checked here; no expiry is checked, unlike
				// the Graph API, which rejects an expired token with an OAuthException.
				Long viewer = viewer(params.get("access_token"));
				if (viewer == null) {
					answer = error("Invalid OAuth access token.", "OAuthException");
				} else {
					VIEWER.set(viewer);
					if (!"GET".equals(method)) {
						writes.add(method + " " + path);
					}
					answer = answer(viewer, method, path.replaceFirst("^me(?=/|$)", String.valueOf(viewer)), params);
				}
			}
			// Error answers, such as a bad token or an unsupported request, are sent with status
			// 200 in this stub, while the Graph API sends its errors with a 4xx status.
			send(ex, 200, "text/javascript; charset=UTF-8", toJson(answer).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(ex, 400, "text/javascript; charset=UTF-8",
					toJson(error(String.valueOf(e.getMessage()), "GraphMethodException")).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Pictures: a user's profile picture and the photo and link images ("_s" and "_n" alike). */
	private byte[] image(String path) {
		if (path.matches("\\d+/picture")) {
			return images.get("users/" + path.substring(0, path.indexOf('/')));
		}
		if (path.startsWith("photos/")) {
			return images.get(path.replaceFirst("_[a-z]\\.jpg$", ""));
		}
		if (path.startsWith("images/")) {
			return images.get(path);
		}
		return null;
	}

	private Long viewer(Object token) throws SQLException {
		if (!(token instanceof String)) {
			return null;
		}
		List<Map<String, Object>> u = select("SELECT id FROM users WHERE token = ?", token);
		return u.isEmpty() ? null : ((Number) u.get(0).get("id")).longValue();
	}

	private static Map<String, Object> error(String message, String type) {
		Map<String, Object> err = new LinkedHashMap<String, Object>();
		err.put("message", message);
		err.put("type", type);
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("error", err);
		return answer;
	}

	private Object answer(long viewer, String method, String path, Map<String, Object> params) throws SQLException {
		String[] parts = path.split("/");
		long now = System.currentTimeMillis() / 1000;
		if ("GET".equals(method)) {
			if (path.equals("fql")) {
				try {
					try (Statement st = db.createStatement()) {
						// The q text runs verbatim as H2 SQL, so this stub accepts any query H2
						// can run and never applies FQL's rule that a query must filter on an
						// indexable column, which the Graph API enforces with an error.
						return data(rows(st.executeQuery((String) params.get("q"))));
					}
				} catch (SQLException e) {
					return error(e.getMessage(), "FqlException");
				}
			}
			if (parts.length == 2 && parts[1].equals("friends")) {
				// The list comes without the paging object that the Graph API adds to its list
				// answers, so a caller that follows paging sees only this one page.
				return data(select("SELECT CAST(u.id AS VARCHAR) AS id, u.name FROM friends f JOIN users u ON u.id = f.friend"
						+ " WHERE f.uid = ? ORDER BY u.id", Long.parseLong(parts[0])));
			}
			if (parts.length == 1) {
				return object(path);
			}
		} else if ("POST".equals(method) && parts.length == 2) {
			if (parts[1].equals("likes")) {
				if (select("SELECT 1 FROM likes WHERE object_id = ? AND user_id = ?", parts[0], viewer).isEmpty()) {
					update("INSERT INTO likes VALUES(?, ?)", parts[0], viewer);
				}
				return true;
			}
			if (parts[1].equals("comments")) {
				String id = parts[0] + "_" + ids.incrementAndGet();
				update("INSERT INTO comments VALUES(?, ?, ?, ?, ?)", id, parts[0], viewer, params.get("message"), now);
				return Map.of("id", id);
			}
			if (parts[1].equals("feed")) {
				String id = viewer + "_" + ids.incrementAndGet();
				update("INSERT INTO posts(post_id, source_id, actor_id, message, type, created_time) VALUES(?, ?, ?, ?, ?, ?)",
						id, viewer, viewer, params.get("message"), "46", now);
				return Map.of("id", id);
			}
			if (parts[1].equals("photos") && params.get("picture") instanceof byte[]) {
				String aid = viewer + "_wall";
				if (select("SELECT 1 FROM albums WHERE aid = ?", aid).isEmpty()) {
					update("INSERT INTO albums VALUES(?, ?)", aid, viewer);
				}
				long objectId = ids.incrementAndGet();
				Object caption = params.containsKey("caption") ? params.get("caption") : params.get("name");
				String postId = addPhoto(objectId, aid, viewer, caption == null ? "" : (String) caption,
						(byte[]) params.get("picture"), true, now);
				return Map.of("id", String.valueOf(objectId), "post_id", postId);
			}
		} else if ("DELETE".equals(method) && parts.length == 1) {
			List<Map<String, Object>> photo = select("SELECT post_id FROM photos WHERE CAST(object_id AS VARCHAR) = ?", path);
			String postId = photo.isEmpty() ? path : (String) photo.get(0).get("post_id");
			int gone = update("DELETE FROM posts WHERE post_id = ? AND (source_id = ? OR actor_id = ?)", postId, viewer, viewer);
			if (gone == 0) {
				return error("Unsupported delete request.", "GraphMethodException");
			}
			update("DELETE FROM photos WHERE post_id = ?", postId);
			update("DELETE FROM likes WHERE object_id IN (?, ?)", postId, path);
			update("DELETE FROM comments WHERE object_id IN (?, ?)", postId, path);
			return true;
		}
		return error("Unsupported " + method + " request: " + path, "GraphMethodException");
	}

	private static Map<String, Object> data(List<Map<String, Object>> rows) {
		return Map.of("data", rows);
	}

	/** A user (id, name), a post or a photo, with its likes and comments. */
	private Object object(String id) throws SQLException {
		if (id.matches("\\d+")) {
			List<Map<String, Object>> user = select("SELECT CAST(id AS VARCHAR) AS id, name FROM users WHERE id = ?",
					Long.parseLong(id));
			if (!user.isEmpty()) {
				return user.get(0);
			}
		}
		// A post or photo comes back with only id, from, message, created_time, likes and
		// comments, and a photo's caption is given as message; the Graph API's post and photo
		// objects carry more fields, such as a photo's source.
		List<Map<String, Object>> found = select("SELECT post_id AS id, source_id AS from_id, message, created_time"
				+ " FROM posts WHERE post_id = ? UNION ALL SELECT CAST(object_id AS VARCHAR), owner, caption, created"
				+ " FROM photos WHERE CAST(object_id AS VARCHAR) = ?", id, id);
		if (found.isEmpty()) {
			return error("Unsupported get request.", "GraphMethodException");
		}
		Map<String, Object> row = found.get(0);
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("id", id);
		answer.put("from", user(((Number) row.get("from_id")).longValue()));
		answer.put("message", row.get("message"));
		answer.put("created_time", graphTime(((Number) row.get("created_time")).longValue()));
		List<Map<String, Object>> likes = select("SELECT CAST(u.id AS VARCHAR) AS id, u.name FROM likes l"
				+ " JOIN users u ON u.id = l.user_id WHERE l.object_id = ? ORDER BY u.id", id);
		answer.put("likes", Map.of("data", likes, "count", likes.size()));
		List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : select("SELECT id, from_id, message, created_time FROM comments"
				+ " WHERE object_id = ? ORDER BY created_time, id", id)) {
			Map<String, Object> comment = new LinkedHashMap<String, Object>();
			comment.put("id", c.get("id"));
			comment.put("from", user(((Number) c.get("from_id")).longValue()));
			comment.put("message", c.get("message"));
			comment.put("created_time", graphTime(((Number) c.get("created_time")).longValue()));
			comments.add(comment);
		}
		answer.put("comments", Map.of("data", comments, "count", comments.size()));
		return answer;
	}

	private Map<String, Object> user(long id) throws SQLException {
		return select("SELECT CAST(id AS VARCHAR) AS id, name FROM users WHERE id = ?", id).get(0);
	}

	private static String graphTime(long seconds) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(seconds * 1000));
	}

	// ---------------------------------------------------------------- request parameters

	/** Query string and body parameters: URL-encoded, or multipart with files as byte arrays. */
	private static Map<String, Object> params(HttpExchange ex) throws IOException {
		Map<String, Object> params = new HashMap<String, Object>();
		urlEncoded(ex.getRequestURI().getRawQuery(), params);
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			multipart(body, type.substring(type.indexOf("boundary=") + 9), params);
		} else if (body.length > 0) {
			urlEncoded(new String(body, StandardCharsets.UTF_8), params);
		}
		return params;
	}

	private static void urlEncoded(String text, Map<String, Object> params) {
		if (text == null) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static void multipart(byte[] body, String boundary, Map<String, Object> params) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		List<Integer> marks = new ArrayList<Integer>();
		for (int i = indexOf(body, delimiter, 0); i >= 0; i = indexOf(body, delimiter, i + delimiter.length)) {
			marks.add(i);
		}
		for (int k = 0; k + 1 < marks.size(); k++) {
			int start = marks.get(k) + delimiter.length;
			int end = marks.get(k + 1);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0 || headersEnd > end) {
				continue;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			int contentEnd = end;
			if (contentEnd - 2 >= headersEnd + 4 && body[contentEnd - 2] == '\r' && body[contentEnd - 1] == '\n') {
				contentEnd -= 2;
			}
			byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, contentEnd));
			java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
			if (file.find()) {
				params.put(file.group(1), content);
			} else if (name.find()) {
				params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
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

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}

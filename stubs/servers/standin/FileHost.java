/*
 * Stand-in for the contest file host res.app.example (not the real service): PUT stores a file
 * (the contest file contest/contest.json, its topic project, images), GET serves it with an ETag
 * (MD5 hex, quoted) and answers 304 to a matching If-None-Match, quoted or not.
 */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileHost implements StandInServers.Handler {
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Map<String, String> types = new ConcurrentHashMap<>();

	public void put(String path, String contentType, byte[] data) {
		files.put(path, data);
		types.put(path, contentType);
	}

	@Override
	public StandInServers.Response handle(StandInServers.Request r) {
		if ("PUT".equals(r.method)) {
			put(r.path, r.headers.getOrDefault("content-type", "application/octet-stream"), r.body);
			return StandInServers.Response.text(201, "stored " + r.path);
		} else if ("DELETE".equals(r.method)) {
			types.remove(r.path);
			return StandInServers.Response.text(files.remove(r.path) == null ? 404 : 200, r.path);
		}
		byte[] data = files.get(r.path);
		if (data == null) {
			return StandInServers.Response.text(404, "not found: " + r.path);
		}
		String etag = S3.hex(S3.digest("MD5", data));
		if (etag.equals(r.headers.getOrDefault("if-none-match", "").replace("\"", ""))) {
			return new StandInServers.Response(304, null, new byte[0]).header("ETag", "\"" + etag + "\"");
		}
		return new StandInServers.Response(200, types.get(r.path), data).header("ETag", "\"" + etag + "\"");
	}
}

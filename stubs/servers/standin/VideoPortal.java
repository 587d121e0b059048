/*
 * Stand-in for the video portal (hosts video-share.example, api.app.example and
 * animation-portal.example; not the real service): video upload, the attached .ad source, metadata
 * update, preload data and a page listing the videos. Uploads need a valid access token of the
 * sign-in stand-in; a video's attached file and metadata may be changed only by its owner.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoPortal implements StandInServers.Handler {
	private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)");

	public static class Video {
		public final int id;
		public final Accounts.User owner;
		public final String fileName;
		public final byte[] data;
		public String title, description, tag = "", createdAt, updatedAt;
		public byte[] attachedFile;
		public String licenseId;

		Video(int id, Accounts.User owner, String fileName, byte[] data) {
			this.id = id;
			this.owner = owner;
			this.fileName = fileName;
			this.data = data;
			this.title = fileName;
			this.description = "";
			this.createdAt = this.updatedAt = DataCenter.isoTime(System.currentTimeMillis());
		}

		String toJson() {
			return StandInServers.json("id", id, "vimeo_video_id", "v" + id,
					"endpoint", "https://video-share.example/api/v1/video/" + id,
					"player_url", "https://animation-portal.example/videos/" + id + "/player",
					"page_url", "https://animation-portal.example/videos/" + id, "anitech_id", String.valueOf(owner.uid),
					"title", title, "description", description, "tag", tag, "created_at", createdAt, "updated_at", updatedAt);
		}
	}

	private final Accounts accounts;
	private final AtomicInteger ids = new AtomicInteger();
	public final Map<Integer, Video> videos = new ConcurrentHashMap<>();

	VideoPortal(Accounts accounts) {
		this.accounts = accounts;
	}

	private static StandInServers.Response error(int status, String message) {
		return StandInServers.Response.json(status, StandInServers.json("error", message));
	}

	@Override
	public synchronized StandInServers.Response handle(StandInServers.Request r) {
		String route = r.host + " " + r.method + " " + r.path.replaceAll("/\\d+$", "/{id}");
		switch (route) {
			case "video-share.example POST /api/v1/video": {
				Map<String, byte[]> parts = r.multipart();
				Accounts.User user = accounts.userOf(text(parts.get("access_token")));
				if (user == null) {
					return error(400, "invalid access token");
				}
				if (parts.get("upload[datafile]") == null) {
					return error(422, "upload[datafile] is required");
				}
				Video v = new Video(ids.incrementAndGet(), user, text(parts.get("upload[datafile].filename")),
						parts.get("upload[datafile]"));
				videos.put(v.id, v);
				return StandInServers.Response.json(201, v.toJson());
			}
			case "video-share.example PUT /api/v1/video_attached_file/{id}": {
				Map<String, byte[]> parts = r.multipart();
				Video v = videos.get(Integer.valueOf(r.path.substring(r.path.lastIndexOf('/') + 1)));
				if (v == null) {
					return error(404, "no such video");
				} else if (accounts.userOf(text(parts.get("access_token"))) != v.owner) {
					return error(400, "invalid access token");
				} else if (parts.get("attached_file[data]") == null) {
					return error(401, "attached_file[data] is required");
				}
				v.attachedFile = parts.get("attached_file[data]");
				v.licenseId = text(parts.get("license_id"));
				return StandInServers.Response.json(200, v.toJson());
			}
			case "api.app.example PUT /api/v1/video": {
				Map<String, String> fields = new LinkedHashMap<>();
				Matcher m = JSON_FIELD.matcher(new String(r.body, StandardCharsets.UTF_8));
				while (m.find()) {
					fields.put(m.group(1), m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(2));
				}
				Video v = fields.containsKey("id") && fields.get("id").matches("\\d+")
						? videos.get(Integer.valueOf(fields.get("id"))) : null;
				if (v == null) {
					return error(404, "no such video");
				} else if (accounts.userOf(fields.get("access_token")) != v.owner) {
					return error(400, "invalid access token");
				}
				v.title = fields.getOrDefault("title", v.title);
				v.description = fields.getOrDefault("description", v.description);
				v.tag = fields.getOrDefault("tag", v.tag);
				v.updatedAt = DataCenter.isoTime(System.currentTimeMillis());
				return StandInServers.Response.json(200, v.toJson());
			}
			case "animation-portal.example GET /api/v1/preload": {
				List<Object> list = new ArrayList<>();
				for (Video v : videos.values()) {
					Map<String, Object> row = new LinkedHashMap<>();
					row.put("id", v.id);
					row.put("title", v.title);
					row.put("page_url", "https://animation-portal.example/videos/" + v.id);
					list.add(row);
				}
				return StandInServers.Response.json(200, StandInServers.json("videos", list));
			}
			case "animation-portal.example GET /videos": {
				StringBuilder page = new StringBuilder("<html><body><h1>Videos</h1><ul>");
				for (Video v : videos.values()) {
					page.append("<li>").append(v.title.replace("<", "&lt;")).append("</li>");
				}
				return new StandInServers.Response(200, "text/html; charset=utf-8",
						page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
			}
			default:
				return error(404, "not found");
		}
	}

	private static String text(byte[] part) {
		return part == null ? null : new String(part, StandardCharsets.UTF_8);
	}
}

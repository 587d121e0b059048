/*
 * Stand-in for the cloud data center (hosts datacenter.example, data-center.example and
 * data.app.example; not the real service): user info, S3 session credentials, upload missions, the
 * versions they record, the cloud project list and its deletion. Versions are kept per user and
 * project; their files live in the S3 stand-in under "<user folder>/<project id>/<version>/".
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves JSON requests for one signed-in user at a time: handle() resolves access_token to a user,
 * then routes on method and path. A mission from POST /missions must be finished by the PUT with a
 * numeric version whose files already sit in S3 under the user's folder; only then is that version
 * recorded in the project. Deleting a project's last version also drops the project, and handle()
 * is synchronized, so the project maps change one request at a time.
 */
public class DataCenter implements StandInServers.Handler {
	public static final long FULL_STORAGE = 500L * 1024 * 1024;

	public static class Project {
		public final String id;
		public String name;
		/** Version to [created at, size in bytes, size its upload mission announced]. */
		public final TreeMap<Integer, Object[]> versions = new TreeMap<>();

		public Project(String id) {
			this.id = id;
		}
	}

	static class Mission {
		final Accounts.User user;
		final String projectId, size;
		boolean open = true;

		Mission(Accounts.User user, String projectId, String size) {
			this.user = user;
			this.projectId = projectId;
			this.size = size;
		}
	}

	private final Accounts accounts;
	private final S3 s3;
	private final AtomicInteger missionIds = new AtomicInteger(1000);
	private final Map<Integer, Mission> missions = new ConcurrentHashMap<>();
	/** User account to project id to project. */
	public final Map<String, Map<String, Project>> projects = new ConcurrentHashMap<>();

	DataCenter(Accounts accounts, S3 s3) {
		this.accounts = accounts;
		this.s3 = s3;
	}

	public Map<String, Project> projectsOf(Accounts.User user) {
		return projects.computeIfAbsent(user.account, a -> new ConcurrentHashMap<>());
	}

	static String isoTime(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	private static StandInServers.Response reply(int status, String message, Object data) {
		return StandInServers.Response.json(status, StandInServers.json("status", status, "message", message, "data", data));
	}

	@Override
	public synchronized StandInServers.Response handle(StandInServers.Request r) {
		Accounts.User user = accounts.userOf(r.param("access_token"));
		if (user == null) {
			return reply(401, "invalid or expired access token", new LinkedHashMap<>());
		}
		Map<String, Project> own = projectsOf(user);
		String key = r.method + " " + r.path;
		if (key.equals("GET /user_info")) {
			long last = 0;
			for (String k : s3.keys(user.folder + "/")) {
				last = Math.max(last, s3.objects.get(k).modified);
			}
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("uid", user.uid);
			data.put("account", user.account);
			data.put("user_folder_name", user.folder);
			data.put("full_storage", FULL_STORAGE);
			data.put("used_storage", s3.size(user.folder + "/"));
			data.put("file_location", new LinkedHashMap<>());
			data.put("last_file_updated_at", isoTime(last));
			data.put("project_count", own.size());
			return reply(200, "OK", data);
		} else if (key.equals("GET /file_access_credentials")) {
			S3.Credentials c = s3.issue(user.folder);
			Map<String, Object> creds = new LinkedHashMap<>();
			creds.put("access_key_id", c.accessKeyId);
			creds.put("secret_access_key", c.secretAccessKey);
			creds.put("session_token", c.sessionToken);
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("credentials", creds);
			data.put("created_at", isoTime(c.createdAt));
			data.put("expires_at", isoTime(c.expiresAt));
			return reply(200, "OK", data);
		} else if (key.equals("POST /missions")) {
			String projectId = r.param("project_id");
			if (projectId == null || projectId.isEmpty()) {
				return reply(422, "project_id is required", new LinkedHashMap<>());
			}
			int id = missionIds.incrementAndGet();
			missions.put(id, new Mission(user, projectId, r.param("project_size")));
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("mission_id", id);
			data.put("url_token", Accounts.newId());
			data.put("link_url", "https://datacenter.example/missions/" + id);
			return reply(200, "OK", data);
		} else if (r.method.equals("PUT") && r.path.startsWith("/missions/finish_mission_ad_version/")) {
			Mission m = missions.get(Integer.valueOf(r.path.substring(r.path.lastIndexOf('/') + 1)));
			String version = r.param("version");
			if (m == null || !m.open || m.user != user || version == null || !version.matches("\\d+")) {
				return reply(404, "no such open mission or bad version", new LinkedHashMap<>());
			}
			String prefix = user.folder + "/" + m.projectId + "/" + version + "/";
			if (s3.keys(prefix).isEmpty()) {
				return reply(422, "no files were uploaded for this version", new LinkedHashMap<>());
			}
			m.open = false;
			Project p = own.computeIfAbsent(m.projectId, Project::new);
			p.name = r.param("project_name");
			String created = r.param("project_created_at");
			p.versions.put(Integer.valueOf(version), new Object[] {created == null || created.isEmpty()
					? isoTime(System.currentTimeMillis()) : created.replace(' ', 'T') + "Z", s3.size(prefix), m.size});
			return reply(200, "OK", new LinkedHashMap<>());
		} else if (key.equals("DELETE /app_files/delete_ad_version")) {
			Project p = own.get(String.valueOf(r.param("project_id")));
			String version = r.param("version");
			if (p == null || version == null || !version.matches("\\d+") || p.versions.remove(Integer.valueOf(version)) == null) {
				return reply(404, "no such project version", new LinkedHashMap<>());
			}
			s3.delete(user.folder + "/" + p.id + "/" + version + "/");
			if (p.versions.isEmpty()) {
				own.remove(p.id);
			}
			return reply(200, "OK", new LinkedHashMap<>());
		} else if (key.equals("DELETE /app_files")) {
			Project p = own.remove(String.valueOf(r.param("project_id")));
			if (p == null) {
				return reply(404, "no such project", new LinkedHashMap<>());
			}
			s3.delete(user.folder + "/" + p.id + "/");
			return reply(200, "OK", new LinkedHashMap<>());
		} else if (key.equals("GET /app_files")) {
			List<Object> list = new ArrayList<>();
			for (Project p : own.values()) {
				Map<String, Object> row = new LinkedHashMap<>();
				Map.Entry<Integer, Object[]> latest = p.versions.lastEntry();
				row.put("project_id", p.id);
				row.put("project_name", p.name);
				row.put("version", latest.getKey());
				row.put("project_created_at", latest.getValue()[0]);
				row.put("project_size", latest.getValue()[1]);
				list.add(row);
			}
			return reply(200, "OK", list);
		}
		return reply(404, "not found", new LinkedHashMap<>());
	}
}

/*
 * Stand-in for the S3 bucket "animationdesk" (not Amazon's service): PutObject and GetObject, both
 * virtual-host and path style. Requests must carry a signature (SigV2, or SigV4 with aws-chunked
 * bodies) made with session credentials that the data center issued and that have not expired,
 * and may reach only the folder of the user they were issued to. The ETag is the object's MD5 hex.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps objects in memory and serves PUT, GET and HEAD once a request passes these checks: its
 * access key came from issue(), it carries that key's session token, the key has not expired, the
 * recomputed SigV2 or SigV4 signature matches, and the key lies in the owner's folder. Unlike
 * Amazon S3, the time in x-amz-date or Date is never compared with the server clock, so an old
 * signed request is not refused as skewed.
 */
public class S3 implements StandInServers.Handler {
	public static final String BUCKET = "animationdesk";
	public static final long CREDENTIAL_SECONDS = 3600;

	public static class Credentials {
		public final String accessKeyId = "ASIA" + Accounts.newId().substring(0, 16).toUpperCase(Locale.US);
		public final String secretAccessKey = Accounts.newId();
		public final String sessionToken = Accounts.newId() + Accounts.newId();
		public final long createdAt = System.currentTimeMillis(), expiresAt = createdAt + CREDENTIAL_SECONDS * 1000;
		final String folder;

		Credentials(String folder) {
			this.folder = folder;
		}
	}

	static class StoredObject {
		final byte[] data;
		final String contentType, etag;
		final long modified = System.currentTimeMillis();

		StoredObject(byte[] data, String contentType) {
			this.data = data;
			this.contentType = contentType;
			this.etag = hex(digest("MD5", data));
		}
	}

	/** Object key to object; keys are "<user folder>/<project id>/<version>/<file>". */
	public final Map<String, StoredObject> objects = new ConcurrentSkipListMap<>();
	private final Map<String, Credentials> credentials = new ConcurrentHashMap<>();

	public Credentials issue(String userFolder) {
		Credentials c = new Credentials(userFolder);
		credentials.put(c.accessKeyId, c);
		return c;
	}

	public byte[] get(String key) {
		StoredObject o = objects.get(key);
		return o == null ? null : o.data;
	}

	/** The keys under a prefix, in order. */
	public List<String> keys(String prefix) {
		List<String> keys = new ArrayList<>();
		for (String key : objects.keySet()) {
			if (key.startsWith(prefix)) {
				keys.add(key);
			}
		}
		return keys;
	}

	public long size(String prefix) {
		long size = 0;
		for (String key : keys(prefix)) {
			size += objects.get(key).data.length;
		}
		return size;
	}

	public void delete(String prefix) {
		for (String key : keys(prefix)) {
			objects.remove(key);
		}
	}

	private static StandInServers.Response error(int status, String code, String message) {
		return new StandInServers.Response(status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<Error><Code>" + code + "</Code><Message>" + message + "</Message><RequestId>"
				+ Accounts.newId().substring(0, 16) + "</RequestId></Error>").getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public StandInServers.Response handle(StandInServers.Request r) throws Exception {
		String key = r.path.substring(1);
		if (!r.host.startsWith(BUCKET + ".")) {
			if (!key.startsWith(BUCKET + "/")) {
				return error(404, "NoSuchBucket", "The specified bucket does not exist");
			}
			key = key.substring(BUCKET.length() + 1);
		}
		String denied = checkSignature(r, key);
		if (denied != null) {
			return error(403, denied.substring(0, denied.indexOf(':')), denied.substring(denied.indexOf(':') + 1));
		}
		if ("PUT".equals(r.method)) {
			byte[] data = r.body;
			if (r.headers.getOrDefault("x-amz-content-sha256", "").startsWith("STREAMING-")) {
				// Chunk signatures are skipped when the body is decoded, whereas Amazon S3 checks
				// each chunk's signature against the one before it.
				data = decodeChunks(data);
				if (data.length != Long.parseLong(r.headers.getOrDefault("x-amz-decoded-content-length", "-1"))) {
					return error(400, "IncompleteBody", "The decoded length does not match");
				}
			}
			String md5 = r.headers.get("content-md5");
			if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(digest("MD5", data)))) {
				return error(400, "BadDigest", "The Content-MD5 you specified did not match what we received.");
			}
			StoredObject o = new StoredObject(data, r.headers.getOrDefault("content-type", "binary/octet-stream"));
			objects.put(key, o);
			return new StandInServers.Response(200, null, new byte[0]).header("ETag", "\"" + o.etag + "\"");
		} else if ("GET".equals(r.method) || "HEAD".equals(r.method)) {
			StoredObject o = objects.get(key);
			if (o == null) {
				return error(404, "NoSuchKey", "The specified key does not exist.");
			}
			SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			http.setTimeZone(TimeZone.getTimeZone("GMT"));
			// A HEAD request gets the object body here as well, while Amazon S3 answers HEAD with
			// headers only.
			return new StandInServers.Response(200, o.contentType, o.data).header("ETag", "\"" + o.etag + "\"")
					.header("Last-Modified", http.format(new Date(o.modified)));
		}
		// DELETE and any other method end here with 405, whereas Amazon S3 serves DeleteObject;
		// objects are removed only through delete(prefix).
		return error(405, "MethodNotAllowed", "The specified method is not allowed");
	}

	/** "Code:message" when the request may not be served, else null. Signatures: SigV2 or SigV4. */
	private String checkSignature(StandInServers.Request r, String key) throws Exception {
		String auth = r.headers.getOrDefault("authorization", "");
		boolean v4 = auth.startsWith("AWS4-HMAC-SHA256 ");
		Map<String, String> fields = new TreeMap<>();
		for (String field : auth.substring(v4 ? 17 : Math.min(4, auth.length())).split(",")) {
			String[] kv = field.trim().split("=", 2);
			fields.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		String[] scope = v4 ? fields.getOrDefault("Credential", "").split("/", 2) : auth.substring(Math.min(4, auth.length())).split(":", 2);
		Credentials c = credentials.get(scope[0]);
		if (c == null || scope.length < 2 || !c.sessionToken.equals(r.headers.get("x-amz-security-token"))) {
			return "InvalidAccessKeyId:The AWS Access Key Id you provided does not exist in our records.";
		}
		if (c.expiresAt < System.currentTimeMillis()) {
			return "ExpiredToken:The provided token has expired.";
		}
		String signature, expected;
		if (v4) {
			StringBuilder canonical = new StringBuilder(r.method).append('\n').append(r.rawPath).append('\n');
			List<String> query = new ArrayList<>(Arrays.asList(r.rawQuery.isEmpty() ? new String[0] : r.rawQuery.split("&")));
			query.replaceAll(p -> p.contains("=") ? p : p + "=");
			query.sort(null);
			canonical.append(String.join("&", query)).append('\n');
			String signed = fields.getOrDefault("SignedHeaders", "");
			for (String name : signed.split(";")) {
				canonical.append(name).append(':').append(r.headers.getOrDefault(name, "").trim().replaceAll(" +", " ")).append('\n');
			}
			canonical.append('\n').append(signed).append('\n').append(r.headers.getOrDefault("x-amz-content-sha256", ""));
			String toSign = "AWS4-HMAC-SHA256\n" + r.headers.get("x-amz-date") + "\n" + scope[1] + "\n"
					+ hex(digest("SHA-256", canonical.toString().getBytes(StandardCharsets.UTF_8)));
			byte[] signingKey = ("AWS4" + c.secretAccessKey).getBytes(StandardCharsets.UTF_8);
			for (String part : scope[1].split("/")) {
				signingKey = hmac("HmacSHA256", signingKey, part);
			}
			signature = fields.get("Signature");
			expected = hex(hmac("HmacSHA256", signingKey, toSign));
		} else {
			StringBuilder toSign = new StringBuilder(r.method).append('\n')
					.append(r.headers.getOrDefault("content-md5", "")).append('\n')
					.append(r.headers.getOrDefault("content-type", "")).append('\n')
					.append(r.headers.containsKey("x-amz-date") ? "" : r.headers.getOrDefault("date", "")).append('\n');
			for (Map.Entry<String, String> h : new TreeMap<>(r.headers).entrySet()) {
				if (h.getKey().startsWith("x-amz-")) {
					toSign.append(h.getKey()).append(':').append(h.getValue()).append('\n');
				}
			}
			toSign.append(r.host.startsWith(BUCKET + ".") ? "/" + BUCKET : "").append(r.rawPath);
			signature = scope[1];
			expected = Base64.getEncoder().encodeToString(hmac("HmacSHA1",
					c.secretAccessKey.getBytes(StandardCharsets.UTF_8), toSign.toString()));
		}
		if (!expected.equals(signature)) {
			return "SignatureDoesNotMatch:The request signature we calculated does not match the signature you provided.";
		}
		return key.startsWith(c.folder + "/") ? null : "AccessDenied:Access Denied";
	}

	/** The payload of an aws-chunked body: "<hex size>;chunk-signature=..\r\n<data>\r\n" repeated. */
	private static byte[] decodeChunks(byte[] body) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int at = 0;
		while (at < body.length) {
			int lineEnd = at;
			while (lineEnd < body.length - 1 && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
				lineEnd++;
			}
			int size = Integer.parseInt(new String(body, at, lineEnd - at, StandardCharsets.ISO_8859_1).split(";")[0], 16);
			if (size == 0) {
				break;
			}
			out.write(body, lineEnd + 2, size);
			at = lineEnd + 2 + size + 2;
		}
		return out.toByteArray();
	}

	private static byte[] hmac(String algorithm, byte[] key, String data) throws Exception {
		Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec(key, algorithm));
		return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			s.append(String.format("%02x", b & 0xff));
		}
		return s.toString();
	}
}

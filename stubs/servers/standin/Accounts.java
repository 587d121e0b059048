/*
 * Stand-in for the sign-in server auth.example (not the real service): an authorize page that
 * redirects to the callback URL with a one-time code, the token exchange and refresh, member info
 * and the forgot-password mail. Accounts are made on first sign-in; tokens live two hours.
 */
package standin;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts implements StandInServers.Handler {
	public static final long TOKEN_SECONDS = 7200;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static class User {
		public final int uid;
		public final String account, folder;

		User(int uid, String account) {
			this.uid = uid;
			this.account = account;
			this.folder = "user" + uid + "_" + newId().substring(0, 8);
		}
	}

	private final Map<String, User> users = new ConcurrentHashMap<>();
	private final Map<String, User> codes = new ConcurrentHashMap<>();
	/** The redirect_uri each code was issued for; the token exchange must name the same one. */
	private final Map<String, String> codeRedirects = new ConcurrentHashMap<>();
	private final Map<String, User> refreshTokens = new ConcurrentHashMap<>();
	private final Map<String, User> accessTokens = new ConcurrentHashMap<>();
	private final Map<String, Long> accessExpiry = new ConcurrentHashMap<>();

	static String newId() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			s.append(Character.forDigit(RANDOM.nextInt(36), 36));
		}
		return s.toString();
	}

	public User user(String account) {
		return users.computeIfAbsent(account, a -> new User(users.size() + 1, a));
	}

	/** The signed-in user of a valid, unexpired access token, or null. */
	public User userOf(String accessToken) {
		Long expiry = accessToken == null ? null : accessExpiry.get(accessToken);
		return expiry == null || expiry < System.currentTimeMillis() ? null : accessTokens.get(accessToken);
	}

	/** Makes a token pass its expiry, as time would. */
	public void expire(String accessToken) {
		accessExpiry.computeIfPresent(accessToken, (t, e) -> 0L);
	}

	private String issueTokens(User user) {
		String access = newId(), refresh = newId();
		accessTokens.put(access, user);
		accessExpiry.put(access, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
		refreshTokens.put(refresh, user);
		return StandInServers.json("access_token", access, "token_type", "bearer", "expires_in", TOKEN_SECONDS,
				"refresh_token", refresh);
	}

	@Override
	public StandInServers.Response handle(StandInServers.Request r) {
		switch (r.path) {
			case "/oauth/authorize": {
				String redirect = r.param("redirect_uri");
				if (redirect == null || r.param("client_id") == null) {
					return StandInServers.Response.text(400, "client_id and redirect_uri are required");
				}
				String account = r.param("username");
				if (account == null || account.isEmpty()) {
					return new StandInServers.Response(200, "text/html; charset=utf-8", ("<html><body><form method=\"get\">"
							+ "<input type=\"hidden\" name=\"client_id\" value=\"" + r.param("client_id") + "\">"
							+ "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + redirect + "\">"
							+ "<input name=\"username\" value=\"user@example\"><input type=\"password\" name=\"password\">"
							+ "<button>Sign in</button></form></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
				}
				// The password field is never read: any username gets a code, and through user()
				// an account, where an OAuth 2.0 authorization server first authenticates the
				// user.
				String code = newId();
				codes.put(code, user(account));
				codeRedirects.put(code, redirect);
				return StandInServers.Response.text(302, "").header("Location",
						redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
			}
			case "/oauth/token": {
				User user;
				if ("authorization_code".equals(r.param("grant_type"))) {
					String code = r.param("code");
					user = code == null ? null : codes.remove(code);
					if (user != null && !codeRedirects.remove(code).equals(r.param("redirect_uri"))) {
						user = null;
					}
				} else if ("refresh_token".equals(r.param("grant_type"))) {
					user = r.param("refresh_token") == null ? null : refreshTokens.remove(r.param("refresh_token"));
				} else {
					return StandInServers.Response.json(400, StandInServers.json("error", "unsupported_grant_type"));
				}
				return user == null ? StandInServers.Response.json(400, StandInServers.json("error", "invalid_grant"))
						: StandInServers.Response.json(200, issueTokens(user));
			}
			case "/api/v1/member_info": {
				User user = userOf(r.param("access_token"));
				return user == null ? StandInServers.Response.json(401, StandInServers.json("error", "invalid_token"))
						: StandInServers.Response.json(200, StandInServers.json("id", user.uid, "email", user.account,
								"name", user.account, "confirmed", true));
			}
			case "/api/v2/verification/send_forgot_password_instructions":
				return users.containsKey(String.valueOf(r.param("username")))
						? StandInServers.Response.json(200, StandInServers.json("message", "instructions sent"))
						: StandInServers.Response.json(404, StandInServers.json("error", "no such account"));
			default:
				return StandInServers.Response.text(404, "not found");
		}
	}
}

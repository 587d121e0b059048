/*
 * Stand-in for the purchase server iap-center.example (not the real service). Like the billing
 * stand-in it answers unpaid: no purchase verifies, and no user has bought any service.
 */
package standin;

import java.util.ArrayList;

public class PurchaseServer implements StandInServers.Handler {
	private final Accounts accounts;

	PurchaseServer(Accounts accounts) {
		this.accounts = accounts;
	}

	@Override
	public StandInServers.Response handle(StandInServers.Request r) {
		String unpaid = StandInServers.json("KMStatus", "unpaid", "CloudService", new ArrayList<>(), "end_of_date", "");
		switch (r.method + " " + r.path) {
			case "POST /api/v4/play":
				return StandInServers.Response.json(402, unpaid);
			case "GET /api/v4/services":
				return accounts.userOf(r.param("access_token")) == null
						? StandInServers.Response.json(401, StandInServers.json("error", "invalid_token"))
						: StandInServers.Response.json(200, unpaid);
			case "GET /api/v4/items":
				return StandInServers.Response.json(200, StandInServers.json("items", new ArrayList<>()));
			default:
				return StandInServers.Response.text(404, "not found");
		}
	}
}

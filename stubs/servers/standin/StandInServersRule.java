/*
 * JUnit rule for the stand-in servers: starts them on a free loopback port before a test (or a
 * class, as a @ClassRule), points the test JVM's HTTP(S) connections at them and stops them after.
 */
package standin;

import org.junit.rules.ExternalResource;

public class StandInServersRule extends ExternalResource {
	private StandInServers servers;

	public StandInServers servers() {
		return servers;
	}

	@Override
	protected void before() throws Throwable {
		servers = new StandInServers(0);
		servers.useInThisJvm();
	}

	@Override
	protected void after() {
		try {
			servers.stop();
		} catch (java.io.IOException ignored) {
		}
	}
}

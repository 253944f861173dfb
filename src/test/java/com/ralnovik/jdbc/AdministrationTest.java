/*
 * Exercises administration and monitoring calls on CloudConnection against the server that
 * StandInServerTest provides, using a system connection from connect() and a second login as
 * alice. The first test checks that the session list, SQL history, resource reports and cache
 * counts reflect what the two sessions did. The second checks that settings changed through
 * updateConfig show up in getConfigOptions, that reloadConfiguration undoes them, and that alice
 * is refused. The third starts its own CloudServer with port 0, reads the bound port back with
 * getPort, and checks that shutDownServer stops it listening.
 */
package com.ralnovik.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.ralnovik.server.CloudServer;

/** Server administration and monitoring calls through DriverManager. */
public class AdministrationTest extends StandInServerTest {

	@Test
	public void monitoringShowsSessionsAndTheirSql() throws Exception {
		try (Connection conn = connect(); Connection other = DriverManager.getConnection(url(), login("alice", "secret"))) {
			CloudConnection cloud = (CloudConnection) conn;
			((CloudConnection) other).setClientApplication("reports");
			// Running a query on alice's session gives the history and the online user list
			// something to show; the two open sessions account for users.length being 2.
			other.createStatement().executeQuery("select 'from alice'");

			String[] users = cloud.getOnlineUser();
			assertEquals(2, users.length);
			assertTrue(Arrays.toString(users), Arrays.toString(users).contains("alice") && Arrays.toString(users).contains("reports"));
			// With one statement recorded, the range starting at 0 holds it and the range starting
			// at 2 comes back empty.
			assertEquals("select 'from alice'", cloud.getSQLHistorys(0, 1)[0]);
			assertEquals(0, cloud.getSQLHistorys(2, 5).length);

			assertTrue(cloud.getServerVersion().contains("stand-in"));
			assertTrue(cloud.getCpuInfo().contains("processors"));
			assertTrue(Arrays.toString(cloud.getDfsStatus()).contains("free="));
			assertTrue(Arrays.asList(cloud.getSystemOverview()).contains("sessions=2"));
			assertTrue(cloud.getRuntimeReport().contains("memory.used="));
			assertTrue(cloud.getThreadInfo().contains("cloud-session-"));
			ResultSet running = cloud.getRunningSql();
			assertEquals(6, running.getMetaData().getColumnCount());
			// No task is running for this session, so the lookup by its own session time and
			// sequence returns an empty array.
			assertEquals(0, cloud.getRunningTask(cloud.getSessionTime(), cloud.getSessionSequence(), 1).length);

			// Selecting a blob value is expected to leave one cache entry, which resetCaches
			// brings back to zero.
			conn.createStatement().executeQuery("select cast(X'0102' as blob)").next();
			ResultSet cache = cloud.getCache();
			assertTrue(cache.next());
			assertEquals(1, cache.getInt("ENTRIES"));
			cloud.resetCaches();
			cache = cloud.getCache();
			cache.next();
			assertEquals(0, cache.getInt("ENTRIES"));
			cloud.executeGC();
		}
	}

	@Test
	public void settingsReadAndChangedBySystemOnly() throws Exception {
		try (Connection conn = connect(); Connection other = DriverManager.getConnection(url(), login("alice", "secret"))) {
			CloudConnection cloud = (CloudConnection) conn;
			// The returned map's only value is expected to be 1 for the one setting sent.
			assertEquals(Arrays.asList(1), new ArrayList<Integer>(
					cloud.updateConfig(Collections.singletonMap("mapreduce.block.records", "10")).values()));
			assertTrue(Arrays.asList(cloud.getConfigOptions(0)).contains("mapreduce.block.records=10"));
			cloud.setShareQueryArea(true);
			assertTrue(Arrays.asList(cloud.getConfigOptions(0)).contains("share.query.area=true"));
			cloud.reloadConfiguration();
			// After reloadConfiguration the setting reads 1000 again, so changes made through
			// updateConfig do not survive a reload.
			assertTrue(Arrays.asList(cloud.getConfigOptions(0)).contains("mapreduce.block.records=1000"));
			// Each pass tries one privileged call as alice: i 0 reloads, 1 resets caches, 2 shares
			// the query area. Each call must throw an SQLException whose message contains "not
			// permitted"; reaching fail() means the call was allowed.
			for (int i = 0; i < 3; i++) {
				try {
					CloudConnection alice = (CloudConnection) other;
					if (i == 0)
						alice.reloadConfiguration();
					else if (i == 1)
						alice.resetCaches();
					else
						alice.setShareQueryArea(true);
					fail();
				} catch (SQLException e) {
					assertTrue(e.getMessage(), e.getMessage().contains("not permitted"));
				}
			}
		}
	}

	@Test
	public void shutDownStopsTheServer() throws Exception {
		CloudServer stopping = new CloudServer(0).start();
		String url = "jdbc:ralnovik:@localhost:" + stopping.getPort();
		Connection conn = DriverManager.getConnection(url, login("system", "CHANGEME"));
		((CloudConnection) conn).shutDownServer();
		// The pause gives the server time to close its listening socket, and a ConnectException
		// then shows nothing accepts on the port.
		Thread.sleep(200);
		try (Socket socket = new Socket("localhost", stopping.getPort())) {
			fail("still listening");
		} catch (ConnectException e) {
			// stopped
		}
	}
}

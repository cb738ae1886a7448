/*
 * Publishes records through WebLogService and ProductLogService with one broker shared by the
 * whole class, started before the first test and stopped after the last. Each test subscribes to
 * its topic before init, sends, then compares the whole received Properties with one built by
 * props, so a missing or extra key fails. cleanUp runs in finally, so a failed assertion still
 * releases the service.
 */
package edu.valrotra.dmc.jms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Date;
import java.util.Properties;

import javax.jms.MessageConsumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.valrotra.dmc.jms.Message;
import edu.valrotra.dmc.jms.ProductUsageItem;

/**
 * WebLogService and ProductLogService through their own JmsMessageSender, jndi/.bindings and a
 * real broker.
 */
public class LogServiceTest {

	private static final Date ACCESS = new Date(1700000000000L); // 2023-11-14T22:13:20 GMT

	private static EmbeddedBroker broker;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new EmbeddedBroker(true);
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	/**
	 * Reads keyValues as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
	 * the last key.
	 */
	private static Properties props(String... keyValues) {
		Properties props = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) {
			props.put(keyValues[i], keyValues[i + 1]);
		}
		return props;
	}

	@Test
	public void webRecordsArriveAsProperties() throws Exception {
		MessageConsumer consumer = broker.subscribe("UsageStatsTopicDestination");
		WebLogService service = new WebLogService();
		service.init();
		try {
			// START_TIME is one second and END_TIME one hour after ACCESS; the expected record
			// shows every non-null argument as a string under its own key.
			service.send("app-1.0", "web01", ACCESS, "client.example", "10.0.0.1", 1024L, 250L,
					"IU", "ANMO", "BHZ", "00", "M", new Date(1700000001000L),
					new Date(1700003600000L), "none", "curl/8", 200, "alice", "x=1");
			service.send("app-1.0", "web02", ACCESS, null, "10.0.0.2", null, null, null, null,
					null, null, null, null, null, null, null, 404, null, null);

			assertEquals(props("APPLICATION", "app-1.0", "HOST", "web01",
					"ACCESS_DATE", "2023-11-14T22:13:20", "CLIENT_NAME", "client.example",
					"CLIENT_IP", "10.0.0.1", "DATA_SIZE", "1024", "PROCESS_TIME", "250",
					"NETWORK", "IU", "STATION", "ANMO", "CHANNEL", "BHZ", "LOCATION", "00",
					"QUALITY", "M", "START_TIME", "2023-11-14T22:13:21",
					"END_TIME", "2023-11-14T23:13:20", "ERROR_TYPE", "none",
					"USER_AGENT", "curl/8", "HTTP_STATUS", "200", "USERNAME", "alice",
					"EXTRA", "x=1"), EmbeddedBroker.receive(consumer));
			// No key for a null argument, and no CLIENT_NAME taken from the IP.
			assertEquals(props("APPLICATION", "app-1.0", "HOST", "web02",
					"ACCESS_DATE", "2023-11-14T22:13:20", "CLIENT_IP", "10.0.0.2",
					"HTTP_STATUS", "404"), EmbeddedBroker.receive(consumer));
		} finally {
			service.cleanUp();
		}
		// After cleanUp the service refuses to send.
		assertThrows(IllegalStateException.class, () -> service.send(
				"app", "web01", ACCESS, null, null, null, null, null, null, null, null, null,
				null, null, null, null, 200, null, null));
	}

	@Test
	public void productRecordsArriveAsProperties() throws Exception {
		// Product records use a topic of their own.
		MessageConsumer consumer = broker.subscribe("ProductUsageStatsTopicDestination");
		ProductLogService service = new ProductLogService();
		service.init();
		try {
			service.send("app-1.0", "web01", ACCESS, null, "10.0.0.1", "bob", 2048L, "waveform",
					"miniseed", 42L, "download", "ftp", null, "wget");
			// A caller-built item through the LogService interface.
			ProductUsageItem item = new ProductUsageItem();
			item.setApplication("app-2.0");
			item.add("ITEM_ID", "7");
			// Calling through the LogService type covers the interface's send(item) path.
			LogService logService = service;
			logService.send(item);

			// With clientName null, CLIENT_NAME carries the client IP.
			assertEquals(props("APPLICATION", "app-1.0", "HOST", "web01",
					"ACCESS_DATE", "2023-11-14T22:13:20", "CLIENT_NAME", "10.0.0.1",
					"CLIENT_IP", "10.0.0.1", "USERNAME", "bob", "DATA_SIZE", "2048",
					"PRODUCT_TYPE", "waveform", "PRODUCT_SUB_TYPE", "miniseed", "ITEM_ID", "42",
					"ACCESS_TYPE", "download", "ACCESS_SUB_TYPE", "ftp", "USER_AGENT", "wget"),
					EmbeddedBroker.receive(consumer));
			assertEquals(props("APPLICATION", "app-2.0", "ITEM_ID", "7"),
					EmbeddedBroker.receive(consumer));

			// add refuses a key that product records do not take, such as the web record's
			// STATION.
			assertThrows(IllegalArgumentException.class, () -> item.add("STATION", "ANMO"));
			Exception e = assertThrows(Exception.class, () -> service.send((Message) null));
			// The expected text has two spaces after the colon.
			assertEquals("Invalid message:  message cannot be null", e.getMessage());
		} finally {
			service.cleanUp();
		}
	}

}

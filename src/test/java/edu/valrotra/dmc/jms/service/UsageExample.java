package edu.valrotra.dmc.jms.service;

import java.util.Date;

import javax.jms.MessageConsumer;

/**
 * Example: starts an embedded ActiveMQ broker, subscribes to both usage topics through
 * jndi/.bindings, sends one record through each service and prints what arrives.
 */
public class UsageExample {

	public static void main(String[] args) throws Exception {
		EmbeddedBroker broker = new EmbeddedBroker(true);
		try {
			MessageConsumer web = broker.subscribe("UsageStatsTopicDestination");
			MessageConsumer product = broker.subscribe("ProductUsageStatsTopicDestination");

			// As a container would: construct, then the @PostConstruct method.
			WebLogService webLog = new WebLogService();
			ProductLogService productLog = new ProductLogService();
			webLog.init();
			productLog.init();

			webLog.send("example-1.0", "web01", new Date(), null, "127.0.0.1", 1024L, 35L, "IU",
					"ANMO", "BHZ", "00", "M", null, null, null, "example-agent", 200, "alice", null);
			productLog.send("example-1.0", "web01", new Date(), null, "127.0.0.1", "bob", 2048L,
					"waveform", "miniseed", 42L, "download", null, null, "example-agent");

			System.out.println("UsageStatsTopicDestination received: "
					+ EmbeddedBroker.receive(web));
			System.out.println("ProductUsageStatsTopicDestination received: "
					+ EmbeddedBroker.receive(product));

			// The @PreDestroy methods.
			webLog.cleanUp();
			productLog.cleanUp();
		} finally {
			broker.stop();
		}
	}

}

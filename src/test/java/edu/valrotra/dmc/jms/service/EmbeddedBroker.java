package edu.valrotra.dmc.jms.service;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;

/**
 * An embedded, non-persistent ActiveMQ broker for the tests and the example, with a subscriber
 * connection of its own. It points jndi.provider.url at the jndi/.bindings of this project, so
 * services built afterwards find the broker and topics there.
 */
public class EmbeddedBroker {

	/** The broker URL that jndi/.bindings names. */
	public static final String URL = "tcp://localhost:61616";

	public static final String JNDI_DIR = new File("jndi").toURI().toString();

	private final BrokerService broker = new BrokerService();

	private final Connection connection;

	private final Session session;

	/**
	 * Starts the broker; with listen false nothing listens on URL until listen() is called, while
	 * subscribers already connect in-VM.
	 */
	public EmbeddedBroker(boolean listen) throws Exception {
		System.setProperty("jndi.provider.url", JNDI_DIR);
		broker.setPersistent(false);
		broker.setUseJmx(false);
		if (listen) {
			broker.addConnector(URL);
		}
		broker.start();
		broker.waitUntilStarted();

		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(
				"vm://" + broker.getBrokerName() + "?create=false");
		// The published body is a java.util.Properties.
		factory.setTrustedPackages(Arrays.asList("java.util"));
		connection = factory.createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	public void listen() throws Exception {
		broker.startTransportConnector(broker.addConnector(URL));
	}

	/** Closes every connection that came in on URL; the broker listens there again at once. */
	public void dropConnections() throws Exception {
		TransportConnector connector = broker.getTransportConnectors().get(0);
		connector.stop();
		broker.removeConnector(connector);
		listen();
	}

	/**
	 * Subscribes to the topic bound under jndiName in jndi/.bindings. Topic subscriptions are not
	 * durable, so subscribe before sending.
	 */
	public MessageConsumer subscribe(String jndiName) throws Exception {
		Properties env = new Properties();
		env.put("java.naming.factory.initial", "com.sun.jndi.fscontext.RefFSContextFactory");
		env.put("java.naming.provider.url", JNDI_DIR);
		InitialContext jndi = new InitialContext(env);
		try {
			return session.createConsumer((Topic) jndi.lookup(jndiName));
		} finally {
			jndi.close();
		}
	}

	/**
	 * The Properties of the next message, or null if none arrives within two minutes (the sender
	 * retries a lost connection once a minute).
	 */
	public static Properties receive(MessageConsumer consumer) throws Exception {
		ObjectMessage message = (ObjectMessage) consumer.receive(120000);
		return message == null ? null : (Properties) message.getObject();
	}

	public void stop() throws Exception {
		connection.close();
		broker.stop();
		broker.waitUntilStopped();
	}

}

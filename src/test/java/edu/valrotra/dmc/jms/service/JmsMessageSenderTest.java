/*
 * Drives JmsMessageSender against an EmbeddedBroker and checks what a topic subscriber receives.
 * The cases are logging before activation, validation of the bindings directory, queueing while
 * the broker is not listening, dropping past the queue limit, and delivery across a reconnect and
 * a dropped connection. Each test subscribes before activating the sender, since topic
 * subscriptions are not durable. The broker and sender fields belong to one test and are torn down
 * in @After, sender first.
 */
package edu.valrotra.dmc.jms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import javax.jms.MessageConsumer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.valrotra.dmc.jms.WebUsageItem;

public class JmsMessageSenderTest {

	private static final String TOPIC = "UsageStatsTopicDestination";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private EmbeddedBroker broker;

	private JmsMessageSender sender;

	/**
	 * Either field stays null when a test fails early or never creates it; logBeforeActivateThrows
	 * never starts a broker.
	 */
	@After
	public void tearDown() throws Exception {
		if (sender != null) {
			sender.deactivate();
		}
		if (broker != null) {
			broker.stop();
		}
	}

	private static WebUsageItem item(String extra) {
		WebUsageItem item = new WebUsageItem();
		item.setExtra(extra);
		return item;
	}

	/**
	 * receive returns null after two minutes without a message, so a message that never arrives
	 * fails here with a NullPointerException.
	 */
	private static String receivedExtra(MessageConsumer consumer) throws Exception {
		return EmbeddedBroker.receive(consumer).getProperty("EXTRA");
	}

	@Test
	public void logBeforeActivateThrows() {
		// No broker is needed: log is called before activate ever ran.
		sender = new JmsMessageSender(TOPIC);
		assertThrows(IllegalStateException.class, () -> sender.log(item("early")));
	}

	@Test
	public void bindingsDirectoryIsChecked() throws Exception {
		broker = new EmbeddedBroker(true);
		MessageConsumer consumer = broker.subscribe(TOPIC);
		// Without the setter this sender would look in the default directory, which has no
		// bindings.
		System.clearProperty("jndi.provider.url");
		sender = new JmsMessageSender(TOPIC);
		System.setProperty("jndi.provider.url", EmbeddedBroker.JNDI_DIR);

		File file = folder.newFile("plain");
		// A missing path, a plain file and an empty directory; each path is its assertion message,
		// so a failure names it.
		String[] refused = { new File(folder.getRoot(), "missing").getPath(), file.getPath(),
				folder.newFolder("empty").getPath() };
		for (String path : refused) {
			assertThrows(path, IllegalArgumentException.class,
					() -> sender.setJndiBindingsFileDirectory(path));
		}

		// The relative jndi directory is the one JNDI_DIR points at, so this sender finds the
		// bindings although the property was cleared when it was built.
		sender.setJndiBindingsFileDirectory("jndi");
		sender.activate();
		sender.log(item("through the directory"));
		assertEquals("through the directory", receivedExtra(consumer));
	}

	@Test
	public void messagesWaitForTheBrokerToListen() throws Exception {
		broker = new EmbeddedBroker(false);
		MessageConsumer consumer = broker.subscribe(TOPIC);
		sender = new JmsMessageSender(TOPIC);
		sender.activate();
		sender.log(item("queued"));
		// Lets the first connect fail; the worker then retries once a minute.
		Thread.sleep(1000);
		broker.listen();
		// receive waits up to two minutes, longer than the one-minute retry.
		assertEquals("queued", receivedExtra(consumer));
	}

	@Test
	public void messagesPastMaxQueueSizeAreDropped() throws Exception {
		broker = new EmbeddedBroker(true);
		MessageConsumer consumer = broker.subscribe(TOPIC);
		final CountDownLatch taken = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// Holds the worker while it publishes, so the queue fills behind it.
		WebUsageItem blocker = new WebUsageItem() {
			@Override
			public java.util.Properties getProperties() {
				taken.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return super.getProperties();
			}
		};
		blocker.setExtra("blocker");
		sender = new JmsMessageSender(TOPIC);
		sender.setMaxQueueSize(1);
		sender.activate();
		sender.log(blocker);
		taken.await();
		// The queue takes messages while it holds no more than one: "c" is dropped.
		sender.log(item("a"));
		sender.log(item("b"));
		sender.log(item("c"));
		release.countDown();

		assertEquals("blocker", receivedExtra(consumer));
		assertEquals("a", receivedExtra(consumer));
		assertEquals("b", receivedExtra(consumer));
		// Once the queue drains, log accepts again.
		sender.log(item("d"));
		assertEquals("d", receivedExtra(consumer));
	}

	@Test
	public void messagesArriveAcrossTheReconnect() throws Exception {
		broker = new EmbeddedBroker(true);
		MessageConsumer consumer = broker.subscribe(TOPIC);
		sender = new JmsMessageSender(TOPIC);
		// A one-millisecond JMS timeout; both messages must still arrive, each before the next
		// log.
		sender.setJmsTimeoutMillis(1);
		sender.activate();
		sender.log(item("first"));
		assertEquals("first", receivedExtra(consumer));
		sender.log(item("second"));
		assertEquals("second", receivedExtra(consumer));
	}

	@Test
	public void messagesArriveAfterTheConnectionDrops() throws Exception {
		broker = new EmbeddedBroker(true);
		MessageConsumer consumer = broker.subscribe(TOPIC);
		sender = new JmsMessageSender(TOPIC);
		sender.activate();
		sender.log(item("before"));
		assertEquals("before", receivedExtra(consumer));
		broker.dropConnections();
		// Lets the sender see the drop; this message fails on the dropped connection.
		Thread.sleep(1000);
		sender.log(item("lost"));
		// The first message received must be after, so lost must not arrive ahead of it.
		sender.log(item("after"));
		assertEquals("after", receivedExtra(consumer));
	}

}

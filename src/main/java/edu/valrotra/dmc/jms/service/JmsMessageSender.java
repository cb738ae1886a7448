package edu.valrotra.dmc.jms.service;

import edu.valrotra.dmc.jms.Message;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;
import java.util.TimeZone;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * <p>
 * JmsMessageSender
 * </p>
 *
 * JmsMessageSender holds messages in an in-memory queue and uses a worker
 * thread to publish them to a JMS topic, (re)connecting as needed. This keeps
 * (re)connecting to JMS out of the web application and buffers messages so the
 * application is not slowed down when the JMS server is unavailable.
 */
public class JmsMessageSender implements MessageSender {

	private Logger logger = Logger.getLogger(JmsMessageSender.class);

	/* messages waiting to be sent */
	private final LinkedList<Message> queue = new LinkedList<Message>();

	/**
	 * Once the queue holds more than this many messages, log() drops new ones instead of blocking.
	 * A value below 1 removes the limit.
	 */
	private int maxQueueSize = 10000;

	/**
	 * Set by activate() and cleared by deactivate(). While it is false, log() throws and the
	 * worker loop exits.
	 */
	private volatile boolean alive = false;

	/**
	 * A connection older than this is closed and reopened before the next publish. The age is
	 * measured from connect time, not from the last use.
	 */
	private long jmsTimeoutMillis = 300000; // 5 minutes

	/**
	 * Default JNDI directory. The jndi.provider.url system property overrides it, and
	 * setJndiBindingsFileDirectory() replaces it again.
	 */
	private String providerURL = "file:////opt/dmc/jndi";

	private TopicConnection topicConnection = null;

	private TopicSession topicSession = null;

	private TopicPublisher topicPublisher = null;

	private String topicDestination;

	public JmsMessageSender(String topicDestination) {
		this.topicDestination = topicDestination;

		if (System.getProperty("jndi.provider.url") != null) {
			providerURL = System.getProperty("jndi.provider.url");
		}
		logger.info("providerURL: " + providerURL);
	}

	public String getTopicDestination() {
		return topicDestination;
	}

	public void setJmsTimeoutMillis(long msec) {
		if (msec <= 0) {
			logger.info("setJmsTimeoutMillis called with " + msec
					+ ". Defaulting to one year!");
			// A non-positive value means the connection is effectively never recycled: 365 * 24 *
			// 3600 * 1000 = 31,536,000,000 ms. The long suffixes keep this product from
			// overflowing int.
			msec = (365l * 24l * 3600l * 1000l);
		}
		jmsTimeoutMillis = msec;
		logger.debug("jms timeout set to: " + jmsTimeoutMillis + " milliseconds");

	}

	/**
	 * Set the path to the directory containing the bindings file.
	 * 
	 * @param jndiBindingsFileDirectory
	 */
	public void setJndiBindingsFileDirectory(String jndiBindingsFileDirectory)
			throws IllegalArgumentException {

		/* check that the file exists */
		File bindingsDir = new File(jndiBindingsFileDirectory);
		if (bindingsDir.exists() == false) {
			throw new IllegalArgumentException("bindings directory: "
					+ bindingsDir.getAbsolutePath() + " does not exist");
		}

		if (bindingsDir.isDirectory() == false) {
			throw new IllegalArgumentException(
					"bindings path: " + bindingsDir.getAbsolutePath()
							+ " is not a directory");
		}

		// The file-system JNDI context reads its bindings from a file named .bindings inside this
		// directory.
		File bindingsFile = new File(bindingsDir, ".bindings");
		if (bindingsFile.exists() == false) {
			throw new IllegalArgumentException("cannot locate: "
					+ bindingsFile.getAbsolutePath());
		}

		// Converted to a file: URL, which is the form used for java.naming.provider.url.
		URI uri = bindingsDir.toURI();
		URL url;
		try {
			url = uri.toURL();
		} catch (MalformedURLException ex) {
			throw new IllegalArgumentException("cannot find URL from: "
					+ jndiBindingsFileDirectory, ex);
		}

		/* the JNDI provider URL points at the bindings directory */
		providerURL = url.toString();

	}

	/**
	 * Limits the number of messages held while JMS is unavailable; once the
	 * queue is full, further messages are dropped. A value below 1 means no
	 * limit.
	 * 
	 * @param maxQueueSize
	 */
	public void setMaxQueueSize(int maxQueueSize) {
		this.maxQueueSize = maxQueueSize;

	}

	public int getMaxQueueSize() {
		return maxQueueSize;
	}

	/**
	 * Formats a date as ISO 8601 with milliseconds, in the given time zone or
	 * the default one if null.
	 */
	private static String formatDateISO8601(Date date, TimeZone timeZone) {
		// A new formatter is created per call because SimpleDateFormat is not thread-safe. With a
		// null time zone, the JVM default zone is used.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		if (timeZone != null) {
			format.setTimeZone(timeZone);
		}
		return format.format(date);
	}

	public void activate() {
		// Set before the worker starts so its while (alive) loop does not exit at once. Each call
		// starts one more worker thread.
		alive = true;
		QueueWorker worker = new QueueWorker("JmsQueueWorker:"
				+ formatDateISO8601(new Date(), null));
		worker.start();

		logger.debug("QueueWorker started JMS");
	}

	public void log(Message message) {

		synchronized (queue) {
			// Logging before activate() or after deactivate() throws an exception instead of
			// silently dropping the message.
			if (alive == false) {
				throw new IllegalStateException("not alive");
			}
			/* if the queue is full */
			if (queue.size() > maxQueueSize && maxQueueSize >= 1) {
				// The message is discarded; only this warning records it.
				logger.warn("Local JMS Queue is full: dropping message: "
						+ message);
			}
			else {
				queue.addLast(message);
				// Wakes the worker if it is waiting on an empty queue.
				queue.notify();
			}
		}
		if (queue.size() > 1000) {
			logger.info("queue: " + queue.size());
		}
	}

	public void deactivate() {
		logger.debug("shutting down jms usage logging");

		synchronized (queue) {
			// Cleared under the queue lock and followed by notify, so a waiting worker wakes, sees
			// it and leaves its loop.
			alive = false;
			queue.notify();
		}
	}

	/**
	 * Time of the last successful connect. Null means no connection is open.
	 */
	Date lastConnectDate = null;

	/**
	 * get a JMS connection if one is not already established or the connection
	 * has timed out.
	 *
	 * @return true if successful, false if unable to connect.
	 */
	private boolean reconnectToJms() {
		// Never throws. Any failure is logged and returned as false, so the worker retries instead
		// of dying.
		try {
			return _reconnectToJms();
		} catch (Throwable t) {
			logger.error("unexpected error connecting to JMS: ", t);
		}
		return false;
	}

	private boolean _reconnectToJms() {

		boolean status = false;

		/*
		 * if we've opened a connection recently use it, otherwise open a new
		 * connection.
		 */
		if (lastConnectDate != null) {
			Date now = new Date();
			long delta = now.getTime() - lastConnectDate.getTime();
			// A connection younger than the timeout is reused. For example, with the 300000 ms
			// default, a connection made 4 minutes ago is kept.
			if (delta < jmsTimeoutMillis) {
				return true;
			}

		}

		/*
		 * throw away the existing connection, we'll set up new ones since our
		 * connection has timed out
		 */
		closeJms();

		// Uses the file-system JNDI provider, reading from the bindings directory in providerURL.
		Properties env = new Properties();
		env.put("java.naming.factory.initial",
				"com.sun.jndi.fscontext.RefFSContextFactory");
		env.put("java.naming.provider.url", providerURL);

		/* Get a JNDI Initial Context. */
		InitialContext jndi = null;
		try {

			jndi = new InitialContext(env);

			// The connection factory name is fixed; only the topic name comes from the
			// constructor.
			TopicConnectionFactory topicConnectionFactory = (TopicConnectionFactory) jndi
					.lookup("BlockingUsageTopicConnectionFactory");
			topicConnection = topicConnectionFactory.createTopicConnection();
			// The session is non-transacted, so each publish goes out on its own with no commit.
			topicSession = topicConnection.createTopicSession(false,
					Session.AUTO_ACKNOWLEDGE);

			Topic topic = (Topic) jndi.lookup(topicDestination);

			topicPublisher = topicSession.createPublisher(topic);

			logger.debug("successfully (re)connected to JMS");
			// Stamped only after all three objects exist, so a partial setup never counts as
			// connected.
			lastConnectDate = new Date();
			status = true;
		} catch (JMSException e) {
			logger.fatal("error activating jms", e);
		} catch (NamingException e) {
			logger.fatal("error activating jms", e);
		} catch (RuntimeException e) {
			logger.fatal("error activating jms", e);
		} finally {
			try {
				jndi.close();
			} catch (Exception nothingToDo) {
			}
		}

		// On failure, whatever was created before the error is closed and all three fields are
		// nulled. This keeps the all-or-none rule that closeJms() checks.
		if (status == false) {
			if (topicPublisher != null) {
				try {
					topicPublisher.close();
				} catch (Exception nothingToDO) {
				}
			}

			if (topicSession != null) {
				try {
					topicSession.close();
				} catch (Exception nothingToDO) {
				}
			}

			if (topicConnection != null) {
				try {
					topicConnection.close();
				} catch (Exception nothingToDO) {
				}
			}

			topicPublisher = null;
			topicSession = null;
			topicConnection = null;

		}

		return status;
	}

	private void closeJms() {

		/*
		 * either all connections are set or none are.
		 */
		int nullCount = 0;
		// The publisher, session and connection are expected to be all set or all null. A mix is
		// logged as fatal but is still closed.
		if (topicPublisher == null) {
			nullCount++;
		}
		if (topicSession == null) {
			nullCount++;
		}
		if (topicConnection == null) {
			nullCount++;
		}
		if (nullCount == 3) {
			return;
		}
		else if (nullCount != 0) {
			logger.fatal("closeJms() assert failed for JMS connections "
					+ topicPublisher + ", " + topicSession + "," + topicConnection);
		}

		logger.debug("closing existing JMS connection");
		try {
			_closeJms();
		} catch (Throwable t) {
			logger.error("closeJms() threw unexcepted exception: ", t);
		}
	}

	private void _closeJms() {

		// Cleared first so the next reconnect always builds new objects.
		lastConnectDate = null;

		// Closed in reverse order of creation: publisher, then session, then connection. An error
		// closing one does not stop the others from being closed.
		if (topicPublisher != null) {
			try {
				topicPublisher.close();
			} catch (Exception e) {
				logger.error("error closing topicPublisher: ", e);
			}
		}
		else {
			logger.debug("topicPublisher = null");
		}

		if (topicSession != null) {
			try {
				topicSession.close();
			} catch (Exception e) {
				logger.error("error closing topicSession: ", e);
			}
		}
		else {
			logger.debug("topicSession = null");
		}

		if (topicConnection != null) {
			try {
				topicConnection.close();
			} catch (Exception e) {
				logger.error("error closing topicConnection: ", e);
			}
		}
		else {
			logger.debug("topicConnection = null");
		}

		topicPublisher = null;
		topicSession = null;
		topicConnection = null;

	}

	/**
	 * <p>
	 * QueueWorker
	 * <p>
	 * Thread that takes messages off the queue and publishes them to JMS.
	 */
	private class QueueWorker extends Thread {

		public QueueWorker(String name) {
			super(name);
		}

		@Override
		public void run() {
			// Catches everything so a crash is logged; the thread then ends.
			try {
				_run();
			} catch (Throwable t) {
				logger.error("RUN LOOP CRASHED!", t);
			} finally {
				logger.info("JmsQueueWorker thread exiting");
			}
		}

		private void _run() {

			// fetch next item from queue and post

			while (alive) {

				/* get the next message on our queue */
				Message message = null;
				synchronized (queue) {

					/*
					 * if queue is empty then we're going to wait here until
					 * someone puts one in.
					 */
					while (queue.isEmpty() && alive) {

						boolean needToClose = false;

						try {
							logger.debug("calling queue.wait(60000l);");
							// A bounded wait, so the connection's age is rechecked at least once a
							// minute while idle.
							queue.wait(60000l); /* wait a minute max */
							logger.debug("wait() returned");

							if (alive == false) {
								break;
							}

							if (lastConnectDate != null) {
								Date now = new Date();
								long delta = now.getTime() - lastConnectDate.getTime();
								if (delta >= jmsTimeoutMillis) {
									logger.debug(
											"JMS has timed out. Connection should close now.");
									// Leaving the loop with the queue still empty leaves message
									// null, and a null message below means close the connection.
									needToClose = true;
								}
							}

						} catch (InterruptedException ie) {
							// The interrupt is logged and the wait is retried.
							logger.error("??", ie);
						}

						if (needToClose) {
							break;
						}

					}

					if (alive == false) {
						break;
					}

					/*
					 * a null message means disconnect from JMS. Otherwise...
					 */
					if (queue.isEmpty() == false) {
						message = queue.removeFirst();
					}

				}

				/*
				 * we need to check if someone has shutdown our JmsQueueWorker.
				 * If so then we have no choice.
				 */
				if (alive == false) {
					break;
				}

				/*
				 * if message is null then we are going to disconnect.
				 */
				if (message == null) {
					// The connection has been idle past its timeout: close it, then block with no
					// time limit until a message arrives or deactivate() is called.
					closeJms();

					/* after we've disconnected from JMS we'll wait for a msg */
					synchronized (queue) {

						while (queue.isEmpty() && alive) {
							try {
								logger.debug("calling queue.wait()");
								// No timeout is needed here because there is no open connection
								// left to age out.
								queue.wait();
								logger.debug("wait completed");

								if (alive == false) {
									break;
								}

							} catch (InterruptedException ie) {
								logger.error("??", ie);
							}
						}

						if (alive == false) {
							break;
						}

						// The loop above ends only when a message is present or alive is false, so
						// removeFirst() always has an element here.
						message = queue.removeFirst();
					}

				}

				/* OK, we have a message now connect if we're not already */
				while (reconnectToJms() == false) {

					// Retries once a minute, sleeping in 5 second steps, so that deactivate() is
					// noticed within about 5 seconds. Messages keep queuing meanwhile.
					long stopTime = System.currentTimeMillis() + (60l * 1000l);

					logger.warn(
							"unable to connecto to JMS, will try again in 60 seconds");

					/* wait 60 seconds */
					try {
						do {
							Thread.sleep(5000);

							/*
							 * we need to check if someone has shutdown our
							 * JmsQueueWorker
							 */
							if (alive == false) {
								logger.info(
										"alive = false, giving up on reconnecting to JMS");
								// The message already taken off the queue is not sent.
								return;
							}
						} while (System.currentTimeMillis() < stopTime);

					} catch (InterruptedException e) {
					}
				}

				/*
				 * this should never happen, but if it does we'll know about it
				 */
				if (message == null) {
					logger.fatal("USAGEITEM is NULL!!!!!!!!!!!!!!!!!!!!!!!!!");
				}

				try {
					logger.debug("sending to JMS: " + message);

					/*
					 * OK, we are connected, send our message to JMS
					 */
					ObjectMessage objMessage = topicSession.createObjectMessage();

					// Only the item's Properties are published, so the receiver gets plain
					// key-value pairs, not the item class.
					objMessage.setObject(message.getProperties());

					topicPublisher.publish(objMessage);

				} catch (JMSException ex) {
					// The message is not requeued; the worker moves on to the next one. The connection
					// is closed so that the next message reconnects.
					logger.error("unable to log message", ex);
					closeJms();
				}
			}

			/*
			 * we are exiting now, close any connections
			 */
			closeJms();

		}
	}

}

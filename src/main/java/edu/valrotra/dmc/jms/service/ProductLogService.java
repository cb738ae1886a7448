package edu.valrotra.dmc.jms.service;

import edu.valrotra.dmc.jms.Message;
import edu.valrotra.dmc.jms.ProductUsageItem;

import java.util.Date;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;

/**
 * Data Product Usage Logging Interface. An instance of JmsMessageSender
 * manages a connection to the JMS logging server. The init and destroy
 * methods activate and deactivate Usage Logging.
 */
public class ProductLogService implements LogService {

	private Logger logger = Logger.getLogger(ProductLogService.class);

	/**
	 * Each service owns its own sender and worker thread, publishing to the topic bound under this
	 * JNDI name.
	 */
	private JmsMessageSender usageLogQueue = new JmsMessageSender(
			"ProductUsageStatsTopicDestination");

	/**
	 * Activate product usage logging Queue.
	 */
	@PostConstruct
	public void init() throws Exception {
		// Must run before any send(), because the sender's log() throws until it has been
		// activated.
		usageLogQueue.activate();
		logger.info("UsageLogQueues are activated in logService... ");
	}

	@PreDestroy
	public void cleanUp() throws Exception {
		if (usageLogQueue != null){
			// After this, send() fails with IllegalStateException from the sender.
			usageLogQueue.deactivate();
		}
		logger.info("UsageLogQueues are destroyed by shutdown. logService!");
	}

	/**
	 * Constructs and sends a ProductUsageItem
	 * 
	 * @param application
	 *            (required) - id and version for this application.
	 * @param host
	 *            (required) - name of the webhost.
	 * @param accessDate
	 *            (required) - time of service request
	 * @param clientIP
	 *            (required) - non-inferred client ip
	 * @param username
	 *            (optional) - username making the request
	 * @param dataSize
	 *            size of response in bytes
	 * @param errString
	 *            error type
	 */
	public void send(String application, String host, Date accessDate,
					 String clientName, String clientIP, String username,
					 Long dataSize, String productType, String productSubType,
					 Long itemId, String accessType, String accessSubType,
					 String errString, String userAgent)
			throws Exception {

		// Null arguments are skipped by the setters, so optional fields stay out of the published
		// properties.
		ProductUsageItem message = new ProductUsageItem();

		message.setApplication(application);
		message.setHost(host);
		message.setAccessDate(accessDate);
		message.setClientIP(clientIP);
		// Client name is optional: when it is null, the client IP is published as CLIENT_NAME.
		message.setClientName(clientName);
		message.setUserName(username);
		message.setDataSize(dataSize);
		
		message.setProductType(productType);
		message.setProductSubType(productSubType);
		message.setItemId(itemId);
		message.setAccessType(accessType);
		message.setAccessSubType(accessSubType);
		message.setErrorType(errString);
		message.setUserAgent(userAgent);
		send(message);
	}

	public void send(Message message) throws Exception {

		if (message == null) {
			throw new Exception("Invalid message:  message cannot be null");
		}
		// Returns once the message is queued; publishing happens later on the sender's worker
		// thread. If the queue is full, the message is dropped with only a warning.
		usageLogQueue.log(message);

	}
}

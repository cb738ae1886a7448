/*
 * Publishes web usage records through one JMS message sender bound to the
 * "UsageStatsTopicDestination" destination. The sender is built in the constructor, activated by
 * init after construction and deactivated by cleanUp at shutdown, so sends belong between these
 * container callbacks. The long send overload fills a WebUsageItem and passes it to the Message
 * overload, which logs it through the sender.
 */
package edu.valrotra.dmc.jms.service;

import edu.valrotra.dmc.jms.Message;
import edu.valrotra.dmc.jms.WebUsageItem;

import java.util.Date;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;

public class WebLogService implements LogService {

	private Logger logger = Logger.getLogger(WebLogService.class);

	private JmsMessageSender usageLogQueue;

	public WebLogService() {
		usageLogQueue = new JmsMessageSender("UsageStatsTopicDestination");
	}

	@PostConstruct
	public void init() throws Exception {
		usageLogQueue.activate();
		logger.info("UsageLogQueues are activated in logService... ");
	}

	@PreDestroy
	public void cleanUp() throws Exception {
		if (usageLogQueue != null) {
			usageLogQueue.deactivate();
		}
		logger.info("UsageLogQueues are destroyed by shutdown. logService!");
	}

	/**
	 * Arguments are copied into the item one to one without checks, so null values reach the
	 * message as given.
	 */
	public void send(String application, String host, Date accessDate, String clientName, String clientIP,
			Long dataSize, Long processTime, String network, String station, String channel, String location,
			String quality, Date startTime, Date endTime, String errorType, String userAgent, int httpStatus,
			String username, String extra) throws Exception {
		WebUsageItem message = new WebUsageItem();
		message.setApplication(application);
		message.setHost(host);
		message.setAccessDate(accessDate);
		message.setClientIP(clientIP);
		message.setClientName(clientName);
		message.setDataSize(dataSize);
		message.setProcessTime(processTime);
		message.setNetwork(network);
		message.setStation(station);
		message.setChannel(channel);
		message.setLocation(location);
		message.setQuality(quality);
		message.setStartTime(startTime);
		message.setEndTime(endTime);
		message.setErrorType(errorType);
		message.setUserAgent(userAgent);
		message.setHttpStatus(httpStatus);
		message.setUserName(username);
		message.setExtra(extra);
		// Delegating keeps one path to the sender for built items and for callers passing their
		// own Message.
		send(message);
	}

	public void send(Message message) throws Exception {
		// Exceptions from the sender are not caught here and reach the caller.
		usageLogQueue.log(message);
	}

}

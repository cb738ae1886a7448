package edu.valrotra.dmc.jms.service;

import edu.valrotra.dmc.jms.Message;

/**
 * <p>
 * MessageSender
 * </p>
 *
 * Interface for an in-memory queue that holds messages and sends them to JMS
 * when JMS becomes available.
 *
 */
public interface MessageSender {

	/**
	 *
	 * @param usageItem
	 */
	public void log(Message usageItem);

	/**
	 * Must be called before log(); JmsMessageSender throws otherwise.
	 */
	public void activate();

	public void deactivate();

}

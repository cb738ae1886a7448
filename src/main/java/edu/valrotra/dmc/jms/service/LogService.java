package edu.valrotra.dmc.jms.service;

import edu.valrotra.dmc.jms.Message;

/**
 * DMC JMS Usage logging interface.
 *  The design is that the common functionality be placed here 
 *  that Usage Logger Services may be implemented with different 
 *  values to the UsageItems.
 */
public interface LogService{

	/**
	 * 
	 * @param item
	 */
	public void send(Message item) throws Exception;
	
}

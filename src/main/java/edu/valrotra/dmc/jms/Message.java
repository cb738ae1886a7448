package edu.valrotra.dmc.jms;

import java.util.Properties;
import java.util.Set;

/**
 * A usage record whose non-null properties are what gets published to JMS.
 */
public interface Message {
	
	/**
	 * return properties if all the non-null values converted as string
	 * 
	 * @return
	 */
	public Properties getProperties();
	
	/**
	 * Return the property keys
	 * 
	 * @return
	 */
	public Set<String> getPropertyKeys();
	
	/**
	 * Add a property
	 * 
	 * @param key
	 * @param value
	 * @throws IllegalArgumentException
	 */
	public void add(String key, String value);


}

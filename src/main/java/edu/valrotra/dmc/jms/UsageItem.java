/*
 * Holds the fields common to all usage records and mirrors each set value into a string-keyed map,
 * which subclasses turn into Properties. The constructor registers every allowed key with a null
 * value, and add refuses any key not already present. Subclasses must therefore register their own
 * keys in their constructors before their setters run. Setters skip null input, keep the typed
 * value in a field and store a string form in the map, with dates formatted in GMT.
 */
package edu.valrotra.dmc.jms;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

/**
 * UsageItem contains the values that will be packaged into a Message object.
 * UsageItem essentially is a HashMap of values.
 *
 */
public abstract class UsageItem implements Message {

	/**
	 * A key mapped to null means allowed but unset; getProperties in both subclasses skips such
	 * entries.
	 */
	protected Map<String, Object> properties = new HashMap<String, Object>();

	private Date accessDate;

	private String application;

	private String host;

	private String userAgent;

	private String userName;

	private String clientName;

	private String clientIP;

	private Long dataSize;

	private String errorType;

	public abstract Properties getProperties();
	
	/**
	 * Gives second-precision text with no zone suffix, in GMT whatever the JVM default zone is; a
	 * new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
	 */
	protected String formatDate(Date date) {
		String pattern = "yyyy-MM-dd'T'HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String ts = sdf.format(date);
		return ts;
	}

	public UsageItem() {

		// These nine keys are the only ones add accepts unless a subclass registers more.
		properties.put("APPLICATION", null);
		properties.put("HOST", null);
		properties.put("ACCESS_DATE", null);
		properties.put("CLIENT_NAME", null);
		properties.put("CLIENT_IP", null);
		properties.put("USERNAME", null);
		properties.put("DATA_SIZE", null);
		properties.put("USER_AGENT", null);
		properties.put("ERROR_TYPE", null);

	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {

		if (application == null)
			return;

		this.application = application;
		this.add("APPLICATION", application);
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {

		if (host == null)
			return;

		this.host = host;
		this.add("HOST", host);
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {

		if (userAgent == null)
			return;

		this.userAgent = userAgent;
		this.add("USER_AGENT", userAgent);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {

		if (userName == null)
			return;

		this.userName = userName;
		this.add("USERNAME", userName);
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {

		if (clientName == null)
			return;

		this.clientName = clientName;
		this.add("CLIENT_NAME", clientName);
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {

		if (clientIP == null)
			return;

		this.clientIP = clientIP;
		this.add("CLIENT_IP", clientIP);
	}

	public Long getDataSize() {
		return dataSize;
	}

	public void setDataSize(Long dataSize) {

		if (dataSize == null)
			return;

		this.dataSize = dataSize;
		// Stores the decimal text, e.g. 2048 becomes "2048"; the field keeps the Long.
		this.add("DATA_SIZE", dataSize + "");
	}

	public String getErrorType() {
		return errorType;
	}

	public void setErrorType(String errorType) {

		if (errorType == null)
			return;

		this.errorType = errorType;
		this.add("ERROR_TYPE", errorType);
	}

	public Date getAccessDate() {
		return accessDate;
	}

	public void setAccessDate(Date accessDate) {

		if (accessDate == null)
			return;
		this.accessDate = accessDate;
		// The field keeps the Date while the map gets only its GMT text, so the two can differ in
		// time zone when read back.
		String ts = formatDate(accessDate);

		this.add("ACCESS_DATE", ts);

	}
	
	/**
	 * Add a property
	 * 
	 * @param key
	 * @param value
	 * @throws IllegalArgumentException
	 */
	public void add(String key, String value) throws IllegalArgumentException {

		// Only the key is checked; a null value is allowed and returns the key to unset, so
		// getProperties leaves it out.
		if (properties.containsKey(key) == false) {
			throw new IllegalArgumentException("Invalid property key [" + key
					+ "]");
		}
		properties.put(key, value);
	}
	
	public Set<String> getPropertyKeys() {
		// Returns the map's live key-set view, so removing a key through it also makes add reject
		// that key afterwards.
		return properties.keySet();
	}

}

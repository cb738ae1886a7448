/*
 * Extends the base usage record with web request fields: HTTP status, processing time, network,
 * station, channel, location, quality, start and end times, and a free-text extra. The constructor
 * registers these ten keys after the base keys so that add accepts them. Each setter ignores null,
 * keeps the typed value and writes its string form to the map. Dates go through the base GMT
 * formatter. Unlike the product variant, getProperties adds no client-name fallback.
 */
package edu.valrotra.dmc.jms;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * UsageItem contains the values of the JMS Message as key-value pairs in a
 * HashMap. See {@link edu.valrotra.dmc.jms.UsageItem for complete description} .
 * 
 * This class specializes UsageItem and adds these fields:
 * 
 * HttpStatus ProcessTime Network Station Channel Location Quality StartTime
 * EndTime Extra
 * 
 */

public class WebUsageItem extends UsageItem {

	private Long processTime;

	private Integer httpStatus;

	private String network;

	private String station;

	private String channel;

	private String location;

	private Date startTime;

	private Date endTime;

	private String quality;

	private String extra;
	
	public WebUsageItem() {

		// These puts must run before any setter for these keys, otherwise add throws
		// IllegalArgumentException.
		properties.put("HTTP_STATUS", null);
		properties.put("PROCESS_TIME", null);
		properties.put("NETWORK", null);
		properties.put("STATION", null);
		properties.put("CHANNEL", null);
		properties.put("LOCATION", null);
		properties.put("QUALITY", null);
		properties.put("START_TIME", null);
		properties.put("END_TIME", null);
		properties.put("EXTRA", null);

	}

	public Long getProcessTime() {
		return processTime;
	}

	public void setProcessTime(Long processTime) {

		if (processTime == null)
			return;

		this.processTime = processTime;
		// Stored as decimal text, e.g. 150 becomes "150".
		this.add("PROCESS_TIME", processTime + "");
	}

	public Integer getHttpStatus() {
		return httpStatus;
	}

	public void setHttpStatus(Integer httpStatus) {

		if (httpStatus == null)
			return;

		this.httpStatus = httpStatus;
		// The status code is stored as text, e.g. 404 becomes "404".
		this.add("HTTP_STATUS", httpStatus + "");

	}

	public String getNetwork() {
		return network;
	}

	public void setNetwork(String network) {

		if (network == null)
			return;

		this.network = network;
		this.add("NETWORK", network);
	}

	public String getStation() {
		return station;
	}

	public void setStation(String station) {
		if (station == null)
			return;

		this.station = station;
		this.add("STATION", station);
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {

		if (channel == null)
			return;

		this.channel = channel;
		this.add("CHANNEL", channel);
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {

		if (location == null)
			return;

		this.location = location;
		this.add("LOCATION", location);
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {

		if (startTime == null)
			return;

		this.startTime = startTime;
		// START_TIME holds second-precision GMT text, while the field keeps the full Date,
		// including its milliseconds.
		String ts = formatDate(startTime);
		this.add("START_TIME", ts);

	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {

		if (endTime == null)
			return;

		this.endTime = endTime;
		// Uses the same formatter as START_TIME, so the two timestamps compare as text only to the
		// second.
		String ts = formatDate(endTime);
		this.add("END_TIME", ts);

	}

	public String getQuality() {
		return quality;
	}

	public void setQuality(String quality) {

		if (quality == null)
			return;
		this.quality = quality;
		this.add("QUALITY", quality);
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {

		if (extra == null)
			return;

		this.extra = extra;
		this.add("EXTRA", extra);
	}

	@Override
	public Properties getProperties() {
		if (properties == null)
			return null;
		
		Properties props = new Properties();
		// Registered but unset keys hold null and are skipped. This filter is also required
		// because Properties, as a Hashtable, throws NullPointerException on a null value.
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			Object value = entry.getValue();
			if (value != null) {
				props.put(entry.getKey(), value);
			}
		}
		return props;
	}

}

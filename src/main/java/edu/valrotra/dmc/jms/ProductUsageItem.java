/*
 * Extends the base usage record with product and access fields. The constructor registers their
 * keys so that add accepts them. Each setter ignores null, keeps the value in its field and writes
 * it to the shared map through add. getProperties copies only the set entries and fills a missing
 * client name from the client IP.
 */
package edu.valrotra.dmc.jms;

import java.util.Map;
import java.util.Properties;

/**
 * UsageItem contains the values of the JMS Message as key-value pairs in a
 * HashMap. See {@link edu.valrotra.dmc.jms.UsageItem for complete description} .
 * 
 * This class specializes UsageItem and adds these fields:
 * 
 * ProductType ProductSubType AccessType AccessSubType ItemId
 * 
 */
public class ProductUsageItem extends UsageItem {

	private String productType;

	private String productSubType;

	private String accessType;

	private String accessSubType;

	private Long itemId;

	public ProductUsageItem() {

		// Runs after the base constructor, so the map already holds the base keys; a null value
		// marks a key as allowed but unset.
		properties.put("PRODUCT_TYPE", null);
		properties.put("PRODUCT_SUB_TYPE", null);
		properties.put("ACCESS_TYPE", null);
		properties.put("ACCESS_SUB_TYPE", null);
		properties.put("ITEM_ID", null);

	}

	public String getProductType() {

		return productType;
	}

	public void setProductType(String productType) {
		// A null argument leaves the field and the map entry unchanged, so a value once set cannot
		// be cleared through a setter.
		if (productType == null)
			return;

		this.productType = productType;
		this.add("PRODUCT_TYPE", productType);
	}

	public String getProductSubType() {
		return productSubType;
	}

	public void setProductSubType(String productSubType) {

		if (productSubType == null)
			return;

		this.productSubType = productSubType;
		this.add("PRODUCT_SUB_TYPE", productSubType);
	}

	public String getAccessType() {
		return accessType;
	}

	public void setAccessType(String accessType) {

		if (accessType == null)
			return;

		this.accessType = accessType;
		this.add("ACCESS_TYPE", accessType);
	}

	public String getAccessSubType() {
		return accessSubType;
	}

	public void setAccessSubType(String accessSubType) {

		if (accessSubType == null)
			return;

		this.accessSubType = accessSubType;
		this.add("ACCESS_SUB_TYPE", accessSubType);
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		if (itemId == null)
			return;

		this.itemId = itemId;
		// The map gets the decimal text, e.g. 42 becomes "42".
		this.add("ITEM_ID", itemId + "");
	}

	@Override
	public Properties getProperties() {
		if (properties == null)
			return null;

		Properties props = new Properties();
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			Object value = entry.getValue();
			if (value != null) {
				props.put(entry.getKey(), value);
			}
		}
		if (properties.get("CLIENT_NAME") == null) {
			if (properties.get("CLIENT_IP") != null) {
				props.put("CLIENT_NAME", properties.get("CLIENT_IP"));
			}
		}
		return props;
	}

}

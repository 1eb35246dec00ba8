package com.tibco.tge.deploy.descriptor.impl;

import com.tibco.tge.deploy.descriptor.Configuration;

import org.json.JSONObject;

/**
 * A deploy descriptor that keeps the "configuration" member of its entry.
 */
public abstract class ConfigurableDeployDescriptorImpl {

	protected Configuration configuration = null;

	public ConfigurableDeployDescriptorImpl fromJson(final JSONObject jsonObject) throws Exception {
		configuration = new Configuration(jsonObject.optJSONObject("configuration", new JSONObject()));
		return this;
	}
}

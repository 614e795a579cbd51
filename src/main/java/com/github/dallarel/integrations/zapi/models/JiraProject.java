package com.github.dallarel.integrations.zapi.models;

/**
 * Project from getProject or getProjects. Its key names it in JIRA calls.
 */
public class JiraProject {

	private String id;
	private String key;
	private String name;

	/**
	 * 
	 * @return
	 * The id, the projectId of the ZAPI calls
	 */
	public String getId() {
		return id;
	}

	/**
	 * 
	 * @return
	 * The key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * 
	 * @return
	 * The name
	 */
	public String getName() {
		return name;
	}
}

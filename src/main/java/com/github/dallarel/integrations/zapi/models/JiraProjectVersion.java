package com.github.dallarel.integrations.zapi.models;

/**
 * One entry of the array getVersions returns for a project.
 */
public class JiraProjectVersion {

	private String id;
	private String name;

	/**
	 * 
	 * @return
	 * The id, the versionId of the ZAPI calls
	 */
	public String getId() {
		return id;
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

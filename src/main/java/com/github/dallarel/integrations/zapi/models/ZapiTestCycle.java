/*
 * Read-only holder that Gson fills with a test cycle's name and execution count; absent fields
 * stay null.
 */
package com.github.dallarel.integrations.zapi.models;

public class ZapiTestCycle {
	
	private Integer totalExecutions;
	private String name;

	/**
	 * 
	 * @return
	 * The totalExecutions
	 */
	public Integer getTotalExecutions() {
		return totalExecutions;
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

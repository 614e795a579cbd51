package com.github.dallarel.integrations.zapi.models;

/**
 * Answer to createNewTestCycle. The id identifies the cycle in later calls.
 */
public class ZapiCreateTestCycleResponse {

	private String id;
	private String responseMessage;

	/**
	 * 
	 * @return
	 * The id of the new test cycle
	 */
	public String getId() {
		return id;
	}

	/**
	 * 
	 * @return
	 * The responseMessage
	 */
	public String getResponseMessage() {
		return responseMessage;
	}
}

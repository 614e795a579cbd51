/*
 * Holds the execution fields Gson reads from a ZAPI response; a field stays null when the JSON
 * does not contain it.
 */
package com.github.dallarel.integrations.zapi.models;

public class ZapiExecution {

	private Integer id;
	private Integer orderId;
	private String executionStatus;
	private String comment;

	public Integer getId() {
		return id;
	}

	public Integer getOrderId() {
		return orderId;
	}

	public String getExecutionStatus() {
		return executionStatus;
	}

	public String getComment() {
		return comment;
	}
}

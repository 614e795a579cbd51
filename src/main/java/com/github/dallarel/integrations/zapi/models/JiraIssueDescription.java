package com.github.dallarel.integrations.zapi.models;

/**
 * Issue read by getIssueDescription. The key feeds addTestToCycle and the id feeds
 * createExecutionForTest.
 */
public class JiraIssueDescription {

	private String id;
	private String key;
	private Fields fields;

	/**
	 * 
	 * @return
	 * The id, the internalId that createExecutionForTest takes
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
	 * The fields
	 */
	public Fields getFields() {
		return fields;
	}

	public static class Fields {

		private String summary;
		private String description;

		/**
		 * 
		 * @return
		 * The summary
		 */
		public String getSummary() {
			return summary;
		}

		/**
		 * 
		 * @return
		 * The description
		 */
		public String getDescription() {
			return description;
		}
	}
}

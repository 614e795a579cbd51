/*
 * Turns Jira and ZAPI REST calls into typed Java methods. Each method builds a path relative to
 * the base URL and, for writes, a JSON body, then passes both to the inherited sendRequest. The
 * returned text is either parsed by one shared Gson instance into a model class or handed back as
 * is. Attachments go through the inherited doFile instead, as a multipart upload. Later calls such
 * as executeTest, updateCommentForExecution and addAttachment take an execution id, and the cycle
 * and project ids that earlier calls use come from earlier responses.
 */
package com.github.dallarel.integrations.zapi;

import com.github.dallarel.integrations.zapi.models.JiraIssueDescription;
import com.github.dallarel.integrations.zapi.models.JiraProject;
import com.github.dallarel.integrations.zapi.models.JiraProjectVersion;
import com.github.dallarel.integrations.zapi.models.ZapiCreateTestCycleResponse;
import com.github.dallarel.integrations.zapi.models.ZapiExecution;
import com.github.dallarel.integrations.zapi.requests.ZapiRequest;
import com.github.dallarel.integrations.zapi.util.ZapiTestCycleMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Java API for Zapi within Atlassian JIRA
 * 
 */
public class Zapi extends ZapiRequest {

	/**
	 * Instance logger; each call logs its arguments at info level before the request is sent.
	 */
	private Logger logger = LogManager.getLogger(Zapi.class);

	/**
	 * Every endpoint is appended straight onto jiraUrl, so it must end with a slash; authToken is
	 * sent after "Basic " on every request.
	 */
	public Zapi(String jiraUrl, String authToken) {
		super(jiraUrl, authToken);
	}

	/**
	 * One Gson instance with default settings is shared by all instances; JSON fields that a model
	 * class does not declare are ignored when parsing.
	 */
	private static Gson gsonInstance = new GsonBuilder().create();

	/**
	 * executeTest turns each constant into the numeric status code it sends in the request body.
	 */
	public enum TestStatus {
		UNEXECUTED, PASS, FAIL, WIP, BLOCKED
	};

	/**
	 * Get details for an jira issue
	 * 
	 * @param issueKey
	 * @return
	 */
	public JiraIssueDescription getIssueDescription(String issueKey) {
		logger.info("Extract jira description for issue: " + issueKey);
		// The key is appended to the path as is, with no encoding.
		String issueIdEndPoint = "rest/api/2/issue/" + issueKey;

		String response = sendRequest(REQUEST_METHOD.GET, issueIdEndPoint, null);
		return gsonInstance.fromJson(response, JiraIssueDescription.class);
	}

	/**
	 * Get All Available Test Cycles
	 * 
	 * @param projectId
	 * @param versionId
	 * @return
	 */
	public ZapiTestCycleMap getTestCycles(String projectId, String versionId) {
		logger.info(String.format("Get available test cycles for projectID:%s & versionId:%s", projectId, versionId));
		// Both ids go into the query string without URL encoding.
		String getAllTestCyclesEndPoint = String.format("rest/zapi/latest/cycle?projectId=%s&versionId=%s", projectId,
				versionId);

		String response = sendRequest(REQUEST_METHOD.GET, getAllTestCyclesEndPoint, null);

		JSONObject jsonResponse = new JSONObject(response);
		// The count entry is dropped so that only the remaining top-level entries are parsed into
		// ZapiTestCycleMap.
		jsonResponse.remove("recordsCount");

		return gsonInstance.fromJson(jsonResponse.toString(), ZapiTestCycleMap.class);
	}

	/**
	 * Creates new test cycle
	 * 
	 * @param projectId
	 * @param name
	 * @param versionId
	 * @return
	 */
	public ZapiCreateTestCycleResponse createNewTestCycle(String projectId, String name, String versionId) {
		// Sends empty strings for clonedCycleId, build, environment and description.
		return createNewTestCycle("", name, "", "", "", projectId, versionId);
	}

	/**
	 * Every argument is sent as a JSON string field; the response text is parsed into
	 * ZapiCreateTestCycleResponse.
	 */
	public ZapiCreateTestCycleResponse createNewTestCycle(String clonedCycleId, String testCycleName, String build, String environment, String description, String projectId, String versionId) {
		logger.info(String.format("Create new Test Cycle with clonedCycleId:%s, name:%s, build:%s, environment:%s, description:%s, projectId:%s, versionId:%s", 
				clonedCycleId, testCycleName, build, environment, description, projectId, versionId));
		String createTestCycleEndpoint = "rest/zapi/latest/cycle";

		JSONObject requestBody = new JSONObject();
		requestBody.put("clonedCycleId", clonedCycleId);
		requestBody.put("name", testCycleName);
		requestBody.put("build", build);
		requestBody.put("environment", environment);
		requestBody.put("description", description);
		requestBody.put("projectId", projectId);
		requestBody.put("versionId", versionId);

		String response = sendRequest(REQUEST_METHOD.POST, createTestCycleEndpoint, requestBody);

		return gsonInstance.fromJson(response, ZapiCreateTestCycleResponse.class);
	}

	public ZapiCreateTestCycleResponse createNewTestCycle(String projectId, String name) {
		// Example: createNewTestCycle("10", "Smoke") calls the three-argument form with versionId
		// "-1", which then sends empty strings for the four optional fields.
		return createNewTestCycle(projectId, name, "-1");
	}

	/**
	 * Adds existing test to cycle Warning! Result from the request is a JSON, so
	 * if you want to convert it to Object has to be equivalent to jira structure
	 * 
	 * @param projectId
	 * @param zephirKey
	 * @param cycleId
	 * @param versionId
	 * @return
	 */
	public String addTestToCycle(String projectId, String zephirKey, String cycleId, String versionId) {
		logger.info(String.format("Add test:%s to cycle for projectId:%s, cycleId:%s, versionId:%s",
				zephirKey, projectId, cycleId, versionId));
		String addTestToCycleEndPoint = "rest/zapi/latest/execution/addTestsToCycle";

		// The response is returned as raw text rather than parsed, so callers must read the JSON
		// themselves.
		JSONObject requestBody = new JSONObject();

		// The issues field must be a JSON array, so the single key is wrapped in a one-element
		// list.
		List<String> issueKeysList = new ArrayList<String>();
		issueKeysList.add(zephirKey);
		requestBody.put("issues", issueKeysList);
		requestBody.put("versionId", versionId);
		requestBody.put("cycleId", cycleId);
		requestBody.put("projectId", projectId);
		requestBody.put("method", "1");
		/* Get response */
		return sendRequest(REQUEST_METHOD.POST, addTestToCycleEndPoint, requestBody);
	}

	/**
	 * Create/Update execution details for test (like quick execute, comment, file
	 * attachment etc.)
	 * 
	 * @return
	 */
	public Map<String, ZapiExecution> createExecutionForTest(String projectId, String internalId,	String cycleId, String versionId) {
		logger.info("API: Create execution of internalId: " + internalId + " for cycleId: " + cycleId);
		String createExecutionEndPoint = "rest/zapi/latest/execution/";

		JSONObject requestBody = new JSONObject();
		// issueId and projectId must be decimal integer strings; otherwise parseInt throws
		// NumberFormatException before any request is sent. versionId and cycleId stay strings.
		requestBody.put("issueId", Integer.parseInt(internalId));
		requestBody.put("versionId", versionId);
		requestBody.put("cycleId", cycleId);
		requestBody.put("projectId", Integer.parseInt(projectId));

		String response = sendRequest(REQUEST_METHOD.POST, createExecutionEndPoint, requestBody);

		// A TypeToken is needed because generic erasure hides the value type, and Gson would
		// otherwise not know to build ZapiExecution values.
		Type type = new TypeToken<Map<String, ZapiExecution>>() {
		}.getType();
		return gsonInstance.fromJson(response, type);
	}

	/**
	 * Add attachment
	 * 
	 * @param executionId
	 * @param absoluteFilePath
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	public HttpResponse addAttachment(String executionId, String absoluteFilePath)
			throws ClientProtocolException, IOException {
		logger.info(String.format("Attaching to executionId:%s, file:%s", executionId, absoluteFilePath));
		// Goes through the multipart upload in doFile rather than the JSON sendRequest path.
		return doFile(executionId, absoluteFilePath);
	}

	/**
	 * Quick execute test
	 * 
	 * @param executionId
	 * @param status
	 * @return
	 */
	public String executeTest(String executionId, TestStatus status) {
		logger.info("Quick execute id: " + executionId + " with status:" + status);
		String quickExecuteTestEndPoint = "rest/zapi/latest/execution/" + executionId + "/execute";

		JSONObject requestBody = new JSONObject();
		// Example: PASS produces the body {"status":1}. A null status makes the switch throw
		// NullPointerException before any request is sent.
		switch (status) {
		case UNEXECUTED:
			requestBody.put("status", -1);
			break;
		case PASS:
			requestBody.put("status", 1);
			break;
		case FAIL:
			requestBody.put("status", 2);
			break;
		case WIP:
			requestBody.put("status", 3);
			break;
		case BLOCKED:
			requestBody.put("status", 4);
			break;
		}
		
		return sendRequest(REQUEST_METHOD.PUT, quickExecuteTestEndPoint, requestBody);
	}

	/**
	 * Add comment for execution
	 * 
	 * @param executionId
	 * @param desiredComment
	 * @return
	 */
	public ZapiExecution updateCommentForExecution(String executionId, String desiredComment) {
		logger.info(String.format("Update comment for executionId:%s, with comment:%s", executionId, desiredComment));
		// Same endpoint as executeTest, but the body holds only the comment, and the reply is
		// parsed into a ZapiExecution instead of being returned raw.
		String quickExecuteTestEndPoint = "rest/zapi/latest/execution/" + executionId + "/execute";

		JSONObject requestBody = new JSONObject();
		requestBody.put("comment", desiredComment);

		String response = sendRequest(REQUEST_METHOD.PUT, quickExecuteTestEndPoint, requestBody);

		return gsonInstance.fromJson(response, ZapiExecution.class);
	}
	
	/**
	 * API for get project details
	 * 
	 * @param projectKey
	 * @return
	 */
	public JiraProject getProject(String projectKey) {
		logger.info(String.format("Get jir project details for projectKey:%s", projectKey));
		// The key is upper-cased first, so "abc" requests project ABC; a null key throws
		// NullPointerException.
		String jiraProjectEdnpoint = "rest/api/2/project/" + projectKey.toUpperCase();
		
		String response = sendRequest(REQUEST_METHOD.GET, jiraProjectEdnpoint, null);
		return gsonInstance.fromJson(response, JiraProject.class);
	}
	
	/**
	 * Get all available projects from JIRA
	 * @return
	 */
	public JiraProject[] getProjects() {
		logger.info("Get all available projects from JIRA");
		String jiraProjectEdnpoint = "rest/api/2/project";
		
		String response = sendRequest(REQUEST_METHOD.GET, jiraProjectEdnpoint, null);
		// The endpoint returns a top-level JSON array, so it is parsed straight into an array
		// type.
		return gsonInstance.fromJson(response, JiraProject[].class);
	}
	
	/**
	 * Gets all available versions for project
	 * 
	 * @param projectKey
	 * @return
	 */
	public JiraProjectVersion[] getVersions(String projectKey) {
		logger.info(String.format("Get versions available for jira project:%s", projectKey));
		// Unlike getProject, the key is used here without changing its case.
		String jiraProjectVersionEndpoint = "rest/api/2/project/" + projectKey + "/versions";

		String response = sendRequest(REQUEST_METHOD.GET, jiraProjectVersionEndpoint, null);
		return gsonInstance.fromJson(response, JiraProjectVersion[].class);
	}

	
}

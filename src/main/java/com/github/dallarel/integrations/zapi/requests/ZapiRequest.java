/*
 * Performs the authenticated HTTP calls for Zapi. sendRequest sends a GET, PUT or POST with an
 * optional JSON body over HttpURLConnection and returns the whole response body as a string.
 * doFile posts a file as multipart form data with Apache HttpClient and returns the raw
 * HttpResponse. Both build the full URL by joining the stored base URL to a relative path, and
 * both add a Basic Authorization header built from the stored token.
 */
package com.github.dallarel.integrations.zapi.requests;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Request to Jira
 * 
 */
public class ZapiRequest {

	private Logger logger = LogManager.getLogger(ZapiRequest.class);
	
	/**
	 * Base URL joined to paths without a separator, so it must end with "/".
	 */
	private final String JIRA_URL;
	/**
	 * Placed after "Basic ", so it must already be the encoded credentials that Basic
	 * authentication expects.
	 */
	private final String AUTH_TOKEN;
	
	public enum REQUEST_METHOD {
		GET, PUT, POST
	}
	
	public ZapiRequest(String jiraUrl, String authToken) {
		JIRA_URL = jiraUrl;
		AUTH_TOKEN = authToken;
	}

	public String sendRequest(REQUEST_METHOD requestMethod, String endPoint, JSONObject jsonRequestBody) {
		// Example: a base of ".../jira/" plus "rest/api/2/project" gives
		// ".../jira/rest/api/2/project".
		endPoint = JIRA_URL + endPoint;
		logger.trace(String.format("[START] METHOD:%s - ENDPOINT:%s - PAYLOAD: %s", requestMethod, endPoint, jsonRequestBody));
		StringBuilder responseSB = new StringBuilder();
		URL url = null;
		try {
			url = new URL(endPoint);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(requestMethod.name());
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Authorization", "Basic " + AUTH_TOKEN);
			connection.setRequestProperty("Content-Type", "application/json");
			// The body is written only when one is given; GET callers pass null.
			if (jsonRequestBody != null) {
				connection.connect();
				OutputStreamWriter printout = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
				printout.write(jsonRequestBody.toString());
				printout.flush();
				printout.close();
			}

			// For 4xx and 5xx responses, getInputStream throws IOException, so error replies end
			// up in the catch block rather than in the result.
			BufferedReader inputStream = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
			String inputLine;
			while ((inputLine = inputStream.readLine()) != null) {
				// Lines are joined with no separators, so line breaks in the response are lost;
				// the JSON content is unaffected.
				responseSB.append(inputLine);
			}
			inputStream.close();

		} catch (IOException e) {
			logger.error("There was a problem sending the request", e);
			// Wrapped as an unchecked exception, so callers in Zapi can let it propagate without
			// declaring it.
			throw new UncheckedIOException("There was a problem sending the request", e);
		}
		logger.trace(String.format("[END] METHOD:%s - ENDPOINT:%s - PAYLOAD: %s", requestMethod, endPoint, jsonRequestBody));
		return responseSB.toString();
	}
	/**
	 * Send a file to ZAPI
	 * 
	 * @param executionId
	 * @param absoluteFilePath
	 * @return
	 * @throws ClientProtocolException
	 */
	public HttpResponse doFile(String executionId, String absoluteFilePath) throws ClientProtocolException, IOException {
		logger.trace(String.format("[STRART]- Upload file:%s for executionId:%s", absoluteFilePath, executionId));
		// The entity type is always Execution; the id is inserted into the query string as is.
		String url = String.format(JIRA_URL + "rest/zapi/latest/attachment?entityId=%s&entityType=Execution", executionId);
		// A new client is created on every upload.
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);

		post.addHeader("Authorization", "Basic " + AUTH_TOKEN);
		// Header that Jira checks so it accepts the multipart upload without its XSRF token.
		post.addHeader("X-Atlassian-Token", "no-check");

        MultipartEntity entity = new MultipartEntity();
        // The server reads the upload from the form part named "file".
        entity.addPart("file", new FileBody(new File(absoluteFilePath)));
        post.setEntity(entity);

		// The response is returned without checking its status, so the caller must inspect it.
		HttpResponse response = client.execute(post);
		logger.trace(String.format("[STRART]- Upload file:%s for executionId:%s", absoluteFilePath, executionId));
		return response;
	}
}

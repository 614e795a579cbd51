/*
 * A stand-in for Atlassian JIRA with ZAPI (Zephyr for JIRA), for the tests and the example only.
 * It serves on 127.0.0.1 the REST endpoints that Zapi calls, from state held in memory: projects,
 * versions, issues and the accepted token come from a data file; cycles, executions and
 * attachments are made by the calls.
 */
package com.github.dallarel.integrations.zapi.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class JiraStub {

	private static final Pattern FILE_PART = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\".*?\r\n\r\n(.*)\r\n", Pattern.DOTALL);

	private final JSONObject data;
	private final JSONArray cycles = new JSONArray();
	private final JSONArray executions = new JSONArray();
	private final HttpServer server;
	private int lastId;

	/**
	 * Starts the stand-in
	 * 
	 * @param port the port on 127.0.0.1, 0 for a free one
	 * @param dataFile JSON with the token, the projects with their versions, and the issues
	 * @throws IOException
	 */
	public JiraStub(int port, String dataFile) throws IOException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		JiraStub jira = new JiraStub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/jira-data.json");
		System.out.println("JIRA/ZAPI stand-in on http://127.0.0.1:" + jira.getPort() + "/");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Object answer;
		try {
			// Only the single token from the data file is accepted, whereas JIRA checks Basic
			// credentials against its users.
			if (!("Basic " + data.getString("token")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
				answer = new JSONObject().put("error", "Unauthorized");
			} else {
				answer = answer(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
						query(exchange.getRequestURI().getRawQuery()), read(exchange.getRequestBody()),
						exchange.getRequestHeaders().getFirst("Content-Type"));
			}
		} catch (NoSuchElementException e) {
			status = 404;
			answer = new JSONObject().put("error", e.getMessage());
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private Object answer(String route, Map<String, String> query, byte[] body, String contentType) {
		JSONArray issues = data.getJSONArray("issues");
		JSONArray projects = data.getJSONArray("projects");
		Matcher m;
		// Issues are looked up by key only, whereas JIRA's issue endpoint also accepts the numeric
		// issue id.
		if ((m = match("GET /rest/api/2/issue/([^/]+)", route)) != null) {
			return find(issues, "key", m.group(1));
		}
		if (route.equals("GET /rest/api/2/project")) {
			return projects;
		}
		// Projects are matched by key only, exactly as given, whereas JIRA's project endpoint also
		// accepts the numeric project id.
		if ((m = match("GET /rest/api/2/project/([^/]+)(/versions)?", route)) != null) {
			JSONObject project = find(projects, "key", m.group(1));
			return m.group(2) == null ? project : project.getJSONArray("versions");
		}
		if (route.equals("GET /rest/zapi/latest/cycle")) {
			JSONObject answer = new JSONObject();
			for (Object o : cycles) {
				JSONObject cycle = (JSONObject) o;
				if (cycle.optString("projectId").equals(query.get("projectId")) && cycle.optString("versionId").equals(query.get("versionId"))) {
					answer.put(cycle.getString("id"), new JSONObject(cycle.toMap()).put("totalExecutions", inCycle(cycle.getString("id")).size()));
				}
			}
			return answer.put("recordsCount", answer.length());
		}
		if (route.equals("POST /rest/zapi/latest/cycle")) {
			JSONObject request = json(body);
			String id = String.valueOf(++lastId);
			cycles.put(new JSONObject(request, "name", "build", "environment", "description", "projectId", "versionId").put("id", id));
			for (JSONObject execution : inCycle(request.optString("clonedCycleId"))) {
				addExecution(execution.get("issueId"), id);
			}
			return new JSONObject().put("id", id).put("responseMessage", "Cycle " + id + " created successfully.");
		}
		if (route.equals("POST /rest/zapi/latest/execution/addTestsToCycle")) {
			JSONObject request = json(body);
			JSONArray keys = request.getJSONArray("issues");
			for (Object key : keys) {
				addExecution(find(issues, "key", key.toString()).get("id"), request.optString("cycleId"));
			}
			return new JSONObject().put("added", keys.length());
		}
		if (route.equals("POST /rest/zapi/latest/execution/")) {
			JSONObject request = json(body);
			JSONObject execution = addExecution(find(issues, "id", request.optString("issueId")).get("id"), request.optString("cycleId"));
			return new JSONObject().put(execution.get("id").toString(), execution);
		}
		if ((m = match("PUT /rest/zapi/latest/execution/([^/]+)/execute", route)) != null) {
			JSONObject execution = find(executions, "id", m.group(1));
			JSONObject request = json(body);
			if (request.has("status")) {
				execution.put("executionStatus", request.get("status").toString());
			}
			if (request.has("comment")) {
				execution.put("comment", request.get("comment"));
			}
			return execution;
		}
		if (route.equals("POST /rest/zapi/latest/attachment") && "Execution".equals(query.get("entityType"))) {
			JSONObject execution = find(executions, "id", query.get("entityId"));
			String boundary = "--" + contentType.replaceAll(".*boundary=([^;]+).*", "$1");
			for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
				Matcher file = FILE_PART.matcher(part);
				if (file.find()) {
					JSONObject attachment = new JSONObject().put("fileName", file.group(1)).put("size", file.group(2).length());
					execution.append("attachments", attachment);
					return attachment;
				}
			}
		}
		throw new NoSuchElementException(route);
	}

	private JSONObject addExecution(Object issueId, String cycleId) {
		JSONObject execution = new JSONObject().put("id", ++lastId).put("orderId", lastId).put("executionStatus", "-1")
				.put("comment", "").put("issueId", issueId).put("cycleId", cycleId);
		executions.put(execution);
		return execution;
	}

	private List<JSONObject> inCycle(String cycleId) {
		List<JSONObject> found = new ArrayList<>();
		for (Object execution : executions) {
			if (((JSONObject) execution).getString("cycleId").equals(cycleId)) {
				found.add((JSONObject) execution);
			}
		}
		return found;
	}

	private static JSONObject find(JSONArray list, String field, String value) {
		for (Object o : list) {
			if (((JSONObject) o).optString(field).equals(value)) {
				return (JSONObject) o;
			}
		}
		throw new NoSuchElementException(field + " " + value);
	}

	private static Matcher match(String regex, String route) {
		Matcher m = Pattern.compile(regex).matcher(route);
		return m.matches() ? m : null;
	}

	private static JSONObject json(byte[] body) {
		return new JSONObject(new String(body, StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] keyValue = pair.split("=", 2);
				query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
			}
		}
		return query;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		return body.toByteArray();
	}
}

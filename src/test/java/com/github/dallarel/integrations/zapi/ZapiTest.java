/*
 * Checks the Zapi client end to end against the JiraStub HTTP server, which is started once on a
 * free local port and stopped after all tests. Every test shares one Zapi instance and one stub,
 * and the cycles and executions that tests create stay in the stub's memory. Tests that count
 * executions therefore work on a cycle they have just created, so their results do not depend on
 * test order. Projects, versions and issues come from the stub's data file, which fixes the
 * expected ids and keys.
 */
package com.github.dallarel.integrations.zapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.github.dallarel.integrations.zapi.Zapi.TestStatus;
import com.github.dallarel.integrations.zapi.models.JiraIssueDescription;
import com.github.dallarel.integrations.zapi.models.JiraProject;
import com.github.dallarel.integrations.zapi.models.JiraProjectVersion;
import com.github.dallarel.integrations.zapi.models.ZapiExecution;
import com.github.dallarel.integrations.zapi.stub.JiraStub;
import com.github.dallarel.integrations.zapi.util.ZapiTestCycleMap;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZapiTest {

	/**
	 * Project and version ids from the data file, sent as strings and compared by the stub with
	 * those stored on cycles and executions.
	 */
	private static final String PROJECT = "10000";
	private static final String VERSION = "10100";

	private static JiraStub jira;
	private static String url;
	private static Zapi zapi;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startJira() throws IOException {
		// Port 0 lets the system pick a free port, and the data file path is resolved against the
		// working directory.
		jira = new JiraStub(0, "stubs/jira-data.json");
		url = "http://127.0.0.1:" + jira.getPort() + "/";
		// The token must match the one in the data file, because the stub accepts a request only
		// when its Authorization header is "Basic " followed by that token.
		zapi = new Zapi(url, "YWRtaW46YWRtaW4=");
	}

	@AfterClass
	public static void stopJira() {
		jira.stop();
	}

	private static String newCycle(String name) {
		return zapi.createNewTestCycle(PROJECT, name, VERSION).getId();
	}

	private static String newExecution() {
		// Uses the internal issue id, not a key, in a fresh cycle each time; the single key of the
		// returned map is the new execution's id.
		return zapi.createExecutionForTest(PROJECT, "10001", newCycle("Executions"), VERSION).keySet().iterator().next();
	}

	@Test
	public void getIssueDescription() {
		JiraIssueDescription issue = zapi.getIssueDescription("DEMO-2");
		assertEquals("10002", issue.getId());
		assertEquals("Log out", issue.getFields().getSummary());
	}

	@Test
	public void getProjectsAndGetProjectByKeyInLowerCase() {
		JiraProject[] projects = zapi.getProjects();
		assertEquals(2, projects.length);
		assertEquals("OPS", projects[1].getKey());
		assertEquals("10000", zapi.getProject("demo").getId());
	}

	@Test
	public void getVersions() {
		JiraProjectVersion[] versions = zapi.getVersions("DEMO");
		assertEquals(2, versions.length);
		assertEquals("10101", versions[1].getId());
	}

	@Test
	public void createNewTestCycleAndFindItByName() {
		// With no version given, the cycle is listed under version "-1" and not under VERSION, as
		// the last assertion checks.
		String id = zapi.createNewTestCycle(PROJECT, "Sprint 7 regression").getId();
		ZapiTestCycleMap cycles = zapi.getTestCycles(PROJECT, "-1");
		// Matching is on part of the name and ignores case, so "SPRINT 7" finds "Sprint 7
		// regression"; when nothing matches, the result is null.
		assertEquals(id, cycles.getCycleContainingName("SPRINT 7"));
		assertEquals(Integer.valueOf(0), cycles.get(id).getTotalExecutions());
		assertNull(cycles.getCycleContainingName("no such cycle"));
		assertNull(zapi.getTestCycles(PROJECT, VERSION).get(id));
	}

	@Test
	public void addTestToCycleAndCloneTheCycle() {
		String cycle = newCycle("Clone source");
		assertEquals(1, new JSONObject(zapi.addTestToCycle(PROJECT, "DEMO-3", cycle, VERSION)).getInt("added"));
		// The arguments are source cycle, name, build, environment, description, project and
		// version. The stub copies each execution of the source, so the clone holds the one test
		// added just before.
		String clone = zapi.createNewTestCycle(cycle, "Clone", "b1", "staging", "", PROJECT, VERSION).getId();
		ZapiTestCycleMap cycles = zapi.getTestCycles(PROJECT, VERSION);
		assertEquals(Integer.valueOf(1), cycles.get(cycle).getTotalExecutions());
		assertEquals(Integer.valueOf(1), cycles.get(clone).getTotalExecutions());
	}

	@Test
	public void createExecutionForTest() {
		String cycle = newCycle("New execution");
		Map<String, ZapiExecution> created = zapi.createExecutionForTest(PROJECT, "10002", cycle, VERSION);
		ZapiExecution execution = created.values().iterator().next();
		assertEquals(created.keySet().iterator().next(), execution.getId().toString());
		// -1 is the status the stub gives a new execution that has not run yet; after PASS it
		// reads "1".
		assertEquals("-1", execution.getExecutionStatus());
		assertEquals(Integer.valueOf(1), zapi.getTestCycles(PROJECT, VERSION).get(cycle).getTotalExecutions());
	}

	@Test
	public void executeTestThenUpdateCommentForExecution() {
		String id = newExecution();
		assertEquals("1", new JSONObject(zapi.executeTest(id, TestStatus.PASS)).getString("executionStatus"));
		ZapiExecution execution = zapi.updateCommentForExecution(id, "Passed on CI");
		assertEquals("Passed on CI", execution.getComment());
		assertEquals("1", execution.getExecutionStatus());
	}

	@Test
	public void addAttachment() throws IOException {
		File file = folder.newFile("log.txt");
		Files.write(file.toPath(), "line 1\r\nline 2".getBytes("UTF-8"));
		HttpResponse response = zapi.addAttachment(newExecution(), file.getPath());
		assertEquals(200, response.getStatusLine().getStatusCode());
		JSONObject attachment = new JSONObject(EntityUtils.toString(response.getEntity()));
		assertEquals("log.txt", attachment.getString("fileName"));
		assertEquals(14, attachment.getInt("size"));
		// An unknown execution id comes back as a 404 response rather than an exception, unlike
		// the failing lookups in the last test.
		assertEquals(404, zapi.addAttachment("999", file.getPath()).getStatusLine().getStatusCode());
	}

	@Test
	public void aWrongTokenOrAnUnknownIssueKeyThrows() {
		// The stub answers 401 to a token it does not accept and 404 to an unknown key; the test
		// expects Zapi to turn both into UncheckedIOException.
		assertThrows(UncheckedIOException.class, () -> new Zapi(url, "d3Jvbmc6d3Jvbmc=").getProjects());
		assertThrows(UncheckedIOException.class, () -> zapi.getIssueDescription("DEMO-99"));
	}
}

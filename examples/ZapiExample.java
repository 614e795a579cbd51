/*
 * Runs the Zapi client once against a JIRA server named by the arguments. It looks up the project
 * and its first version, then creates a test cycle and finds it again by part of its name. It adds
 * the issue to that cycle, creates an execution for it, marks the execution PASS, sets a comment
 * and uploads a file, printing each result.
 */
import com.github.dallarel.integrations.zapi.Zapi;
import com.github.dallarel.integrations.zapi.models.JiraIssueDescription;
import com.github.dallarel.integrations.zapi.models.JiraProject;
import com.github.dallarel.integrations.zapi.models.JiraProjectVersion;
import com.github.dallarel.integrations.zapi.models.ZapiExecution;

/**
 * Runs a test through ZAPI as a caller of Zapi does.
 * Arguments: JIRA URL, token, project key, issue key, path of a file to attach
 */
public class ZapiExample {

	public static void main(String[] args) throws Exception {
		Zapi zapi = new Zapi(args[0], args[1]);

		JiraProject project = zapi.getProject(args[2]);
		System.out.println("Project " + project.getKey() + " (" + project.getName() + "), id " + project.getId());
		// Takes the first version the project lists; a project with no versions stops the run
		// here.
		JiraProjectVersion version = zapi.getVersions(project.getKey())[0];
		System.out.println("Version " + version.getName() + ", id " + version.getId());

		String cycleId = zapi.createNewTestCycle(project.getId(), "Example run", version.getId()).getId();
		// The name lookup matches part of the name and ignores case, so "example" matches "Example
		// run".
		String foundId = zapi.getTestCycles(project.getId(), version.getId()).getCycleContainingName("example");
		System.out.println("Test cycle " + cycleId + " created, found by name as " + foundId);

		JiraIssueDescription issue = zapi.getIssueDescription(args[3]);
		System.out.println("Issue " + issue.getKey() + ", id " + issue.getId() + ": " + issue.getFields().getSummary());
		// Here the issue joins the cycle by its key, while the execution below needs the numeric
		// id from the issue description.
		System.out.println("Added to the cycle: " + zapi.addTestToCycle(project.getId(), issue.getKey(), cycleId, version.getId()));

		// The returned map is keyed by execution id, and its first value is taken as the new
		// execution.
		ZapiExecution execution = zapi.createExecutionForTest(project.getId(), issue.getId(), cycleId, version.getId()).values().iterator().next();
		String executionId = execution.getId().toString();
		System.out.println("Execution " + executionId + ", status " + execution.getExecutionStatus());
		zapi.executeTest(executionId, Zapi.TestStatus.PASS);
		// The answer holds the execution's current state, so the status printed next reflects the
		// PASS set above.
		execution = zapi.updateCommentForExecution(executionId, "Passed in the example");
		System.out.println("Execution " + executionId + ", status " + execution.getExecutionStatus() + ", comment: " + execution.getComment());
		// A failed upload comes back as a response with its status code, not as an exception.
		System.out.println("Upload of " + args[4] + ": HTTP " + zapi.addAttachment(executionId, args[4]).getStatusLine().getStatusCode());
	}
}

/*
 * Drives each API 1 operation through execute. The session holds the developer id and the default
 * language en-US, and the test then reads the output variable out. runFor puts the user and
 * password variables first, with the password always secret. createUser makes a fresh id, which
 * enroll and authenticate then reuse. Besides the service round trips, it checks that refusals and
 * replies that aren't JSON still fill ResponseCode, API_Error and IsSuccess. It also checks which
 * inputs end the step with RTException, the language lookup and the printed version.
 */
package com.dalmerio.od.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.avaya.sce.runtime.IPluggableExecutable;
import com.avaya.sce.runtimecommon.RTException;
import com.avaya.sce.runtimecommon.SCESession;
import com.avaya.sce.runtimecommon.Variable;
import com.avaya.sce.runtimecommon.VariableName;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import stubs.TestHost;

/**
 * The API 1 operations as the host runs them, against the voice service stand-in, and the public
 * calls of this part.
 */
public class Api1OperationsTest {

	/**
	 * One host serves every test, so user ids must not repeat across tests; the users counter sees
	 * to that.
	 */
	@ClassRule
	public static final TestHost HOST = new TestHost();

	/**
	 * Static because JUnit creates a new instance for each test; an instance field would restart
	 * at zero and repeat ids.
	 */
	private static int users;

	/**
	 * Runs the operation in a session with the API 1 host parameters and the variables given as
	 * name, value pairs.
	 */
	private static Variable run(IPluggableExecutable operation, String... variables) {
		SCESession session = TestHost.session(HOST.webFolder(), VoiceItRT.CONTEXT_PARAM_KEY_DEVELOPER_ID, TestHost.DEVELOPER_ID,
				VoiceItRT.CONTEXT_PARAM_KEY_DEFAULT_LANGUAGE, "en-US");
		// variables must come as name, value pairs; an odd count fails on the missing value.
		for (int i = 0; i < variables.length; i += 2) {
			session.getVariableField(new VariableName(variables[i])).setValue(variables[i + 1]);
		}
		operation.execute(session);
		return session.getVariable("out");
	}

	/** @return the fields of "out" after running the operation for the user and its password */
	private static Map<String, Object> runFor(String userId, IPluggableExecutable operation, String... more) {
		// Four slots for user and pwd come first, then the extra pairs: for more = {file, f}, the
		// array is user, id, pwd, secret, file, f.
		String[] variables = new String[more.length + 4];
		variables[0] = "user";
		variables[1] = userId;
		variables[2] = "pwd";
		variables[3] = "secret";
		System.arraycopy(more, 0, variables, 4, more.length);
		return run(operation, variables).getFields();
	}

	private static String createUser() {
		// Gives user1, user2 and so on, one new id per call.
		String userId = "user" + (++users);
		runFor(userId, new CreateUser("out", "user", "pwd"));
		return userId;
	}

	private static Map<String, Object> enroll(String userId, String file) {
		// The language is given by display name; the operation converts it to a code.
		return runFor(userId, new CreateEnrollment("out", "user", "pwd", "file", "language"), "file", file, "language", "English (United States)");
	}

	private static Map<String, Object> authenticate(String userId, String file) {
		// No language variable is set, so the default parameter en-US applies.
		return runFor(userId, new Authentication("out", "user", "pwd", "file", "language"), "file", file);
	}

	private static String userWithThreeEnrollments() {
		String userId = createUser();
		for (int i = 0; i < 3; i++) {
			enroll(userId, HOST.path("low.wav"));
		}
		return userId;
	}

	@Test
	public void createUserAnswersSuccess() {
		Map<String, Object> out = runFor("newUser1", new CreateUser("out", "user", "pwd"));
		// API 1 codes have three letters, as SUC, and the field is ResponseCode, spelled
		// differently from API 2.0's responseCode.
		assertEquals("SUC", out.get("ResponseCode"));
		assertEquals(false, out.get("API_Error"));
		assertEquals(true, out.get("IsSuccess"));
	}

	@Test
	public void getUserOfKnownUser() {
		Map<String, Object> out = runFor(createUser(), new GetUser("out", "user", "pwd"));
		assertEquals("SUC", out.get("ResponseCode"));
		assertEquals(true, out.get("IsSuccess"));
	}

	@Test
	public void deleteUserRemovesIt() {
		String userId = createUser();
		assertEquals("SUC", runFor(userId, new DeleteUser("out", "user", "pwd")).get("ResponseCode"));
		Map<String, Object> out = runFor(userId, new GetUser("out", "user", "pwd"));
		// After deletion, the same credentials give UNF and IsSuccess false.
		assertEquals("UNF", out.get("ResponseCode"));
		assertEquals(false, out.get("IsSuccess"));
	}

	@Test
	public void createEnrollmentFromLocalFile() {
		Map<String, Object> out = enroll(createUser(), HOST.path("low.wav"));
		assertEquals("SUC", out.get("ResponseCode"));
		assertNotNull(out.get("EnrollmentID"));
		assertEquals(true, out.get("IsSuccess"));
	}

	@Test
	public void createEnrollmentFromFileUrlWithSpaceAndQuery() throws IOException {
		// A name containing a space, so that the URI below has a %20 for the operation to decode.
		File recording = new File(HOST.webFolder(), "my low.wav");
		Files.copy(Paths.get(HOST.path("low.wav")), recording.toPath());
		// toURI encodes the space as %20, and the query ?take=2 is dropped before the file is
		// read.
		Map<String, Object> out = enroll(createUser(), recording.toURI() + "?take=2");
		assertEquals("SUC", out.get("ResponseCode"));
		assertNotNull(out.get("EnrollmentID"));
	}

	@Test
	public void createEnrollmentByUrl() {
		Map<String, Object> out = enroll(createUser(), HOST.url("low.wav"));
		assertEquals("SUC", out.get("ResponseCode"));
		assertNotNull(out.get("EnrollmentID"));
	}

	@Test
	public void getEnrollmentsGivesOneRowEach() {
		String userId = createUser();
		Object first = enroll(userId, HOST.path("low.wav")).get("EnrollmentID");
		Object second = enroll(userId, HOST.path("low.wav")).get("EnrollmentID");
		// There is one row per enrollment, in enrollment order, and each row carries the reply
		// code and the flags.
		List<Map<String, Object>> rows = run(new GetEnrollments("out", "user", "pwd"), "user", userId, "pwd", "secret").getRows();
		assertEquals(2, rows.size());
		assertEquals(first, rows.get(0).get("EnrollmentID"));
		assertEquals(second, rows.get(1).get("EnrollmentID"));
		assertEquals("SUC", rows.get(1).get("ResponseCode"));
		assertEquals(true, rows.get(1).get("IsSuccess"));
	}

	@Test
	public void getEnrollmentsWithoutRowsOrOfReplyThatIsNoJsonStillReport() throws IOException {
		String userId = createUser();
		Variable out = run(new GetEnrollments("out", "user", "pwd"), "user", userId, "pwd", "secret");
		// With no enrollments there are no rows, but the fields still hold the reply code and the
		// flags.
		assertEquals(0, out.getRows().size());
		assertEquals("SUC", out.getFields().get("ResponseCode"));
		assertEquals(true, out.getFields().get("IsSuccess"));
		// While the lambda runs, /enrollments under the API 1 URL property answers with HTML, and
		// that reply sets API_Error true and IsSuccess false.
		HOST.withReply(VoiceIt.URL_PROPERTY, "/enrollments", "<html>Bad Gateway</html>", () -> {
			Map<String, Object> failed = runFor(userId, new GetEnrollments("out", "user", "pwd"));
			assertEquals(true, failed.get("API_Error"));
			assertEquals(false, failed.get("IsSuccess"));
		});
	}

	@Test
	public void deleteEnrollmentRemovesIt() {
		String userId = createUser();
		String first = (String) enroll(userId, HOST.path("low.wav")).get("EnrollmentID");
		Object second = enroll(userId, HOST.path("low.wav")).get("EnrollmentID");
		// The first enrollment's id selects it for deletion, leaving the second as the only row.
		assertEquals("SUC", runFor(userId, new DeleteEnrollment("out", "user", "pwd", "id"), "id", first).get("ResponseCode"));
		List<Map<String, Object>> rows = run(new GetEnrollments("out", "user", "pwd"), "user", userId, "pwd", "secret").getRows();
		assertEquals(1, rows.size());
		assertEquals(second, rows.get(0).get("EnrollmentID"));
	}

	@Test
	public void authenticationFromApplicationWebPath() {
		String userId = userWithThreeEnrollments();
		// an http URL under the application's name is read from its web folder
		Map<String, Object> out = authenticate(userId, "http://localhost" + TestHost.APP_NAME + "/near.wav");
		assertEquals("SUC", out.get("ResponseCode"));
		assertEquals(true, out.get("IsSuccess"));
	}

	@Test
	public void authenticationByUrlRefusesOtherVoice() {
		String userId = userWithThreeEnrollments();
		Map<String, Object> out = authenticate(userId, HOST.url("high.wav"));
		// ATF is a refusal, not an API error: API_Error stays false, and Result holds the message
		// text.
		assertEquals("ATF", out.get("ResponseCode"));
		assertEquals("Authentication failed", out.get("Result"));
		assertEquals(false, out.get("API_Error"));
		assertEquals(false, out.get("IsSuccess"));
	}

	@Test
	public void refusalStoresResult() {
		// The wrong password is hashed like any other; the service answers WPW, and the operation
		// stores the message in Result.
		Map<String, Object> out = run(new GetUser("out", "user", "pwd"), "user", createUser(), "pwd", "wrong").getFields();
		assertEquals("WPW", out.get("ResponseCode"));
		assertEquals("Wrong password", out.get("Result"));
		assertEquals(false, out.get("IsSuccess"));
	}

	/**
	 * Passes only if execute throws RTException carrying exactly this message.
	 */
	private static void assertEndsWith(String message, IPluggableExecutable operation, SCESession session) {
		try {
			operation.execute(session);
			fail("the step goes on");
		} catch (RTException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void invalidUserIdOrMissingDeveloperIdEndTheStep() {
		SCESession session = TestHost.session(HOST.webFolder(), VoiceItRT.CONTEXT_PARAM_KEY_DEVELOPER_ID, TestHost.DEVELOPER_ID);
		// The operation's check refuses this id, so the step ends before any request.
		session.getVariableField(new VariableName("user")).setValue("user-01");
		assertEndsWith(VoiceItRT.LOG_MESSAGE_INVALID_USERID, new CreateUser("out", "user", "pwd"), session);
		// A session without the developer id parameter ends the step with this message.
		assertEndsWith("No VoiceIt\u2122 developer id parameter was found.  Configure the parameters in the web.xml file!",
				new GetUser("out", "user", "pwd"), TestHost.session(HOST.webFolder()));
	}

	@Test
	public void languagesByNameOrCode() {
		SCESession session = TestHost.session(HOST.webFolder());
		assertEquals("en-CA", VoiceItRT.getLanguage(session, "english (canada)"));
		assertEquals("en-CA", VoiceItRT.getLanguage(session, "en-ca"));
		assertEquals("fi-FI", VoiceItRT.getLanguage(session, "fi-FI"));
		// Unlike the API 2.0 lookup, an unknown name here gives an empty string, not null.
		assertEquals("", VoiceItRT.getLanguage(session, "Klingon"));
		assertEquals("- No Text Detection", VoiceItRT.getAvailableLangues()[0]);
	}

	@Test
	public void version() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			Version.main(new String[] { "bare" });
		} finally {
			System.setOut(out);
		}
		// bare prints only the number, with no newline, so the equality is exact.
		assertEquals("07.00.16", printed.toString());
	}
}

/*
 * Runs each API 2.0 operation the way the host does. It builds a session with the API key, token
 * and default language as host parameters, and sets input variables by name. It then calls execute
 * and reads the fields or rows of the output variable out. The helpers build on one another:
 * createUser supplies ids that enroll and verify reuse, and userWithThreeEnrollments prepares a
 * user that verification can match. HOST serves recordings by path and by URL, and withReply
 * replaces one endpoint's reply for the length of a lambda.
 */
package com.dalmerio.od.api2.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.avaya.sce.runtimecommon.RTException;
import com.avaya.sce.runtimecommon.SCESession;
import com.avaya.sce.runtimecommon.Variable;
import com.avaya.sce.runtimecommon.VariableName;
import com.dalmerio.od.api2.VoiceIt2Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import stubs.TestHost;
import tech.syratia.od.runtime.BasePluggableExecutable;

/**
 * The API 2.0 operations as the host runs them, against the voice service stand-in.
 */
public class Api2OperationsTest {

    /**
     * The same phrase is used for every enrollment and verification, and it is expected back as
     * the text of enrollments and of the first phrase row.
     */
    private static final String PHRASE = "Open the gate with my voice";

    /**
     * As a class rule, one host serves every test, and the users created by one test remain for
     * the others, which is why each test creates its own.
     */
    @ClassRule
    public static final TestHost HOST = new TestHost();

    /**
     * Runs the operation in a session with the API 2.0 host parameters, that default language, and
     * the variables given as name, value pairs.
     *
     * @return the output variable "out"
     */
    private static Variable runWith(String defaultLanguage, BasePluggableExecutable operation, String... variables) {
        SCESession session = TestHost.session(HOST.webFolder(), VoiceIt2Utils.CONTEXT_PARAM_KEY_API_KEY, TestHost.API_KEY,
                VoiceIt2Utils.CONTEXT_PARAM_KEY_API_TOKEN, TestHost.API_TOKEN, VoiceIt2Utils.CONTEXT_PARAM_KEY_DEFAULT_LANGUAGE, defaultLanguage);
        // variables must come as name, value pairs; an odd count fails with
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < variables.length; i += 2) {
            session.getVariableField(new VariableName(variables[i])).setValue(variables[i + 1]);
        }
        // execute writes its result into the variable named by the operation's first constructor
        // argument, which every caller here sets to out.
        operation.execute(session);
        return session.getVariable("out");
    }

    private static Map<String, Object> run(BasePluggableExecutable operation, String... variables) {
        // The default language is the US English display name; tests that need another default
        // call runWith directly.
        return runWith("English (United States)", operation, variables).getFields();
    }

    private static List<Map<String, Object>> rows(BasePluggableExecutable operation, String... variables) {
        return runWith("English (United States)", operation, variables).getRows();
    }

    private static String createUser() {
        return (String) run(new CreateUser("out")).get("userId");
    }

    private static Map<String, Object> enroll(String userId, String file) {
        // No language variable is set, so the operation falls back to the default parameter, which
        // the enrollment tests see as en-US.
        return run(new CreateVoiceEnrollment("out", "user", "phrase", "file", "language"), "user", userId, "phrase", PHRASE, "file", file);
    }

    private static Map<String, Object> verify(String userId, String file) {
        // Here the language is the lower-case code en-us, which the lookup accepts because it
        // ignores case.
        return run(new VoiceVerification("out", "user", "phrase", "file", "language"), "user", userId, "phrase", PHRASE, "file", file,
                "language", "en-us");
    }


    /**
     * Three enrollments of one recording, matching the reply message that a phrase needs at least
     * three enrollments.
     */
    private static String userWithThreeEnrollments() {
        String userId = createUser();
        for (int i = 0; i < 3; i++) {
            enroll(userId, HOST.path("low.wav"));
        }
        return userId;
    }

    @Test
    public void createUserGivesNewUserId() {
        Map<String, Object> out = run(new CreateUser("out"));
        assertEquals("SUCC", out.get("responseCode"));
        // A new id is usr_ followed by 32 lower-case hex digits.
        assertTrue(((String) out.get("userId")).matches("usr_[0-9a-f]{32}"));
        assertTrue(((String) out.get("createdAt")).length() > 0);
        // In the fields, API_Error and IsSuccess are Booleans, so they are compared with true and
        // false, not with strings.
        assertEquals(false, out.get("API_Error"));
        assertEquals(true, out.get("IsSuccess"));
    }

    @Test
    public void checkUserExistsTellsKnownFromUnknown() {
        // exists comes back as the text true or false, not as a Boolean.
        assertEquals("true", run(new CheckUserExists("out", "user"), "user", createUser()).get("exists"));
        assertEquals("false", run(new CheckUserExists("out", "user"), "user", "usr_nobody").get("exists"));
    }

    @Test
    public void createVoiceEnrollmentFromLocalFile() {
        Map<String, Object> out = enroll(createUser(), HOST.path("low.wav"));
        assertEquals("SUCC", out.get("responseCode"));
        assertTrue(((String) out.get("id")).length() > 0);
        assertEquals(PHRASE, out.get("text"));
        assertEquals("en-US", out.get("contentLanguage"));
        assertEquals(true, out.get("IsSuccess"));
    }

    @Test
    public void createVoiceEnrollmentByUrl() {
        String userId = createUser();
        // A URL input enrolls just as a path does; count, as text, confirms that one enrollment
        // was stored.
        assertEquals("SUCC", enroll(userId, HOST.url("low.wav")).get("responseCode"));
        assertEquals("1", run(new GetVoiceEnrollments("out", "user"), "user", userId).get("count"));
    }

    @Test
    public void getVoiceEnrollmentsGivesOneRowEach() {
        String userId = createUser();
        String first = (String) enroll(userId, HOST.path("low.wav")).get("id");
        String second = (String) enroll(userId, HOST.url("low.wav")).get("id");
        // There is one row per enrollment, in enrollment order.
        List<Map<String, Object>> rows = rows(new GetVoiceEnrollments("out", "user"), "user", userId);
        assertEquals(2, rows.size());
        assertEquals(first, rows.get(0).get("voiceEnrollmentId"));
        assertEquals(second, rows.get(1).get("voiceEnrollmentId"));
        assertEquals(PHRASE, rows.get(1).get("text"));
        assertEquals("en-US", rows.get(1).get("contentLanguage"));
        assertTrue(((String) rows.get(1).get("createdAt")).length() > 0);
        // count is the total number of rows, as text, repeated on each row; row 0 carries it too.
        assertEquals("2", rows.get(0).get("count"));
    }

    @Test
    public void voiceVerificationMatchesLocalFile() {
        String userId = userWithThreeEnrollments();
        // A file: URI of the recording counts as a local file, the same as a plain path.
        Map<String, Object> out = verify(userId, new File(HOST.path("near.wav")).toURI().toString());
        assertEquals("SUCC", out.get("responseCode"));
        // confidence comes as text and must parse to a number of at least 75 for this recording.
        assertTrue(Double.parseDouble((String) out.get("confidence")) >= 75);
        assertEquals(PHRASE, out.get("text"));
        assertEquals(true, out.get("IsSuccess"));
    }

    @Test
    public void voiceVerificationReportsReplyThatIsNoJson() throws IOException {
        String userId = userWithThreeEnrollments();
        // Only replies for /verification/voice under the API 2.0 URL property change, and only
        // while the lambda runs.
        HOST.withReply("com.dalmerio.api2.url", "/verification/voice", "<html>Bad Gateway</html>", () -> {
            Map<String, Object> out = verify(userId, HOST.path("near.wav"));
            // When the reply isn't JSON, the fields are set to empty strings and IsSuccess to
            // false, rather than the step throwing.
            assertEquals("", out.get("responseCode"));
            assertEquals("", out.get("confidence"));
            assertEquals(false, out.get("IsSuccess"));
        });
    }

    @Test
    public void voiceVerificationByUrlFailsOnOtherVoice() {
        String userId = userWithThreeEnrollments();
        // high.wav doesn't match the enrolled recording, so the reply is FAIL, which sets
        // API_Error as well as clearing IsSuccess.
        Map<String, Object> out = verify(userId, HOST.url("high.wav"));
        assertEquals("FAIL", out.get("responseCode"));
        assertEquals(true, out.get("API_Error"));
        assertEquals(false, out.get("IsSuccess"));
    }

    @Test
    public void getPhrasesOfLanguageVariable() {
        // The variable holds a display name, which is converted to the code en-US before the call.
        List<Map<String, Object>> rows = rows(new GetPhrases("out", "language"), "language", "English (United States)");
        // The service gives three phrases for this language, and each row repeats the count and
        // the language.
        assertEquals(3, rows.size());
        for (Map<String, Object> row : rows) {
            assertEquals("en-US", row.get("contentLanguage"));
            assertEquals("3", row.get("count"));
        }
        assertEquals(PHRASE, rows.get(0).get("text"));
    }

    @Test
    public void languageFallsBackToDefaultParameter() {
        // Both an empty and an unknown language fall back to the default parameter, which is given
        // here as the code de-DE.
        assertEquals("de-DE", runWith("de-DE", new GetPhrases("out", "language"), "language", "").getRows().get(0).get("contentLanguage"));
        assertEquals("de-DE", runWith("de-DE", new GetPhrases("out", "language"), "language", "Klingon").getRows().get(0).get("contentLanguage"));
    }

    @Test
    public void emptyArrayGivesOneRow() {
        // A user with no enrollments still gives one row, holding count 0 and the reply code, so
        // row 0 can always be read.
        List<Map<String, Object>> rows = rows(new GetVoiceEnrollments("out", "user"), "user", createUser());
        assertEquals(1, rows.size());
        assertEquals("0", rows.get(0).get("count"));
        assertEquals("SUCC", rows.get(0).get("responseCode"));
        // an error reply holds no array at all
        rows = rows(new GetVoiceEnrollments("out", "user"), "user", "usr_nobody");
        // A reply without an array also gives a single row that carries the error code.
        assertEquals(1, rows.size());
        assertEquals("UNFD", rows.get(0).get("responseCode"));
        // In rows, IsSuccess is the text false, unlike the Boolean in the fields of single-result
        // operations.
        assertEquals("false", rows.get(0).get("IsSuccess"));
    }

    @Test
    public void missingCredentialsEndTheStep() {
        try {
            // The session holds only the token; with no key, the step throws RTException before
            // any call.
            new CreateUser("out").execute(TestHost.session(HOST.webFolder(), VoiceIt2Utils.CONTEXT_PARAM_KEY_API_TOKEN, TestHost.API_TOKEN));
            fail("no credentials, no call");
        } catch (RTException e) {
            assertTrue(e.getMessage().startsWith("Missing VoiceIt\u2122 authentication parameters."));
        }
    }
}

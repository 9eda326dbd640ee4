/*
 * Pins down two rules that the API 2.0 operations share, using a session on the web folder named
 * web. getFileInfo turns a recording reference into a path and a local flag. parseResults sets
 * API_Error and IsSuccess from the reply code. The checks compare whole entries and both flags, so
 * the path and the flag must both match.
 */
package tech.syratia.od.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.avaya.sce.runtimecommon.RTException;
import com.avaya.sce.runtimecommon.SCESession;
import com.dalmerio.od.api2.operations.CreateUser;

import java.io.File;
import java.util.AbstractMap;
import java.util.Map;

import org.junit.Test;

import stubs.TestHost;

/**
 * The rules that the API 2.0 operations rest on: where a recording is read from, and how a reply
 * code sets API_Error and IsSuccess.
 */
public class RulesTest {

    /**
     * This is the web folder into which http URLs under the application name are mapped.
     */
    private final File webFolder = new File("web");
    private final SCESession session = TestHost.session(webFolder);

    /**
     * SimpleImmutableEntry compares on key and value, so it equals any Map.Entry holding the same
     * pair.
     */
    private Map.Entry<String, Boolean> entry(String file, boolean isLocal) {
        return new AbstractMap.SimpleImmutableEntry<String, Boolean>(file, isLocal);
    }

    @Test
    public void fileInfoTellsLocalFilesFromUrls() {
        assertEquals(entry("/rec/a.wav", true), RTCommon.getFileInfo(session, "/rec/a.wav"));
        // A file: URI with an absolute path gives the same entry as the bare path.
        assertEquals(entry("/rec/a.wav", true), RTCommon.getFileInfo(session, "file:/rec/a.wav"));
        // A file: URI is percent-decoded and its query dropped, so my%20a.wav?take=2 becomes
        // /rec/my a.wav.
        assertEquals(entry("/rec/my a.wav", true), RTCommon.getFileInfo(session, "file:/rec/my%20a.wav?take=2"));
        // A relative file: URI stays relative.
        assertEquals(entry("rec/a.wav", true), RTCommon.getFileInfo(session, "file:rec/a.wav"));
        // An http URL whose path starts with the application name becomes a file under the web
        // folder, with the name stripped: /rec/a.wav joined onto web.
        assertEquals(entry(new File(webFolder, "/rec/a.wav").getPath(), true),
                RTCommon.getFileInfo(session, "http://localhost" + TestHost.APP_NAME + "/rec/a.wav"));
        // Any other https URL passes through unchanged and is flagged not local, for the service
        // to fetch.
        assertEquals(entry("https://localhost/other/a.wav", false), RTCommon.getFileInfo(session, "https://localhost/other/a.wav"));
    }

    @Test
    public void fileInfoRefusesOtherProtocols() {
        try {
            // An ftp URL is refused with RTException carrying the invalid-protocol message.
            RTCommon.getFileInfo(session, "ftp://localhost/a.wav");
            fail("ftp is no accepted protocol");
        } catch (RTException e) {
            assertEquals(RTCommon.LOG_MESSAGE_INVALID_FILE_PROTOCOL, e.getMessage());
        }
    }

    private void assertFlags(String reply, boolean apiError, boolean isSuccess) {
        // The third argument names the JSON field that holds the reply code.
        new CreateUser("out").parseResults(session, reply, "responseCode");
        assertEquals(apiError, session.getVariable("out").getFields().get("API_Error"));
        assertEquals(isSuccess, session.getVariable("out").getFields().get("IsSuccess"));
    }

    @Test
    public void replyCodeSetsFlags() {
        // SUCC sets only IsSuccess and FAIL only API_Error, while an unknown code or no code at
        // all leaves both false.
        assertFlags("{\"responseCode\":\"SUCC\"}", false, true);
        assertFlags("{\"responseCode\":\"FAIL\"}", true, false);
        assertFlags("{\"responseCode\":\"ZZZZ\"}", false, false);
        assertFlags("{}", false, false);
    }
}

/*
 * Checks the static calls that work without a session. These are the language lookup by name or
 * code, and the messages and success or error checks for reply codes. It also checks the field
 * lists the operations declare and the version text that the two Version entry points print.
 * Output printed by main is captured by swapping System.out for the length of the call.
 */
package com.dalmerio.od.api2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalmerio.od.api2.operations.CheckUserExists;
import com.dalmerio.od.api2.operations.CreateUser;
import com.dalmerio.od.api2.operations.CreateVoiceEnrollment;
import com.dalmerio.od.api2.operations.GetPhrases;
import com.dalmerio.od.api2.operations.GetVoiceEnrollments;
import com.dalmerio.od.api2.operations.VoiceVerification;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

import tech.syratia.od.runtime.VoiceItLanguages;

/**
 * The calls that the designer and callers make: languages, response codes, output field lists
 * and versions.
 */
public class PublicCallsTest {

    @Test
    public void languagesByNameOrCode() {
        // The lookup ignores case for names and codes alike, and a code comes back in its
        // canonical casing, as EN-gb gives en-GB.
        assertEquals("en-CA", VoiceItLanguages.getLanguage("English (Canada)"));
        assertEquals("en-CA", VoiceItLanguages.getLanguage("english (canada)"));
        assertEquals("en-GB", VoiceItLanguages.getLanguage("EN-gb"));
        // The name must match the table's own spelling to resolve.
        assertEquals("fi-FI", VoiceItLanguages.getLanguage("Finish (Finland)"));
        // An unknown name yields null here, not an empty string.
        assertNull(VoiceItLanguages.getLanguage("Klingon"));
        String[] names = VoiceItLanguages.getAvailableLanguages();
        // The no-detection choice is always the first entry of the list.
        assertEquals("- No Text Detection", names[0]);
        assertTrue(Arrays.asList(names).contains("German (Germany)"));
    }

    @Test
    public void responseCodes() {
        ResponseCodes codes = new ResponseCodes();
        // Codes resolve in either case: both the lower-case pnte and the upper-case FNFD find
        // their messages.
        assertEquals("Phrase needs a minimum of three enrollments", codes.getResponseMessage("pnte"));
        assertEquals("Face not found in video", codes.getResponseMessage("FNFD"));
        // A code not in the table has no message and gives null.
        assertNull(codes.getResponseMessage("ZZZZ"));
        assertTrue(codes.isSuccess("succ"));
        assertTrue(codes.isInternalError("STTF"));
        assertFalse(codes.isInternalError("UNFD"));
        // The static checks accept either case too, as the lower-case gerr counts as an API error.
        assertTrue(VoiceIt2Utils.isResponseApiError("gerr"));
        assertFalse(VoiceIt2Utils.isResponseApiError("SUCC"));
        assertTrue(VoiceIt2Utils.isResponseSuccess("SUCC"));
        assertFalse(VoiceIt2Utils.isResponseSuccess("FAIL"));
    }

    @Test
    public void implicitFieldsStartWithTheCommonOnes() {
        // These eight names are the whole list for CreateUser; the other operations are only
        // required to share the first three, checked in the loop.
        assertArrayEquals(new String[] { "API_Error", "IsSuccess", "responseCode", "message", "status", "createdAt", "userId", "timeTaken" },
                CreateUser.getImplicitFields());
        for (String[] fields : Arrays.asList(CheckUserExists.getImplicitFields(), CreateVoiceEnrollment.getImplicitFields(),
                GetVoiceEnrollments.getImplicitFields(), VoiceVerification.getImplicitFields(), GetPhrases.getImplicitFields())) {
            assertEquals(Arrays.asList("API_Error", "IsSuccess", "responseCode"), Arrays.asList(fields).subList(0, 3));
        }
    }

    /**
     * Swaps System.out for a buffer while main runs and restores the original in finally, even if
     * main throws, so later tests print normally.
     */
    private static String printed(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        // Decoded with the platform default charset, the same one the PrintStream used to encode.
        return printed.toString();
    }

    @Test
    public void versions() {
        // With the argument bare, only the number is printed, with no prefix or newline, which the
        // exact equality relies on. Without it the jar name leads and a line end follows, hence
        // trim.
        assertEquals("02.00.29", printed(() -> Version.main(new String[] { "bare" })));
        assertEquals("VoiceIt2RT.jar version 02.00.29", printed(() -> Version.main(new String[0])).trim());
        // The runtime part has a Version class of its own with a separate number.
        assertEquals("02.00.03", printed(() -> tech.syratia.od.runtime.Version.main(new String[] { "bare" })));
    }
}

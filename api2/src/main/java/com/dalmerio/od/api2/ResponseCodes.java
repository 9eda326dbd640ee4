/*
 * Maps short VoiceIt response codes to readable messages and sorts codes into success or internal
 * error. The constructor fills the sorted map once. isSuccess and isInternalError compare a code
 * case-insensitively against fixed codes. getResponseMessage tries an exact key lookup first, then
 * falls back to a case-insensitive scan of the same entries.
 */
package com.dalmerio.od.api2;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import tech.syratia.od.runtime.IResponseCodes;

public class ResponseCodes extends TreeMap<String, String> implements IResponseCodes {

    private static final long serialVersionUID = -7465881051791384193L;

    public ResponseCodes() {
        super.put("SUCC", "Successful API call");
        super.put("MISP", "Missing parameters");
        super.put("MISU", "Missing users");
        super.put("FAIL", "The API call failed");
        super.put("UNFD", "User not found");
        super.put("GNFD", "Group not found");
        super.put("ENFD", "Enrollment not found");
        super.put("FNFD", "Face not found");
        super.put("DDNE", "Data does not exist");
        // This second FNFD put replaces the earlier message, so a lookup of FNFD returns the video
        // wording.
        super.put("FNFD", "Face not found in video");
        super.put("FTMF", "Found too many faces in video");
        super.put("IFAD", "Incorrect formatted audio data");
        super.put("IFVD", "Incorrect formatted video data");
        super.put("INCP", "Incorrect contentLanguage parameter");
        super.put("INPP", "Incorrect phrase parameter");
        super.put("SRNR", "Sound recording does not meet requirements");
        super.put("SSTQ", "Speaker is speaking too quiet");
        super.put("SSTL", "Speaker is speaking too loud");
        super.put("NEHSD", "No human speech detected");
        super.put("STTF", "Speech to text failed");
        super.put("RWPU", "Recording was previously used");
        super.put("PNTE", "Phrase needs a minimum of three enrollments");
        super.put("PDNM", "Phrase does not match");
        super.put("TVER", "Three video enrollments required");
        super.put("NFEF", "No face enrollments found");
        super.put("GERR", "A general error occurred");
        super.put("DAID", "Developer account is disabled ( most likely due to insufficient funds)");
        super.put("UNAC", "Unauthorized access ( make sure you are using the right API Key and Token)");
        super.put("FBDN", "Forbidden, please make sure to only access the API via HTTPS");
        super.put("CLNE", "Content language not enabled for free tier, only en-US is available on the VoiceIt free tier plan");
        super.put("ACLR", "API Call Limit Reached");
    }

    /*
    	 * (non-Javadoc)
    	 *
    	 * @see tech.syratia.od.runtime.IResponseCodes#isSuccess(java.lang.String)
    	 */
    @Override
    public boolean isSuccess(String responseCode) {

        // Calling equalsIgnoreCase on the literal keeps a null code from throwing; null simply
        // yields false.
        return "SUCC".equalsIgnoreCase(responseCode);
    }

    /*
     * (non-Javadoc)
     *
     * @see tech.syratia.od.runtime.IResponseCodes#isInternalError(java.lang.String)
     */
    @Override
    public boolean isInternalError(String responseCode) {
        // Only FAIL, STTF and GERR count as internal errors; every other code, including a null
        // one or an unknown one, leaves this false.
        boolean result = false;
        // see if this result code is an internal error code
        for (String check : Arrays.asList("FAIL", "STTF", "GERR")) {
            result = check.equalsIgnoreCase(responseCode);
            // Stop at the first match so result stays true instead of being overwritten by the
            // later comparisons.
            if (result) {
                break;
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see tech.syratia.od.runtime.IResponseCodes#getResponseMessage(String)
     */
    @Override
    public String getResponseMessage(String code) {

        // A TreeMap with natural ordering throws NullPointerException on a null key, so callers
        // must pass a non-null code.
        String msg = get(code);

        if (msg == null) {
            // The fallback handles case differences; for example, "succ" misses the exact lookup
            // but matches SUCC here. Unknown codes return null.
            for (Map.Entry<String, String> entry : entrySet()) {
                if (code.equalsIgnoreCase(entry.getKey())) {
                    msg = entry.getValue();
                    break;
                }
            }
        }

        return msg;
    }
}

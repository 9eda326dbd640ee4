package com.dalmerio.od.api2.operations;

import com.avaya.sce.runtimecommon.IRuntimeSession;
import com.dalmerio.od.api2.Api2PluggableExecutable;
import com.dalmerio.od.api2.VoiceIt2Utils;

import java.util.AbstractMap;
import java.util.Arrays;

import org.json.simple.JSONObject;

import tech.syratia.od.runtime.RTCommon;

/**
 * Retrieve a list of all user voice enrollments along with detailed information about
 * each voice enrollment.
 * <p>
 */
public class GetVoiceEnrollments extends Api2PluggableExecutable {
    /**
     * Implicit return fields
     */
    private static final String[] IMPLICIT_FIELDS = {
            "responseCode",        	// success, error or failure codes indentifying the
            // result of an api call
            "message",            	//  message returned from the service
            "count",					//  number of enrollments
            "status",            	// status of the api request (i.e. SUCC)
            "timeTaken",			//  time in milliseconds it took to complete request
            "createdAt",			//  ISO 8601 string of the UTC time when this enrolment was created
            "contentLanguage",		//  the language of the phrase, specified by two-letter ISO 639-1 code and two-letter ISO 3166-1 code (i.e. en-US)
            "voiceEnrollmentId",  //  Enrollment ID for the newly enrolled phrase.
            "text",					//  Text identifying the phrase used during voice enrollment
    };

    /**
     * May be a variable name or a literal value, resolved at execution time.
     */
    private String mUserIdVar;

    /**
     * Create the plugin object
     *
     * @param contextVarName Output implicit extensions variable name
     * @param userIdVar      Variable or value which represents the User
     */
    public GetVoiceEnrollments(String contextVarName, String userIdVar) {
        // The user input is stored as given and resolved at execution time.
        super(contextVarName);
        // store the properties
        mUserIdVar = userIdVar;
    }

    /**
     * Retrieve the implicit results
     *
     * @return String array representing the list of implicit return fields this plugin will generate
     * as part of execution.
     */
    public static String[] getImplicitFields() {
        // Lists both the top-level fields and the per-enrollment fields.
        return getImplicitFields(IMPLICIT_FIELDS);
    }

    /* (non-Javadoc)
     * @see com.dalmerio.od.api2.Api2PluggableExecutable#executeVoiceItApi(com.avaya.sce.runtimecommon.IRuntimeSession)
     */
    @Override
    public void executeVoiceItApi(IRuntimeSession mySession) {
        String userId = RTCommon.determineValue(mySession, mUserIdVar);

        RTCommon.traceMessage(mySession, "Submitting VoiceIT\u2122 getAllVoiceEnrollments A.P.I.");
        // Requests every voice enrollment for the resolved user.
        String strResult = getApi().getAllVoiceEnrollments(userId);

        RTCommon.traceMessage(mySession, "Received result: [%s]", strResult);
        // responseCode must stay at index 0, because it is the field used as the result code.
        JSONObject jsonResult = parseResults(mySession, strResult, IMPLICIT_FIELDS[0]);

        // apply results to context
        setValues(mySession, Arrays.asList(IMPLICIT_FIELDS), jsonResult,
                new AbstractMap.SimpleImmutableEntry<String, String[]>("voiceEnrollments",
                        Arrays.copyOfRange(IMPLICIT_FIELDS, (IMPLICIT_FIELDS.length - 4), IMPLICIT_FIELDS.length)));
    }

    /**
     * Must match VoiceIt2Utils.ID_GET_VOICE_ENROLLMENTS.
     */
    public String getId() {
        return VoiceIt2Utils.ID_GET_VOICE_ENROLLMENTS;
    }

    /**
     * This text labels the trace output for this operation.
     */
    public String getTraceMessage() {
        return "VoiceIT\u2122 2.0 Get Voice Enrollments";
    }

}

package com.dalmerio.od.api2.operations;

import com.avaya.sce.runtimecommon.IRuntimeSession;
import com.dalmerio.od.api2.Api2PluggableExecutable;
import com.dalmerio.od.api2.VoiceIt2Utils;

import java.util.Arrays;

import org.json.simple.JSONObject;

import tech.syratia.od.runtime.RTCommon;

/**
 * Check a user to see if it exists or not
 * <p>
 */
public class CheckUserExists extends Api2PluggableExecutable {
    /**
     * Implicit return fields
     */
    private static final String[] IMPLICIT_FIELDS = {
            "responseCode",
            "message",
            "status",
            "exists",
            "timeTaken"};

    /**
     * May be a variable name or a literal value. It is resolved through determineValue at
     * execution time.
     */
    private String mUserVar;

    /**
     * Create the plugin object
     *
     * @param contextVarName Output implicit extensions variable name
     * @param userVar        Variable or value which represents the User
     */
    public CheckUserExists(String contextVarName, String userVar) {
        super(contextVarName);
        mUserVar = userVar;
    }

    /**
     * Retrieve the implicit results
     *
     * @return String array representing the list of implicit return fields this plugin will generate
     * as part of execution.
     */
    public static String[] getImplicitFields() {
        // Reports the same field list that executeVoiceItApi writes, so designers and runtime stay
        // in step.
        return getImplicitFields(IMPLICIT_FIELDS);
    }

    /* (non-Javadoc)
     * @see com.dalmerio.od.api2.Api2PluggableExecutable#executeVoiceItApi(com.avaya.sce.runtimecommon.IRuntimeSession)
     */
    @Override
    public void executeVoiceItApi(IRuntimeSession mySession) {
        // The value is resolved per call, so a variable is read again on every execution.
        String userId = RTCommon.determineValue(mySession, mUserVar);

        RTCommon.traceMessage(mySession, "Submitting VoiceIT\u2122 checkUserExists A.P.I.");
        String strResult = getApi().checkUserExists(userId);

        RTCommon.traceMessage(mySession, "Received result: [%s]", strResult);
        // The first implicit field, responseCode, is passed as the field that holds the result
        // code.
        JSONObject jsonResult = parseResults(mySession, strResult, IMPLICIT_FIELDS[0]);
        // apply results to context
        setValues(mySession, Arrays.asList(IMPLICIT_FIELDS), jsonResult);
    }

    /**
     * Must match VoiceIt2Utils.ID_CHECK_USER_EXISTS so the runtime can find this operation.
     */
    public String getId() {
        return VoiceIt2Utils.ID_CHECK_USER_EXISTS;
    }

    /**
     * This text labels the trace output for this operation.
     */
    public String getTraceMessage() {
        return "VoiceIT\u2122 2.0 Check User Exists";
    }

}

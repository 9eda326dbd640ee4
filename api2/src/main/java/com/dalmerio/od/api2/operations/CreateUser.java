package com.dalmerio.od.api2.operations;

import com.avaya.sce.runtimecommon.IRuntimeSession;
import com.dalmerio.od.api2.Api2PluggableExecutable;
import com.dalmerio.od.api2.VoiceIt2Utils;

import java.util.Arrays;

import org.json.simple.JSONObject;

import tech.syratia.od.runtime.RTCommon;

/**
 * Create a new User that can be used to enroll with voice
 * verification/identification.
 * <p>
 */
public class CreateUser extends Api2PluggableExecutable {
    /**
     * Implicit return fields
     */
    private static final String[] IMPLICIT_FIELDS = {
            "responseCode",        // success, error or failure codes indentifying the
            // result of an api call
            "message",            //  message returned from the service
            "status",            // status of the api request (i.e. SUCC)
            "createdAt",            //  ISO 8601 string of the UTC time when this
            // user was created
            "userId",            // [String]   unique UserId representing the newly
            // created user
            "timeTaken"};            // [String]  time in milliseconds it took to complete request

    /**
     * Create the plugin object
     *
     * @param contextVarName Output implicit extensions variable name
     */
    public CreateUser(String contextVarName) {
        // Takes no inputs. The service assigns the new userId, which is returned in the userId
        // field.
        super(contextVarName);
    }

    /**
     * Retrieve the implicit results
     *
     * @return String array representing the list of implicit return fields this plugin will generate
     * as part of execution.
     */
    public static String[] getImplicitFields() {
        // Lists the fields written by setValues, including the generated userId and createdAt.
        return getImplicitFields(IMPLICIT_FIELDS);
    }

    /* (non-Javadoc)
     * @see com.dalmerio.od.api2.Api2PluggableExecutable#executeVoiceItApi(com.avaya.sce.runtimecommon.IRuntimeSession)
     */
    @Override
    public void executeVoiceItApi(IRuntimeSession mySession) {
        RTCommon.traceMessage(mySession, "Submitting VoiceIT\u2122 createUser A.P.I.");
        // Each call creates a new user, so repeated executions produce separate users.
        String strResult = getApi().createUser();

        RTCommon.traceMessage(mySession, "Received result: [%s]", strResult);
        // IMPLICIT_FIELDS[0] is responseCode, so that entry must stay first in the array.
        JSONObject jsonResult = parseResults(mySession, strResult, IMPLICIT_FIELDS[0]);

        // apply results to context
        setValues(mySession, Arrays.asList(IMPLICIT_FIELDS), jsonResult);
    }

    /**
     * Must match VoiceIt2Utils.ID_CREATE_USER.
     */
    public String getId() {
        return VoiceIt2Utils.ID_CREATE_USER;
    }

    /**
     * This text labels the trace output for this operation.
     */
    public String getTraceMessage() {
        return "VoiceIT\u2122 2.0 Create User";
    }

}

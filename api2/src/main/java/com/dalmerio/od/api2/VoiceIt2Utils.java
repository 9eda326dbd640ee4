package com.dalmerio.od.api2;

import com.avaya.sce.runtimecommon.IRuntimeSession;

import java.util.AbstractMap;
import java.util.Map;

import tech.syratia.od.runtime.IResponseCodes;
import tech.syratia.od.runtime.RTCommon;

/**
 * Utility class for VoiceIt Runtime plugin operations.
 * <p>
 */
public class VoiceIt2Utils extends RTCommon {
    /**
     * Log messages
     */
    public static final String LOG_MESSAGE_INVALID_USERID = "Invalid user id specified!";
    public static final String LOG_MESSAGE_OPERATION_ERROR = "Error occured while performing VoiceIT\u2122 operation";

    public static final String LOG_MESSAGE_INVALID_FILE_PROTOCOL = "Invalid file URL! Only file and http[s] protocols supported";

    /**
     * Sent as the client's platformId on every instance built by getVoiceItApi.
     */
    private static final String PLATFORM_ID = "47";

    /**
     * Operation ids
     */
    public static final String ID_CREATE_USER = "com.dalmerio.od.plugins.api2.user.create";
    /**
     * These ids are returned by each operation's getId and must stay unique across operations.
     */
    public static final String ID_CHECK_USER_EXISTS = "com.dalmerio.od.plugins.api2.user.checkExists";
    public static final String ID_REMOVE_USER_FROM_GROUP = "com.dalmerio.od.plugins.api2.user.removeGroup";
    public static final String ID_ADD_USER_TO_GROUP = "com.dalmerio.od.plugins.api2.user.addGroup";
    public static final String ID_GET_VOICE_ENROLLMENTS = "com.dalmerio.od.plugins.api2.voice.getEnrollments";
    public static final String ID_VOICE_IDENTIFICATION = "com.dalmerio.od.plugins.api2.voice.identification";
    public static final String ID_VOICE_VERIFICATION = "com.dalmerio.od.plugins.api2.voice.verification";
    public static final String ID_CREATE_VOICE_ENROLLMENT = "com.dalmerio.od.plugins.api2.voice.createEnrollment";

    public static final String ID_GET_PHRASES = "com.dalmerio.od.plugins.api2.getPhrases";
    public static final String ID_SET_LANGUAGE = "com.dalmerio.od.plugins.api2.selectLanguage";


    /**
     * Configuration Parameters
     */
    /* Api Key to access VoiceIt */
    public static final String CONTEXT_PARAM_KEY_API_KEY = "com.dalmerio.api2.apiKey";
    /* Api Token to access VoiceIt */
    public static final String CONTEXT_PARAM_KEY_API_TOKEN = "com.dalmerio.api2.apiToken";
    /**
     * The language used when an operation is given no explicit language.
     */
    public static final String CONTEXT_PARAM_KEY_DEFAULT_LANGUAGE = "com.dalmerio.api2.defaultLanguage";

    /**
     * Retrieve a configured instance of {@link VoiceIt2}
     *
     * @param mySession Current Avaya Runtime Session
     * @return Configured {@link VoiceIt2} instance
     */
    public static VoiceIt2 getVoiceItApi(IRuntimeSession mySession) {
        // get api key and token from host config
        Map.Entry<String, String> api = getApiKey(mySession);

        // Key and token come from host configuration parameters, and a new client is built on
        // every call.
        VoiceIt2 result = new VoiceIt2(api.getKey(), api.getValue());

        // Set platform id for this plugin
        result.platformId = PLATFORM_ID;
        return result;
    }

    /**
     * Get the configured {@link #CONTEXT_PARAM_KEY_API_KEY} and {@link #CONTEXT_PARAM_KEY_API_TOKEN}
     * parameters.  If any of the values are not found then throw an RTException exception
     * and stop execution.
     *
     * @param mySession Current Avaya Runtime Session
     * @return An api key and token value pair for authentication with
     * VoiceIt
     */
    public static Map.Entry<String, String> getApiKey(IRuntimeSession mySession) {
        // get the user credentials from the host configuration
        String apiKey = mySession.getParameter(VoiceIt2Utils.CONTEXT_PARAM_KEY_API_KEY);
        // Both values are needed. An empty key or token alone is enough to raise the runtime
        // exception.
        String apiToken = mySession.getParameter(VoiceIt2Utils.CONTEXT_PARAM_KEY_API_TOKEN);
        if (VoiceIt2Utils.isEmpty(apiKey) || VoiceIt2Utils.isEmpty(apiToken)) {
            // Stops execution when credentials are missing, so the entry below is not reached in
            // that case.
            mySession.throwRTException("Missing VoiceIt\u2122 authentication parameters.  Configure the parameters in the web.xml file!");
        }
        // credentials are masked so they never reach the trace log
        VoiceIt2Utils.traceMessage(mySession, "Collecting [%s] as [%s]", "********", "api key");
        VoiceIt2Utils.traceMessage(mySession, "Collecting [%s] as [%s]", "********", "api token");
        // The order is fixed: the entry key is the API key and the entry value is the API token.
        return new AbstractMap.SimpleImmutableEntry<String, String>(apiKey, apiToken);
    }

    /**
     * Response codes implementation for VoiceIt API results version 2.0
     */
    private static final IResponseCodes responseCodes = new ResponseCodes();

    /**
     * Determine if response is an API error
     *
     * @param responseCode API response code
     * @return True if response is an API error, otherwise return false
     */
    public static boolean isResponseApiError(String responseCode) {
        // True only for FAIL, STTF or GERR, compared case-insensitively.
        return responseCodes.isInternalError(responseCode);
    }

    /**
     * Determine if response is successful
     *
     * @param responseCode API response code
     * @return True if response is considered to be successful, otherwise return false
     */
    public static boolean isResponseSuccess(String responseCode) {
        // True only for SUCC, compared case-insensitively.
        return responseCodes.isSuccess(responseCode);
    }

    /**
     * Return the default language code to use for API requests
     *
     * @param mySession Current Avaya runtime session
     * @return Default language code
     */
    protected static String getDefaultLanguage(IRuntimeSession mySession) {
        // Reads the default language from the CONTEXT_PARAM_KEY_DEFAULT_LANGUAGE host parameter.
        return RTCommon.getDefaultLanguage(mySession, VoiceIt2Utils.CONTEXT_PARAM_KEY_DEFAULT_LANGUAGE);
    }

}

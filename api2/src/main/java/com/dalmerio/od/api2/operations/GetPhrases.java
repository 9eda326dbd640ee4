package com.dalmerio.od.api2.operations;

import com.avaya.sce.runtimecommon.IRuntimeSession;
import com.dalmerio.od.api2.Api2PluggableExecutable;
import com.dalmerio.od.api2.VoiceIt2Utils;

import java.util.AbstractMap;
import java.util.Arrays;

import org.json.simple.JSONObject;

import tech.syratia.od.runtime.RTCommon;

/**
 * Retrieve a list of the available language specific phrases
 * for use with enrollments and verification.
 * <p>
 */
public class GetPhrases extends Api2PluggableExecutable {
    /**
     * Implicit return fields
     */
    private static final String[] IMPLICIT_FIELDS = {
            "responseCode",        	// success, error or failure codes indentifying the
            // result of an api call
            "message",            	//  message returned from the service
            "count",					// number of phrases
            "status",            	// status of the api request (i.e. SUCC)
            "timeTaken",			// [String]  time in milliseconds it took to complete request
            "text",					// human readable text associated with this phrase
            "contentLanguage"			// [String] - language this phrase is in
            // (i.e. en-US)
    };

    /**
     * Language selection variable name
     */
    private String mLanguageVar;

    /**
     * Create the plugin object
     *
     * @param contextVarName Output implicit extensions variable name
     * @param languageVar	 Variable or value which represents the required
     *                       language of the phrase
     */
    public GetPhrases(String contextVarName, String languageVar) {
        // The language is kept as given and resolved through getSelectedLanguage when the
        // operation executes.
        super(contextVarName);
        // store the language variable/value
        mLanguageVar = languageVar;
    }

    /**
     * Retrieve the implicit results
     *
     * @return String array representing the list of implicit return fields this plugin will generate
     * as part of execution.
     */
    public static String[] getImplicitFields() {
        // Lists both the top-level fields and the per-phrase fields.
        return getImplicitFields(IMPLICIT_FIELDS);
    }

    /* (non-Javadoc)
     * @see com.dalmerio.od.api2.Api2PluggableExecutable#executeVoiceItApi(com.avaya.sce.runtimecommon.IRuntimeSession)
     */
    @Override
    public void executeVoiceItApi(IRuntimeSession mySession) {
        // get the user specified language for this operation
        String language = getSelectedLanguage(mySession, mLanguageVar);

        // Phrases are requested for the language selected at execution time.
        RTCommon.traceMessage(mySession, "Submitting VoiceIT\u2122 getPhrases A.P.I.");
        // execute the API
        String apiResponse = getApi().getPhrases(language);

        RTCommon.traceMessage(mySession, "Received result: [%s]", apiResponse);
        // responseCode must stay at index 0, because it is the field used as the result code.
        JSONObject jsonResult = parseResults(mySession, apiResponse, IMPLICIT_FIELDS[0]);

        // set the results of calling the operations results
        setValues(mySession, Arrays.asList(IMPLICIT_FIELDS), jsonResult,
                new AbstractMap.SimpleImmutableEntry<String, String[]>("phrases",
                        Arrays.copyOfRange(IMPLICIT_FIELDS, (IMPLICIT_FIELDS.length - 2), IMPLICIT_FIELDS.length)));
    }

    /**
     * Must match VoiceIt2Utils.ID_GET_PHRASES.
     */
    public String getId() {
        return VoiceIt2Utils.ID_GET_PHRASES;
    }

    /**
     * This text labels the trace output for this operation.
     */
    public String getTraceMessage() {
        return "VoiceIT\u2122 2.0 Get Phrases";
    }
}

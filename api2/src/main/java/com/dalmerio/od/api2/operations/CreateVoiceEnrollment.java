package com.dalmerio.od.api2.operations;

import com.avaya.sce.runtimecommon.IRuntimeSession;
import com.dalmerio.od.api2.Api2PluggableExecutable;
import com.dalmerio.od.api2.VoiceIt2Utils;

import java.util.Arrays;
import java.util.Map;

import org.json.simple.JSONObject;

import tech.syratia.od.runtime.RTCommon;

/**
 * Create a new Voice Enrollment.
 * <p>
 */
public class CreateVoiceEnrollment extends Api2PluggableExecutable {
    /**
     * Implicit return fields
     */
    private static final String[] IMPLICIT_FIELDS = {
            "responseCode",        // success, error or failure codes indentifying the
            // result of an api call
            "message",            //  message returned from the service
            "status",            // status of the api request (i.e. SUCC)
            "contentLanguage",        //  preferred language or locale associated with the
            // phrase (i.e. en-US)
            "id",        // Id which represents the new voice enrollment created
            "text",                // human readable text associated with this phrase
            "createdAt",        // ISO 8601 string of the UTC time when this enrolment was created
            "textConfidence",        //[String] - number between 0 and 100 indicating how
            // confident we are the speaker spoke the text correctly
            "timeTaken"};            // [String]  time in milliseconds it took to complete request

    /**
     * All four inputs may be variable names or literal values, resolved at execution time.
     */
    private String mLanguageVar;
    private String mUserVar;
    private String mPhraseTextVar;
    private String mFileVar;

    /**
     * Create the plugin object
     *
     * @param contextVarName Output implicit extensions variable name
     * @param userVar        Variable or value which represents the User
     * @param phraseVar      Variable or value which represents phrase text
     * @param fileVar        Variable or value which represents a reference to the audio file on disk
     * @param languageVar    Variable or value which represents the required
     *                       language of the phrase
     */
    public CreateVoiceEnrollment(String contextVarName, String userVar, String phraseVar, String fileVar, String languageVar) {
        // The argument order is user, phrase, file, language, and it is stored in matching fields.
        super(contextVarName);
        mUserVar = userVar;
        mPhraseTextVar = phraseVar;
        mFileVar = fileVar;
        mLanguageVar = languageVar;
    }

    /**
     * Retrieve the implicit results
     *
     * @return String array representing the list of implicit return fields this plugin will generate
     * as part of execution.
     */
    public static String[] getImplicitFields() {
        // Lists the fields written by setValues, such as id and textConfidence for the new
        // enrollment.
        return getImplicitFields(IMPLICIT_FIELDS);
    }

    /* (non-Javadoc)
     * @see com.dalmerio.od.api2.Api2PluggableExecutable#executeVoiceItApi(com.avaya.sce.runtimecommon.IRuntimeSession)
     */
    @Override
    public void executeVoiceItApi(IRuntimeSession mySession) {
        // User, phrase and language are all resolved before the file, so they are known before the
        // upload branch is chosen.
        String userId = RTCommon.determineValue(mySession, mUserVar);
        String phraseText = RTCommon.determineValue(mySession, mPhraseTextVar);
        String language = getSelectedLanguage(mySession, mLanguageVar);
        // Assigned in both branches below.
        String strResult = null;

        // The entry's Boolean is true when the reference points to a local file. Otherwise the key
        // is treated as a URL.
        RTCommon.traceMessage(mySession, "Submitting VoiceIT\u2122 createVoiceEnrollment A.P.I.");
        // get the path to the file to upload
        Map.Entry<String, Boolean> fileInfo = RTCommon.getFileInfo(mySession, RTCommon.determineValue(mySession, mFileVar));

        // check to see if the file part is local to this machine
        if (fileInfo.getValue()) {
            // local file information
            RTCommon.traceMessage(mySession, "File path changed to [%s]", fileInfo.getKey());

            // create a new voice enrollment using file based path
            strResult = getApi().createVoiceEnrollment(userId, language, phraseText, fileInfo.getKey());
        } else {
            // create a new voice enrollment using a HTTP based path
            strResult = getApi().createVoiceEnrollmentByUrl(userId, language, phraseText, fileInfo.getKey());
        }

        // The raw service response is written to the trace in full.
        RTCommon.traceMessage(mySession, "Received result: [%s]", strResult);
        // responseCode must stay at index 0, because it is the field used as the result code.
        JSONObject jsonResult = parseResults(mySession, strResult, IMPLICIT_FIELDS[0]);
        // apply results to context
        setValues(mySession, Arrays.asList(IMPLICIT_FIELDS), jsonResult);
    }

    /**
     * Must match VoiceIt2Utils.ID_CREATE_VOICE_ENROLLMENT.
     */
    public String getId() {
        return VoiceIt2Utils.ID_CREATE_VOICE_ENROLLMENT;
    }

    /**
     * This text labels the trace output for this operation.
     */
    public String getTraceMessage() {
        return "VoiceIT\u2122 2.0 Create Voice Enrollment";
    }

}

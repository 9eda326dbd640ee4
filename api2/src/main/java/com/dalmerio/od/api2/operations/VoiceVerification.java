package com.dalmerio.od.api2.operations;

import com.avaya.sce.runtimecommon.IRuntimeSession;
import com.dalmerio.od.api2.Api2PluggableExecutable;
import com.dalmerio.od.api2.VoiceIt2Utils;

import java.util.Arrays;
import java.util.Map;

import org.json.simple.JSONObject;

import tech.syratia.od.runtime.RTCommon;

/**
 * Perform audio verification against a set of existing
 * enrollments for the user.
 * <p>
 */
public class VoiceVerification extends Api2PluggableExecutable {
    /**
     * Implicit return fields
     */
    private static final String[] IMPLICIT_FIELDS = {
            "responseCode",        // success, error or failure codes indentifying the
            // result of an api call
            "message",            //  message returned from the service
            "status",            // status of the api request (i.e. SUCC)
            "confidence",           // percentage probability to which the audio matches the user
            "text",                 // returned if multiple phrases found.  Text of phrases that the user says
            "textConfidence",       // [String]  number between 0 and 100 indicating how confident we are the speaker spoke the text correctly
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
    public VoiceVerification(String contextVarName, String userVar, String phraseVar, String fileVar, String languageVar) {
        // The argument order is user, phrase, file, language, the same order as
        // CreateVoiceEnrollment.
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
        // Lists the fields written by setValues, including confidence and textConfidence.
        return getImplicitFields(IMPLICIT_FIELDS);
    }

    /* (non-Javadoc)
     * @see com.dalmerio.od.api2.Api2PluggableExecutable#executeVoiceItApi(com.avaya.sce.runtimecommon.IRuntimeSession)
     */
    @Override
    public void executeVoiceItApi(IRuntimeSession mySession) {
        // User, phrase and language are resolved before the audio reference, which then selects
        // the upload path.
        String userId = RTCommon.determineValue(mySession, mUserVar);
        String phraseText = RTCommon.determineValue(mySession, mPhraseTextVar);
        String language = getSelectedLanguage(mySession, mLanguageVar);
        // Assigned in both branches below.
        String strResult = null;

        // The entry's Boolean is true when the audio is a local file. Otherwise the key is used as
        // a URL.
        RTCommon.traceMessage(mySession, "Submitting VoiceIT\u2122 voiceVerification A.P.I.");
        // get the path to the file to upload
        Map.Entry<String, Boolean> fileInfo = RTCommon.getFileInfo(mySession, RTCommon.determineValue(mySession, mFileVar));

        // check to see if the file part is local to this machine
        if (fileInfo.getValue()) {
            // local file information
            RTCommon.traceMessage(mySession, "File path changed to [%s]", fileInfo.getKey());

            // perform the verification and grab the results
            strResult = getApi().voiceVerification(userId, language, phraseText, fileInfo.getKey());
        } else {
            // perform the verification and grab the results
            strResult = getApi().voiceVerificationByUrl(userId, language, phraseText, fileInfo.getKey());
        }
        // The raw verification response is written to the trace in full.
        RTCommon.traceMessage(mySession, "Received result: [%s]", strResult);
        // responseCode must stay at index 0, because it is the field used as the result code.
        JSONObject jsonResult = parseResults(mySession, strResult, IMPLICIT_FIELDS[0]);
        // apply results to context
        setValues(mySession, Arrays.asList(IMPLICIT_FIELDS), jsonResult);
    }

    /**
     * Must match VoiceIt2Utils.ID_VOICE_VERIFICATION.
     */
    public String getId() {
        return VoiceIt2Utils.ID_VOICE_VERIFICATION;
    }

    /**
     * This text labels the trace output for this operation.
     */
    public String getTraceMessage() {
        return "VoiceIT\u2122 2.0 Voice Verification";
    }

}

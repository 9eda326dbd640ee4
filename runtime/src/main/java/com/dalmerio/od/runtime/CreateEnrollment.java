/*
 * Creates a voiceprint enrollment for a user from recorded audio through the VoiceIt client and
 * records the reply in a complex session variable. execute resolves the user, password, file and
 * language from session variables and validates the user id. It picks the local-file or by-URL
 * create call depending on whether the file string resolves to a local path. The JSON reply is
 * checked for an API error first. On a clean reply ResponseCode is stored, followed by Result on
 * failure, or by EnrollmentID, detected text and confidence on success. API_Error and IsSuccess
 * are written last in every case.
 */
package com.dalmerio.od.runtime;

import com.avaya.sce.runtime.IPluggableExecutable;
import com.avaya.sce.runtimecommon.Debugging;
import com.avaya.sce.runtimecommon.IComplexVariable;
import com.avaya.sce.runtimecommon.IRuntimeSession;
import com.avaya.sce.runtimecommon.SCESession;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class CreateEnrollment extends Debugging implements IPluggableExecutable {
	/**
	 * Each field names a session variable that is read or written, resolved only when execute
	 * runs.
	 */
	private String	mImplicitVar;
	private String	mLanguageVar;
	private String	mUserVar;
	private String	mPasswordVar;
	private String	mFileVar;

	public CreateEnrollment(String implicitVar, String userVar, String pwdVar, String fileVar, String languageVar) {
		mImplicitVar = implicitVar;
		mUserVar = userVar;
		mPasswordVar = pwdVar;
		mFileVar = fileVar;
		mLanguageVar = languageVar;
	}

	@Override
	public void execute(IRuntimeSession mySession) {
	    VoiceIt voiceIt = VoiceItRT.getVoiceItApi(mySession);
		String userId = VoiceItRT.determineValue(mySession, mUserVar);
		if (!VoiceItRT.checkUserId(userId))
			mySession.throwRTException(VoiceItRT.LOG_MESSAGE_INVALID_USERID);
		String password = VoiceItRT.determineValue(mySession, mPasswordVar);
		String file = VoiceItRT.determineValue(mySession, mFileVar);
		String language = null;
		// A missing language variable, or one that resolves to an empty language, falls back to
		// the session's default language.
		if (!VoiceItRT.isEmpty(mLanguageVar))
			language = VoiceItRT.getLanguage(mySession, VoiceItRT.determineValue(mySession, mLanguageVar));
		if (VoiceItRT.isEmpty(language))
			language = VoiceItRT.getLanguage(mySession, VoiceItRT.getDefaultLanguage(mySession));
		String strResult = null;

		try {
			VoiceItRT.traceMessage(mySession, "Submitting VoiceIT™ create enrollment.");
			boolean isLocal = false;
			// An unparseable file string such as /recordings/a.wav throws MalformedURLException
			// and is uploaded as a local file without change.
			try {
				URL url = new URL(file);
				if (!VoiceItRT.isAcceptableProtocol(url))
					mySession.throwRTException(VoiceItRT.LOG_MESSAGE_INVALID_FILE_PROTOCOL);
				// If the URL resolves to a local path, that path replaces the URL and the upload
				// call is used; a null result leaves the by-URL call in place.
				String localFile = VoiceItRT.getLocalFilepath(url, (SCESession) mySession);
				isLocal = localFile != null;
				if (isLocal)
					file = localFile;
			} catch (MalformedURLException e) {
				isLocal = true;
			}
	        if (isLocal) {
	        	VoiceItRT.traceMessage(mySession, "File path changed to [%s]", file);
	        	strResult = voiceIt.createEnrollment(userId, password, file, language);
	        }else {
	        	strResult = voiceIt.createEnrollmentByWavURL(userId, password, file, language);
	        }
	        VoiceItRT.traceMessage(mySession, "Received result: [%s]", strResult);
		} catch (IOException e) {
			mySession.throwRTException(VoiceItRT.LOG_MESSAGE_OPERATION_ERROR, e);
		}

		// Text that is not valid JSON parses to null and is then handled as an API error.
		JSONObject jsonResult = (JSONObject) JSONValue.parse(strResult);
		boolean isSuccess = false;
		IComplexVariable implicitVar = mySession.getVariable(mImplicitVar).getComplexVariable();
		// Because of the short-circuit order, ResponseCode is read only after the null and empty
		// checks pass; a reply of {} gives apiError true and IsSuccess false.
		boolean apiError = jsonResult == null || jsonResult.isEmpty() || VoiceItRT.isResponseApiError((String) jsonResult.get("ResponseCode"));
		if (!apiError) {
			String result = (String) jsonResult.get("ResponseCode");
			isSuccess = VoiceItRT.isResponseSuccess(result);

			VoiceItRT.traceMessage(mySession, "Storing [%s] to [%s]", result, VoiceItRT.getFormattedVariableName(mImplicitVar, "ResponseCode"));
			implicitVar.getField("ResponseCode").setValue(jsonResult.get("ResponseCode"));
			
			// Result is written only on failure; on success the enrollment details are stored
			// instead and Result is not written.
			if (!isSuccess) {
				VoiceItRT.traceMessage(mySession, "Storing [%s] to [%s]", jsonResult.get("Result"), VoiceItRT.getFormattedVariableName(mImplicitVar, "Result"));
				implicitVar.getField("Result").setValue(jsonResult.get("Result"));
			}
			else {	
				// These three values are written even if the reply lacks them, in which case get
				// returns null and null is passed to setValue.
				VoiceItRT.traceMessage(mySession, "Storing [%s] to [%s]", jsonResult.get("EnrollmentID"), VoiceItRT.getFormattedVariableName(mImplicitVar, "EnrollmentID"));
				implicitVar.getField("EnrollmentID").setValue(jsonResult.get("EnrollmentID"));
				VoiceItRT.traceMessage(mySession, "Storing [%s] to [%s]", jsonResult.get("DetectedVoiceprintText"), VoiceItRT.getFormattedVariableName(mImplicitVar, "DetectedVoiceprintText"));
				implicitVar.getField("DetectedVoiceprintText").setValue(jsonResult.get("DetectedVoiceprintText"));
				VoiceItRT.traceMessage(mySession, "Storing [%s] to [%s]", jsonResult.get("DetectedTextConfidence"), VoiceItRT.getFormattedVariableName(mImplicitVar, "DetectedTextConfidence"));
				implicitVar.getField("DetectedTextConfidence").setValue(jsonResult.get("DetectedTextConfidence"));
			}
		}

		// Set on every path that reaches here, so API_Error true with IsSuccess false marks a
		// reply that was empty, unparseable or flagged as an API error.
		VoiceItRT.traceMessage(mySession, "Storing [%b] to [%s]", apiError, VoiceItRT.getFormattedVariableName(mImplicitVar, "API_Error"));
		implicitVar.getField("API_Error").setValue(apiError);

		VoiceItRT.traceMessage(mySession, "Storing [%b] to [%s]", isSuccess, VoiceItRT.getFormattedVariableName(mImplicitVar, "IsSuccess"));
		implicitVar.getField("IsSuccess").setValue(isSuccess);
	}

	@Override
	public String getId() {
		return VoiceItRT.ID_CREATE_ENROLLMENT;
	}

	@Override
	public String getTraceMessage() {
		return "Creating VoiceIT™ Enrollment";
	}

}

/*
 * Runs one voiceprint authentication through the VoiceIt client for a call flow step and writes
 * the outcome into a complex session variable. execute reads the user, password, audio file and
 * language from session variables and decides whether the audio is a local file or a URL. It then
 * calls the matching client method and parses the JSON reply. ResponseCode, Result and the
 * optional detected text and confidence are copied only when the reply is not an API error.
 * API_Error and IsSuccess are written on every run that reaches the end.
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

public class Authentication extends Debugging implements IPluggableExecutable {
	/**
	 * These fields hold names of session variables, not their values; each is resolved against the
	 * running session when execute is called.
	 */
	private String	mImplicitVar;
	private String	mLanguageVar;
	private String	mUserVar;
	private String	mPasswordVar;
	private String	mFileVar;

	public Authentication(String implicitVar, String userVar, String pwdVar, String fileVar, String languageVar) {
		mImplicitVar = implicitVar;
		mUserVar = userVar;
		mPasswordVar = pwdVar;
		mFileVar = fileVar;
		mLanguageVar = languageVar;
	}

	@Override
	public void execute(IRuntimeSession mySession) {
	    VoiceIt voiceIt = VoiceItRT.getVoiceItApi(mySession);

		String file = VoiceItRT.determineValue(mySession, mFileVar);
		String userId = VoiceItRT.determineValue(mySession, mUserVar);
		if (!VoiceItRT.checkUserId(userId))
			mySession.throwRTException(VoiceItRT.LOG_MESSAGE_INVALID_USERID);
		String password = VoiceItRT.determineValue(mySession, mPasswordVar);
		String language = null;
		// The configured language variable is used when one is named; if none is named, or it
		// resolves to an empty language, the session's default language is used instead.
		if (!VoiceItRT.isEmpty(mLanguageVar))
			language = VoiceItRT.getLanguage(mySession, VoiceItRT.determineValue(mySession, mLanguageVar));
		if (VoiceItRT.isEmpty(language))
			language = VoiceItRT.getLanguage(mySession, VoiceItRT.getDefaultLanguage(mySession));

		String strResult = null;
		VoiceItRT.traceMessage(mySession, "Submitting VoiceIT™ authentication.");
		boolean isLocal = false;
		// A file string that does not parse as a URL throws MalformedURLException and is sent
		// unchanged as a local path; /recordings/a.wav, which has no protocol, is one example.
		try {
			URL url = new URL(file);
			if (!VoiceItRT.isAcceptableProtocol(url))
				mySession.throwRTException(VoiceItRT.LOG_MESSAGE_INVALID_FILE_PROTOCOL);
			// When the URL maps to a local file, that path replaces the URL so the upload call is
			// used; a null result keeps the by-URL call, which passes the URL on.
			String localFile = VoiceItRT.getLocalFilepath(url, (SCESession) mySession);
			isLocal = localFile != null;
			if (isLocal)
				file = localFile;
		} catch (MalformedURLException e) {
			isLocal = true;
		}
		try {
	        if (isLocal) {
	        	VoiceItRT.traceMessage(mySession, "File path changed to [%s]", file);
	        	strResult = voiceIt.authentication(userId, password, file, language);
	        }else {
	        	strResult = voiceIt.authenticationByWavURL(userId, password, file, language);
	        }
			VoiceItRT.traceMessage(mySession, "Received result: [%s]", strResult);
		} catch (IOException e) {
			mySession.throwRTException(VoiceItRT.LOG_MESSAGE_OPERATION_ERROR, e);
		}

		// JSONValue.parse returns null for text that is not valid JSON, and the apiError test
		// below treats that like an empty reply.
		JSONObject jsonResult = (JSONObject) JSONValue.parse(strResult);
		boolean isSuccess = false;

		IComplexVariable implicitVar = mySession.getVariable(mImplicitVar).getComplexVariable();

		// The null and empty tests come first, so get is never called on a missing object. For
		// example, a reply of {} is empty, so apiError is true, no response fields are stored and
		// IsSuccess stays false.
		boolean apiError = jsonResult == null || jsonResult.isEmpty() || VoiceItRT.isResponseApiError((String) jsonResult.get("ResponseCode"));
		if (!apiError) {
			String result = (String) jsonResult.get("ResponseCode");
			isSuccess = VoiceItRT.isResponseSuccess(result);

			VoiceItRT.traceMessage(mySession, "Storing [%s] to [%s]", result, VoiceItRT.getFormattedVariableName(mImplicitVar, "ResponseCode"));
			implicitVar.getField("ResponseCode").setValue(jsonResult.get("ResponseCode"));
			
			VoiceItRT.traceMessage(mySession, "Storing [%s] to [%s]", jsonResult.get("Result"), VoiceItRT.getFormattedVariableName(mImplicitVar, "Result"));
			implicitVar.getField("Result").setValue(jsonResult.get("Result"));
			
			// These two fields are copied only when the reply contains them; otherwise the
			// variable's fields are not touched.
			if (jsonResult.containsKey("DetectedVoiceprintText")) {
				VoiceItRT.traceMessage(mySession, "Storing [%s] to [%s]", jsonResult.get("DetectedVoiceprintText"), VoiceItRT.getFormattedVariableName(mImplicitVar, "DetectedVoiceprintText"));
				implicitVar.getField("DetectedVoiceprintText").setValue(jsonResult.get("DetectedVoiceprintText"));
			}
			if (jsonResult.containsKey("DetectedTextConfidence")) {
				VoiceItRT.traceMessage(mySession, "Storing [%s] to [%s]", jsonResult.get("DetectedTextConfidence"), VoiceItRT.getFormattedVariableName(mImplicitVar, "DetectedTextConfidence"));
				implicitVar.getField("DetectedTextConfidence").setValue(jsonResult.get("DetectedTextConfidence"));
			}
		}

		// API_Error and IsSuccess are set on every path that reaches here, so the call flow can
		// branch on them even when the reply was unusable.
		VoiceItRT.traceMessage(mySession, "Storing [%b] to [%s]", apiError, VoiceItRT.getFormattedVariableName(mImplicitVar, "API_Error"));
		implicitVar.getField("API_Error").setValue(apiError);

		VoiceItRT.traceMessage(mySession, "Storing [%b] to [%s]", isSuccess, VoiceItRT.getFormattedVariableName(mImplicitVar, "IsSuccess"));
		implicitVar.getField("IsSuccess").setValue(isSuccess);
	}

	@Override
	public String getId() {
		return VoiceItRT.ID_AUTHENTICATION;
	}

	@Override
	public String getTraceMessage() {
		return "VoiceIT™ Authentication";
	}

}

/*
 * Fetches one user's record through the VoiceIt client and stores the outcome of the reply in a
 * complex session variable. The flow matches the enrollments lookup, but API_Error and IsSuccess
 * are written once after the branch, so both are set on every path. ResponseCode is stored
 * whenever the reply is not an API error, and Result only when that code is not a success.
 */
package com.dalmerio.od.runtime;

import com.avaya.sce.runtime.IPluggableExecutable;
import com.avaya.sce.runtimecommon.Debugging;
import com.avaya.sce.runtimecommon.IComplexVariable;
import com.avaya.sce.runtimecommon.IRuntimeSession;

import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * GetUser class to perform the get user functionality using the VoiceIT SDK.
 * 
 */
public class GetUser extends Debugging implements IPluggableExecutable {

	/**
	 * These hold session variable names, which are resolved against the session on each execute.
	 */
	private String mImplicitVar;
	private String mUserVar;
	private String mPasswordVar;

	/**
	 * Constructor
	 * 
	 * @param implicitVar
	 * @param userVar
	 * @param pwdVar
	 */
	public GetUser(String implicitVar, String userVar, String pwdVar) {
		this.mImplicitVar = implicitVar;
		this.mUserVar = userVar;
		this.mPasswordVar = pwdVar;
	}

	public void execute(IRuntimeSession mySession) {
		VoiceIt voiceIt = VoiceItRT.getVoiceItApi(mySession);

		String userId = VoiceItRT.determineValue(mySession, mUserVar);
		// An id that fails checkUserId goes to throwRTException before the password is looked up.
		if (!VoiceItRT.checkUserId(userId)) {
			mySession.throwRTException(VoiceItRT.LOG_MESSAGE_INVALID_USERID);
		}

		String password = VoiceItRT.determineValue(mySession, mPasswordVar);

		String strResult = null;
		try {

			VoiceItRT.traceMessage(mySession, "Submitting VoiceIT\u2122 get user.");
			strResult = voiceIt.getUser(userId, password);
			VoiceItRT.traceMessage(mySession, "Received result: [%s]", strResult);

		} catch (IOException e) {

			mySession.throwRTException(VoiceItRT.LOG_MESSAGE_OPERATION_ERROR, e);			
		}

		// Converting the JSON String to JSONObject to process
		JSONObject jsonResult = (JSONObject) JSONValue.parse(strResult);

		boolean isSuccess = false;
		// The complex view is taken once and reused for all field writes.
		IComplexVariable implicitVar = mySession.getVariable(mImplicitVar).getComplexVariable();
		// A missing or empty result, or an API error response code,
		// means that the API call has failed.
		boolean apiError = (jsonResult == null || jsonResult.isEmpty()) || VoiceItRT.isResponseApiError((String) jsonResult.get("ResponseCode"));

		if (!apiError) {

			// Retrieve the response code
			String result = (String) jsonResult.get("ResponseCode");
			isSuccess = VoiceItRT.isResponseSuccess(result);

			VoiceItRT.traceMessage(mySession, "Storing [%s] to [%s]", result,
					VoiceItRT.getFormattedVariableName(mImplicitVar, "ResponseCode"));
			// ResponseCode is stored before the success check, so it is present after both success
			// and failure codes.
			implicitVar.getField("ResponseCode").setValue(jsonResult.get("ResponseCode"));
			
			if(!isSuccess) {

				// If something did not go according the plan
				VoiceItRT.traceMessage(mySession, "Storing [%s] to [%s]", jsonResult.get("Result"),
						VoiceItRT.getFormattedVariableName(mImplicitVar, "Result"));
				// On a success code Result is not stored, so only ResponseCode and the two flags
				// change.
				implicitVar.getField("Result").setValue(jsonResult.get("Result"));				

			}
		}

		// Because these writes follow the branch, an unparseable or empty reply still stores
		// API_Error true and IsSuccess false.
		VoiceItRT.traceMessage(mySession, "Storing [%b] to [%s]", apiError,
				VoiceItRT.getFormattedVariableName(mImplicitVar, "API_Error"));
		implicitVar.getField("API_Error").setValue(apiError);

		VoiceItRT.traceMessage(mySession, "Storing [%s] to [%s]", isSuccess,
				VoiceItRT.getFormattedVariableName(mImplicitVar, "IsSuccess"));
		implicitVar.getField("IsSuccess").setValue(isSuccess);

		
	}

	public String getId() {
		return VoiceItRT.ID_GET_USER;
	}

	public String getTraceMessage() {
		return "Getting VoiceIT\u2122 User";
	}
}

/*
 * Deletes a user through the VoiceIt client and stores the outcome of the reply in a complex
 * session variable. The user id and password come from session variables named at construction.
 * The id is validated before the call, and a client IOException becomes a session runtime
 * exception. The JSON reply decides API_Error; only a clean reply adds ResponseCode, and Result as
 * well when the code is not a success. IsSuccess is written last on every run that reaches the
 * end.
 */
package com.dalmerio.od.runtime;

import com.avaya.sce.runtime.IPluggableExecutable;
import com.avaya.sce.runtimecommon.Debugging;
import com.avaya.sce.runtimecommon.IComplexVariable;
import com.avaya.sce.runtimecommon.IRuntimeSession;

import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class DeleteUser extends Debugging implements IPluggableExecutable {
	/**
	 * Session variable names, resolved against the running session in execute.
	 */
	private String	mImplicitVar;
	private String	mUserVar;
	private String	mPasswordVar;

	public DeleteUser(String implicitVar, String userVar, String pwdVar) {
		mImplicitVar = implicitVar;
		mUserVar = userVar;
		mPasswordVar = pwdVar;
	}

	@Override
	public void execute(IRuntimeSession mySession) {

	    VoiceIt voiceIt = VoiceItRT.getVoiceItApi(mySession);

		String userId = VoiceItRT.determineValue(mySession, mUserVar);
		if (!VoiceItRT.checkUserId(userId))
			mySession.throwRTException(VoiceItRT.LOG_MESSAGE_INVALID_USERID);
		String password = VoiceItRT.determineValue(mySession, mPasswordVar);
		String strResult = null;

		try {
			VoiceItRT.traceMessage(mySession, "Submitting VoiceIT™ delete user.");
		    strResult = voiceIt.deleteUser(userId, password);
			VoiceItRT.traceMessage(mySession, "Received result: [%s]", strResult);
		} catch (IOException e) {
			mySession.throwRTException(VoiceItRT.LOG_MESSAGE_OPERATION_ERROR, e);
		}

		// JSONValue.parse returns null for text that is not valid JSON rather than throwing.
		JSONObject jsonResult = (JSONObject) JSONValue.parse(strResult);
		boolean isSuccess = false;

		IComplexVariable implicitVar = mySession.getVariable(mImplicitVar).getComplexVariable();

		// For example, unparseable text gives null, so apiError is true and the ResponseCode
		// branch is skipped, leaving IsSuccess false.
		boolean apiError = jsonResult == null || jsonResult.isEmpty() || VoiceItRT.isResponseApiError((String) jsonResult.get("ResponseCode"));

		if (!apiError) {
			String result = (String) jsonResult.get("ResponseCode");
			isSuccess = VoiceItRT.isResponseSuccess(result);

			VoiceItRT.traceMessage(mySession, "Storing [%s] to [%s]", result, VoiceItRT.getFormattedVariableName(mImplicitVar, "ResponseCode"));
			implicitVar.getField("ResponseCode").setValue(jsonResult.get("ResponseCode"));
			
			// Result is written only when the response code is not a success.
			if (!isSuccess) {
				VoiceItRT.traceMessage(mySession, "Storing [%s] to [%s]", jsonResult.get("Result"), VoiceItRT.getFormattedVariableName(mImplicitVar, "Result"));
				implicitVar.getField("Result").setValue(jsonResult.get("Result"));
			}
		}

		VoiceItRT.traceMessage(mySession, "Storing [%b] to [%s]", apiError, VoiceItRT.getFormattedVariableName(mImplicitVar, "API_Error"));
		implicitVar.getField("API_Error").setValue(apiError);

		VoiceItRT.traceMessage(mySession, "Storing [%b] to [%s]", isSuccess, VoiceItRT.getFormattedVariableName(mImplicitVar, "IsSuccess"));
		implicitVar.getField("IsSuccess").setValue(isSuccess);
	}

	@Override
	public String getId() {
		return VoiceItRT.ID_DELETE_USER;
	}

	@Override
	public String getTraceMessage() {
		return "Deleting VoiceIT™ User";
	}

}

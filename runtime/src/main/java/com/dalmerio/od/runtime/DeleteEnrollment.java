/*
 * Deletes one enrollment of a user through the VoiceIt client and reports the outcome in a complex
 * session variable. execute resolves the user id, password and enrollment id from session
 * variables, rejects an invalid user id, calls deleteEnrollment and parses the JSON reply. If the
 * reply is null, empty or flagged by its response code as an API error, API_Error is set and the
 * other fields are skipped. Otherwise ResponseCode is stored, plus Result when the code is not a
 * success. IsSuccess is written last.
 */
package com.dalmerio.od.runtime;

import com.avaya.sce.runtime.IPluggableExecutable;
import com.avaya.sce.runtimecommon.Debugging;
import com.avaya.sce.runtimecommon.IComplexVariable;
import com.avaya.sce.runtimecommon.IRuntimeSession;

import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class DeleteEnrollment extends Debugging implements IPluggableExecutable {
	private String	mImplicitVar;
	private String	mUserVar;
	private String	mPasswordVar;
	/**
	 * Name of the session variable holding the enrollment id; unlike the user id, its value is not
	 * checked here before the call.
	 */
	private String	mEnrollmentIdVar;

	public DeleteEnrollment(String implicitVar, String userVar, String pwdVar, String enrollmentIdVar) {
		mImplicitVar = implicitVar;
		mUserVar = userVar;
		mPasswordVar = pwdVar;
		mEnrollmentIdVar = enrollmentIdVar;
	}

	@Override
	public void execute(IRuntimeSession mySession) {

	    VoiceIt voiceIt = VoiceItRT.getVoiceItApi(mySession);

		String userId = VoiceItRT.determineValue(mySession, mUserVar);
		if (!VoiceItRT.checkUserId(userId))
			mySession.throwRTException(VoiceItRT.LOG_MESSAGE_INVALID_USERID);
		String password = VoiceItRT.determineValue(mySession, mPasswordVar);
		String enrollmentId = VoiceItRT.determineValue(mySession, mEnrollmentIdVar);
		String strResult = null;

		try {
			VoiceItRT.traceMessage(mySession, "Submitting VoiceIT™ delete enrollment.");
		    // An IOException from the client becomes a session runtime exception carrying the
		    // operation error message.
		    strResult = voiceIt.deleteEnrollment(userId, password, enrollmentId);
			VoiceItRT.traceMessage(mySession, "Received result: [%s]", strResult);
		} catch (IOException e) {
			mySession.throwRTException(VoiceItRT.LOG_MESSAGE_OPERATION_ERROR, e);
		}

		// Invalid JSON parses to null here and is treated as an API error below.
		JSONObject jsonResult = (JSONObject) JSONValue.parse(strResult);
		boolean isSuccess = false;

		IComplexVariable implicitVar = mySession.getVariable(mImplicitVar).getComplexVariable();

		// The null and empty tests come first so get is never called on a null object; for
		// example, a reply of {} gives apiError true and IsSuccess false.
		boolean apiError = jsonResult == null || jsonResult.isEmpty() || VoiceItRT.isResponseApiError((String) jsonResult.get("ResponseCode"));

		if (!apiError) {
			String result = (String) jsonResult.get("ResponseCode");
			isSuccess = VoiceItRT.isResponseSuccess(result);

			VoiceItRT.traceMessage(mySession, "Storing [%s] to [%s]", result, VoiceItRT.getFormattedVariableName(mImplicitVar, "ResponseCode"));
			implicitVar.getField("ResponseCode").setValue(jsonResult.get("ResponseCode"));
			
			// Result is stored only for codes that are not a success; a successful delete writes
			// no Result.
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
		return VoiceItRT.ID_DELETE_ENROLLMENT;
	}

	@Override
	public String getTraceMessage() {
		return "Deleting VoiceIT™ Enrollment";
	}

}

/*
 * Fetches one user's enrollment list through the VoiceIt client and copies the JSON reply into a
 * complex session variable. The constructor only stores three session variable names. execute
 * resolves the user id and password from the session, calls getEnrollments, parses the reply, and
 * then takes one of three branches: it writes error flags, or it stores the reply's Result field,
 * or it builds one collection row per array entry. Each branch writes API_Error and IsSuccess so
 * that a caller can branch on them.
 */
package com.dalmerio.od.runtime;

import com.avaya.sce.runtime.IPluggableExecutable;
import com.avaya.sce.runtimecommon.Debugging;
import com.avaya.sce.runtimecommon.ICollection;
import com.avaya.sce.runtimecommon.IComplexVariable;
import com.avaya.sce.runtimecommon.IRuntimeSession;
import com.avaya.sce.runtimecommon.IVariable;

import java.io.IOException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * GetEnrollments class to perform the get enrollments functionality using the VoiceIT SDK.
 * 
 */
public class GetEnrollments extends Debugging implements IPluggableExecutable {
	
	/**
	 * These hold session variable names, not values; mImplicitVar names the complex variable that
	 * receives every output field.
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
	public GetEnrollments(String implicitVar, String userVar, String pwdVar) {
		this.mImplicitVar = implicitVar;
		this.mUserVar = userVar;
		this.mPasswordVar = pwdVar;
	}

	/**
	 * The user id is checked before the password is read, so an invalid id stops the operation
	 * with the invalid-user message before any request is sent.
	 */
	@Override
	public void execute(IRuntimeSession mySession) {

		// The client comes from the session so that it is in hand before any session values are
		// resolved.
		VoiceIt voiceIt = VoiceItRT.getVoiceItApi(mySession);

		String userId = VoiceItRT.determineValue(mySession, mUserVar);
		if (!VoiceItRT.checkUserId(userId)) {
			mySession.throwRTException(VoiceItRT.LOG_MESSAGE_INVALID_USERID);
		}

		String password = VoiceItRT.determineValue(mySession, mPasswordVar);

		String strResult = null;
		try {

			VoiceItRT.traceMessage(mySession, "Submitting VoiceIT\u2122 get enrollments.");			
			// The raw JSON text of the reply is traced before parsing, so the log shows it even
			// when it later fails to parse.
			strResult = voiceIt.getEnrollments(userId, password);
			VoiceItRT.traceMessage(mySession, "Received result: [%s]", strResult);

		} catch (IOException e) {

			mySession.throwRTException(VoiceItRT.LOG_MESSAGE_OPERATION_ERROR, e);			
		}

		// The variable is looked up once, and its complex view is taken again for each field write
		// below.
		IVariable implicitVar = mySession.getVariable(mImplicitVar);

		// By default this will be set to false,
		// only specify a true success case
		boolean isSuccess = false;

		// Converting the JSON String to JSONObject
		JSONObject jsonResult = (JSONObject) JSONValue.parse(strResult);
		// A reply that doesn't parse to an object, an empty object, or an API error code counts as
		// an API error, and then only API_Error and IsSuccess are written.
		boolean apiError = (jsonResult == null || jsonResult.isEmpty()) || VoiceItRT.isResponseApiError((String) jsonResult.get("ResponseCode"));

		if (!apiError) {

			// The response code is read again as a String, and isResponseSuccess decides whether
			// to store Result or to build enrollment rows.
			String result = (String) jsonResult.get("ResponseCode");
			isSuccess = VoiceItRT.isResponseSuccess(result);

			if(!isSuccess) {

				// If something did not go according the plan
				VoiceItRT.traceMessage(mySession, "Storing [%s] to [%s]", jsonResult.get("Result"),
						VoiceItRT.getFormattedVariableName(mImplicitVar, "Result"));
				// This branch runs only when apiError is false, so API_Error is stored as false
				// and Result holds whatever the reply carried for the failed code.
				implicitVar.getComplexVariable().getField("Result").setValue(jsonResult.get("Result"));

				VoiceItRT.traceMessage(mySession, "Storing [%b] to [%s]", apiError,
						VoiceItRT.getFormattedVariableName(mImplicitVar, "API_Error"));
				implicitVar.getComplexVariable().getField("API_Error").setValue(apiError);

				VoiceItRT.traceMessage(mySession, "Storing [%b] to [%s]", isSuccess,
						VoiceItRT.getFormattedVariableName(mImplicitVar, "IsSuccess"));
				implicitVar.getComplexVariable().getField("IsSuccess").setValue(isSuccess);

			} else {

				try {

					// A non-array Result throws ClassCastException here, which lands in the catch
					// below and stores Result with IsSuccess false.
					JSONArray arr = (JSONArray)jsonResult.get("Result");
					
					// A single set of complex fields is filled and then append is called, once per
					// array element, to add each row.
					IComplexVariable complexVar = implicitVar.getComplexVariable();
					ICollection collection = null;
					
					// An existing collection is emptied so that rows from an earlier run do not
					// remain; if there is none, a new one is created.
					if(implicitVar.isCollection()) {
						collection = implicitVar.getCollection();
						if(collection.size() > 0) {
							collection.removeAll();
						}
					} else {
						collection = implicitVar.addCollection();						
					}
					
					// For example, a Result of two IDs gives two rows, each with the reply's
					// ResponseCode, API_Error false, IsSuccess true and one EnrollmentID.
					for (int x = 0; x < arr.size(); x++) {

						VoiceItRT.traceMessage(mySession, "Adding [%s] to [%s]", result,
								VoiceItRT.getFormattedVariableName(mImplicitVar, "ResponseCode"));
						complexVar.getField("ResponseCode").setValue(jsonResult.get("ResponseCode"));

						VoiceItRT.traceMessage(mySession, "Adding [%b] to [%s]", apiError,
								VoiceItRT.getFormattedVariableName(mImplicitVar, "API_Error"));
						implicitVar.getComplexVariable().getField("API_Error").setValue(apiError);

						VoiceItRT.traceMessage(mySession, "Adding [%b] to [%s]", isSuccess,
								VoiceItRT.getFormattedVariableName(mImplicitVar, "IsSuccess"));
						implicitVar.getComplexVariable().getField("IsSuccess").setValue(isSuccess);

						VoiceItRT.traceMessage(mySession, "Adding [%s] to [%s]", arr.get(x),
								VoiceItRT.getFormattedVariableName(mImplicitVar, "EnrollmentID"));
						implicitVar.getComplexVariable().getField("EnrollmentID").setValue(arr.get(x));
						
						collection.append();
					}

					// With no rows the fields still carry the outcome of the reply.
					if (arr.isEmpty()) {
						VoiceItRT.traceMessage(mySession, "Storing [%s] to [%s]", result,
								VoiceItRT.getFormattedVariableName(mImplicitVar, "ResponseCode"));
						complexVar.getField("ResponseCode").setValue(result);

						VoiceItRT.traceMessage(mySession, "Storing [%b] to [%s]", apiError,
								VoiceItRT.getFormattedVariableName(mImplicitVar, "API_Error"));
						complexVar.getField("API_Error").setValue(apiError);

						VoiceItRT.traceMessage(mySession, "Storing [%b] to [%s]", isSuccess,
								VoiceItRT.getFormattedVariableName(mImplicitVar, "IsSuccess"));
						complexVar.getField("IsSuccess").setValue(isSuccess);
					}

					// reset is called after the rows are appended, and also when there were none.
					collection.reset();

  					isSuccess = true;

				} catch (ClassCastException ignore) {

					// Here the response code reported success, but IsSuccess is still stored as
					// false because Result could not be read as a list.
					isSuccess = false;

					VoiceItRT.traceMessage(mySession, "Storing [%s] to [%s]", jsonResult.get("Result"),
							VoiceItRT.getFormattedVariableName(mImplicitVar, "Result"));
					implicitVar.getComplexVariable().getField("Result").setValue(jsonResult.get("Result"));

					VoiceItRT.traceMessage(mySession, "Storing [%b] to [%s]", apiError,
							VoiceItRT.getFormattedVariableName(mImplicitVar, "API_Error"));
					implicitVar.getComplexVariable().getField("API_Error").setValue(apiError);

					VoiceItRT.traceMessage(mySession, "Storing [%b] to [%s]", isSuccess,
							VoiceItRT.getFormattedVariableName(mImplicitVar, "IsSuccess"));
					implicitVar.getComplexVariable().getField("IsSuccess").setValue(isSuccess);	
				}

			}
		} else {

			// On an API error only these two flags are written, API_Error true and IsSuccess
			// false, and ResponseCode and Result are left as they were.
			VoiceItRT.traceMessage(mySession, "Storing [%b] to [%s]", apiError,
					VoiceItRT.getFormattedVariableName(mImplicitVar, "API_Error"));
			implicitVar.getComplexVariable().getField("API_Error").setValue(apiError);

			VoiceItRT.traceMessage(mySession, "Storing [%b] to [%s]", isSuccess,
					VoiceItRT.getFormattedVariableName(mImplicitVar, "IsSuccess"));
			implicitVar.getComplexVariable().getField("IsSuccess").setValue(isSuccess);
		}
	}

	/**
	 * This returns the identifier constant under which this executable is registered.
	 */
	@Override
	public String getId() {
		return VoiceItRT.ID_GET_ALL_ENROLLMENTS;
	}

	/**
	 * This is the fixed text used to trace this operation.
	 */
	@Override
	public String getTraceMessage() {
		return "Retrieving All VoiceIT\u2122 Enrollments";
	}
}

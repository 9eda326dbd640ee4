/*
 * Base for runtime steps that call a service, parse its JSON reply and store the results as fields
 * of one session variable named at construction. execute hands straight to the subclass's
 * executeVoiceItApi. parseResults sets the two common status fields (API_Error, IsSuccess) from
 * the reply's response code, judged by the subclass's IResponseCodes. setValues then copies chosen
 * reply keys into fields of the same variable, either as plain fields or as one collection row per
 * array element. The array form reads the status fields back from the session, so parseResults
 * must run before it for them to reflect the current reply.
 */
package tech.syratia.od.runtime;

import com.avaya.sce.runtime.IPluggableExecutable;
import com.avaya.sce.runtimecommon.Debugging;
import com.avaya.sce.runtimecommon.ICollection;
import com.avaya.sce.runtimecommon.IRuntimeSession;
import com.avaya.sce.runtimecommon.IVariable;
import com.avaya.sce.runtimecommon.VariableName;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public abstract class BasePluggableExecutable extends Debugging implements IPluggableExecutable {

	/**
	 * Index 0 is the API error flag and index 1 the success flag; parseResults, setValues and
	 * getImplicitFields all rely on that order.
	 */
	private final static String[] IMPLICIT_FIELDS_COMMON = new String[] { "API_Error", "IsSuccess" };

	/**
	 * Every field written by this class is a field of this variable, and the array form of
	 * setValues keeps its rows in this variable's collection.
	 */
	protected String mImplicitVar;

	protected abstract void executeVoiceItApi(IRuntimeSession mySession);
	/**
	 * Names the application parameter that getSelectedLanguage falls back to when no language
	 * variable resolves.
	 */
	protected abstract String getLanguageContext();
	protected abstract IResponseCodes getResponseCodes();

	protected BasePluggableExecutable(String implicitVar) {
		this.mImplicitVar = implicitVar;
	}

	public void execute(IRuntimeSession mySession) {
		executeVoiceItApi(mySession);
    }

	/**
	 * The common fields come first, then the operation's own fields in the order given; for
	 * example {"A","B"} gives {"API_Error","IsSuccess","A","B"}.
	 */
	protected static String[] getImplicitFields(String[] operationFields) {
		String[] result = new String[IMPLICIT_FIELDS_COMMON.length + operationFields.length];
		System.arraycopy(IMPLICIT_FIELDS_COMMON, 0, result, 0, IMPLICIT_FIELDS_COMMON.length);
		System.arraycopy(operationFields, 0, result, IMPLICIT_FIELDS_COMMON.length, operationFields.length);
		return result;
	}

	protected JSONObject parseResults(IRuntimeSession mySession, String jsonString, String jsonResponseCode) {
		// A reply that is not a JSON object fails the cast with ClassCastException; an unparseable
		// string gives null, and then no response code is read and an empty object is returned.
		JSONObject jsonResult = (JSONObject) JSONValue.parse(jsonString);
		// A non-string response code fails this cast with ClassCastException.
		String responseCode = (jsonResult != null && !jsonResult.isEmpty()) ? (String) jsonResult.get(jsonResponseCode) : null;
		boolean isSuccess = false;
		// An empty or missing code never counts as an API error; the success check then receives
		// that code as it is, possibly null.
		boolean apiError = !(RTCommon.isEmpty(responseCode)) && isResponseApiError(responseCode);
		// Success is checked only when there is no API error, so the two flags are never both
		// true.
		if (!apiError) {
			isSuccess = isResponseSuccess(responseCode);
		}
		// Both flags are written on every call, replacing whatever an earlier reply left.
		RTCommon.setValue(mySession, getVariableName(IMPLICIT_FIELDS_COMMON[0]), apiError);
		RTCommon.setValue(mySession, getVariableName(IMPLICIT_FIELDS_COMMON[1]), isSuccess);
		return (jsonResult != null) ? jsonResult : new JSONObject();
	}

	protected void setValues(IRuntimeSession mySession, List<String> keys, JSONObject jsonResult) {
		setValues(mySession, keys, jsonResult, null);
	}

	/**
	 * The array entry's key names the reply's array, and its value lists the fields read from each
	 * element; with a null entry only plain fields are copied.
	 */
	@SuppressWarnings("unchecked")
    protected void setValues(IRuntimeSession mySession, List<String> keys, JSONObject jsonResult, Map.Entry<String, String[]> arrayInfo) {
		// Missing keys become "" through stringValue; a NullPointerException while storing one key
		// is traced at level 4, and the loop goes on to the next key.
		if (arrayInfo == null) {
			Object value;
			for (String key : keys) {
				value = jsonResult.get(key);
				try {
					RTCommon.setValue(mySession, getVariableName(key), RTCommon.stringValue(value));
				} catch (NullPointerException e) {
					RTCommon.traceMessage(mySession, 4, "Error while trying to set key [%s] as variable name [%s]", key, getVariableName(key));
					e.printStackTrace();
				}
			}
			return;
		}
		List<String> arrayFields = (arrayInfo == null) ? Collections.EMPTY_LIST : Arrays.asList(arrayInfo.getValue());
		Map<String, String> work = new HashMap<String, String>();
		// The status flags are kept with the plain values so that every row gets them again.
		work.put(IMPLICIT_FIELDS_COMMON[0], RTCommon.determineValue(mySession, getVariableName(IMPLICIT_FIELDS_COMMON[0])));
		work.put(IMPLICIT_FIELDS_COMMON[1], RTCommon.determineValue(mySession, getVariableName(IMPLICIT_FIELDS_COMMON[1])));
		for (String key : keys) {
			// Array fields are skipped here because their values come from each element instead.
			if (!(arrayFields.isEmpty()) && arrayFields.contains(key)) continue;
			work.put(key, RTCommon.stringValue(jsonResult.get(key)));
		}
		// The variable gains a collection if it has none, and earlier rows are cleared so only
		// this reply's rows remain.
		IVariable variable = mySession.getVariable(mImplicitVar);
		ICollection collection = variable.isCollection() ? variable.getCollection() : variable.addCollection();
		collection.removeAll();

		// one collection row per array element, each carrying the non-array values as well
		JSONObject arrayObject;
		// A reply without the array key, such as an error reply, is taken like an empty array.
		JSONArray jsonArray  = (JSONArray) jsonResult.get(arrayInfo.getKey());
		if (jsonArray != null && jsonArray.size() > 0) {
			for (@SuppressWarnings("rawtypes")
			Iterator iterator = jsonArray.iterator(); iterator.hasNext(); ) {
				// Each element must be a JSON object, or this cast throws ClassCastException.
				arrayObject = (JSONObject) iterator.next();
				for (String key : arrayFields) {
					RTCommon.setValue(mySession, getVariableName(key), RTCommon.stringValue(arrayObject.get(key)));
				}
				// For a three-element array this runs three times: the element's fields are set
				// first, then the shared values, then a row is appended.
				for (String key : work.keySet()) {
					RTCommon.setValue(mySession, getVariableName(key), work.get(key));
				}				
				collection.append();
			}
		} else {
			for (String key : work.keySet()) {
				RTCommon.setValue(mySession, getVariableName(key), work.get(key));
			}				
			// An empty or missing array still yields a single row holding the non-array values, so the
			// collection is never left empty.
			collection.append();
		}
	}

	protected VariableName getVariableName(String field) {
		return new VariableName(mImplicitVar, field);
	}
	/**
	 * Tries the variable named by languageVar first, then the default-language parameter; each
	 * value goes through VoiceItLanguages, so a name such as "english (united kingdom)" yields
	 * "en-GB". The result is null when neither value matches.
	 */
	protected String getSelectedLanguage(IRuntimeSession mySession, String languageVar) {
		String result = null;
		if (!(RTCommon.isEmpty(languageVar))) {
			result = VoiceItLanguages.getLanguage(RTCommon.determineValue(mySession, languageVar));
		}
		if (RTCommon.isEmpty(result)) {
			result = VoiceItLanguages.getLanguage(RTCommon.getDefaultLanguage(mySession, getLanguageContext()));
		}
		return result;
	}

	/**
	 * Both checks defer to the subclass's response code table.
	 */
	protected boolean isResponseApiError(String code) {
		return getResponseCodes().isInternalError(code);
	}
	
	protected boolean isResponseSuccess(String code) {
		return getResponseCodes().isSuccess(code);
	}
}

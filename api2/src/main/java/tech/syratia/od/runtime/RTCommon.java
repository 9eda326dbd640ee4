/*
 * Static helpers shared by the runtime steps. They read and write session variable fields with
 * trace output, turn null or empty values into "", and sort file locations into local paths or
 * remote URLs. Values are read through determineValue, which prefers a constant over a variable,
 * and are written through setValue. All tracing goes through traceMessage, which writes only when
 * the session has tracing enabled.
 */
package tech.syratia.od.runtime;

import com.avaya.sce.runtimecommon.IRuntimeSession;
import com.avaya.sce.runtimecommon.SCESession;
import com.avaya.sce.runtimecommon.VariableName;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public abstract class RTCommon implements IVoiceItRT {

	public static final String LOG_MESSAGE_INVALID_USERID = "Invalid user id specified!";
    public static final String LOG_MESSAGE_OPERATION_ERROR = "Error occured while performing VoiceIT\u2122 operation";
    public static final String LOG_MESSAGE_INVALID_FILE_PROTOCOL = "Invalid file URL! Only file and http[s] protocols supported";

	/**
	 * Trace formats for a value taken from a constant, a value read from a variable, and a value
	 * being stored.
	 */
	protected static final String FORMAT_CONST = "Collecting [%s] as [%s]";
	protected static final String FORMAT_VAR = "Collecting [%s] from [%s]";
	protected static final String FORMAT_STORING = "Storing [%s] to [%s]";

	/**
	 * Returns "" rather than null when the parameter is absent, and traces only when a value was
	 * found.
	 */
	public static String getDefaultLanguage(IRuntimeSession mySession, String paramName) {
		String language = getParameter(mySession, paramName);
		if (!(isEmpty(language))) {
			traceMessage(mySession, String.format(FORMAT_CONST, language, "default language"));
		}
		return stringValue(language);
	}

	public static String determineValue(IRuntimeSession mySession, String propVar) {
		return determineValue(mySession, propVar, null, null);
	}
	/**
	 * A non-empty constant always wins, and the variable is read only when the constant is empty
	 * and a variable name is given. For example, propConst "fr-FR" returns "fr-FR" whatever
	 * propVar is, while both empty return "".
	 */
	public static String determineValue(IRuntimeSession mySession, String propVar, String propConst, String constDescr) {
		String retValue;
		if (isEmpty(propConst) && !(isEmpty(propVar))) {
			retValue = determineValue(mySession, new VariableName(propVar));
		} else {
			retValue = stringValue(propConst);
			if (!isEmpty(retValue)) {
				traceMessage(mySession, String.format(FORMAT_CONST, retValue, constDescr));
			}
		}
		return retValue;
	}

	/**
	 * Empty or null field values come back as "", never null.
	 */
	public static String determineValue(IRuntimeSession mySession, VariableName variable) {
		String retValue = stringValue(mySession.getVariableField(variable).getStringValue());
		if (!isEmpty(retValue)) {
			traceMessage(mySession, String.format(FORMAT_VAR, retValue, variable));
		}
		return retValue;
	}

	/**
	 * A null value throws NullPointerException from toString before anything is stored, even with
	 * tracing off.
	 */
	public static void setValue(IRuntimeSession mySession, VariableName variable, Object value) {
		traceMessage(mySession, FORMAT_STORING, value.toString(), variable.toString());
		mySession.getVariableField(variable).setValue(value);
	}

	/**
	 * Empty strings, collections, maps and JSON containers also become ""; anything else uses
	 * toString, so a Long 5 becomes "5".
	 */
	public static String stringValue(Object value) {
		return isEmpty(value) ? "" : value.toString();
	}

	public static boolean isEmpty(Object test) {
		return ((test == null) ||
			   ((test instanceof String) && (((String)test).length() <= 0)) ||
			   ((test instanceof Collection<?>) && ((Collection<?>) test).isEmpty()) ||
			   ((test instanceof Map<?,?>)  && ((Map<?,?>) test).isEmpty()) ||
			   ((test instanceof JSONObject) && ((JSONObject) test).isEmpty()) ||
			   ((test instanceof JSONArray) && ((JSONArray)test).isEmpty()));
	}

	public static void traceMessage(IRuntimeSession mySession, String msg, Object... msgParms) {
		traceMessage(mySession, 1, msg, msgParms);
	}

	/**
	 * Without parameters the message is written as it stands, so a literal '%' in it is not read
	 * as a format.
	 */
	public static void traceMessage(IRuntimeSession mySession, int level, String msg, Object... msgParms) {
		if (mySession.isTraceEnabled()) {
			if (msgParms.length == 0) {
				mySession.getTraceOutput().writeln(level, msg);
			} else {
				mySession.getTraceOutput().writeln(level, String.format(msg, msgParms));
			}
		}
	};

	/**
	 * Accepts only the file, http and https protocols.
	 */
	public static boolean isAcceptableProtocol(URL url) {
		if (!("file".equals(url.getProtocol())) &&
			!("http".equals(url.getProtocol())) &&
			!("https".equals(url.getProtocol()))) {
			return false;
		}
		return true;
	}
	/**
	 * A URL counts as local when it uses file, or when its file part (path plus query) starts with
	 * the application name.
	 */
	private static boolean isLocalFile(URL url, String appName) {
		if ("file".equals(url.getProtocol())) return true;

		if (url.getFile().startsWith(appName)) return true;

		return false;
	}

    /**
     * Returns null for remote URLs; for http(s) URLs under the application, the app-name prefix is
     * removed and the rest is resolved through the servlet context's real path.
     */
    private static String getLocalFilepath(URL url, SCESession mySession) {
    	if (isLocalFile(url, mySession.getAppName())) {
    		if ("file".equals(url.getProtocol())) {
    			// The path is returned percent-decoded and without any query string; a URL that
    			// holds unescaped characters, or a relative path that has no URI path, is taken as written.
    			try {
    				String path = url.toURI().getPath();
    				return (path != null) ? path : url.getPath();
    			} catch (URISyntaxException e) {
    				return url.getPath();
    			}
    		} else if (url.getFile().startsWith(mySession.getAppName())) {
    			return mySession.getServlet().getServletContext().getRealPath(url.getFile().substring(mySession.getAppName().length()));
    		}
    	}
    	return null;
	}

    /**
     * Returns the location paired with a local flag. Local URLs come back as filesystem paths
     * flagged true, and remote http(s) URLs come back unchanged flagged false. An unacceptable
     * protocol is reported through throwRTException.
     */
    public static Map.Entry<String,Boolean> getFileInfo(IRuntimeSession mySession, String file){
		boolean isLocal = false;
		try {
			URL url = new URL(file);
			if (!(isAcceptableProtocol(url))) {
				mySession.throwRTException(RTCommon.LOG_MESSAGE_INVALID_FILE_PROTOCOL);
			}
			// The session must be an SCESession, or this cast throws ClassCastException.
			String localFile = getLocalFilepath(url, (SCESession)mySession);
			isLocal = (localFile != null);
			if (isLocal) {
				file = localFile;
			}
		} catch (MalformedURLException e) {
			// A string that is not a URL, such as "/tmp/a.wav", is returned unchanged and taken as
			// a local path.
			isLocal = true;
		}

		return new AbstractMap.SimpleImmutableEntry<String, Boolean>(file, isLocal);
    }

	public static String getFormattedVariableName(String variable) {
		return new VariableName(variable).toString();
	}

	public static String getFormattedVariableName(String variable, String field) {
		return new VariableName(variable, field).toString();
	}

    protected static String getParameter(IRuntimeSession mySession, String paramName) {
    	return mySession.getParameter(paramName);
	}
}

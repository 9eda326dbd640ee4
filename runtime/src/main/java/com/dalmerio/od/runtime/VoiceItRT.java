package com.dalmerio.od.runtime;

import com.avaya.sce.runtimecommon.IRuntimeSession;
import com.avaya.sce.runtimecommon.SCESession;
import com.avaya.sce.runtimecommon.VariableName;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Class provides the base functionality for all VoiceIT™ API calls.  This class provides methods to:
 * 
 * <UL>
 * 	<LI>Format variable names
 *  <LI>Identify acceptable file read file protocols 
 *  <LI>Retrive context parameters
 *  <LI>Log tracing messages
 * 	<LI>Determine VoiceIT™ language settings
 * </UL>
 * 
 */
public class VoiceItRT {

	/**
	 * Represents the platform identifier reported to the VoiceIT™ API. 
	 */
	protected static final String PLATFORM_ID  = "9";
	
	/**
	 * Represents the error message utilized when the user identifier specified is invalid. 
	 */
	public static final String LOG_MESSAGE_INVALID_USERID          	  = "Invalid user id specified!";
	/**
	 * Represents the error message utilized when an error occurs while performing a VoiceIT™ operation.
	 */
	public static final String LOG_MESSAGE_OPERATION_ERROR         	  = "Error occured while performing VoiceIT™ operation";
	/**
	 * Represents the error messages utilized when a file access URL does not use one of the supported protocols. 
	 */
	public static final String LOG_MESSAGE_INVALID_FILE_PROTOCOL 	  = "Invalid file URL! Only file and http[s] protocols supported";
	
	/**
	 * Represents the VoiceIT™ API response code for A VoiceIT™ service internal error. 
	 */
	public static final String CODE_INTERNAL_SERVER_ERROR = "ISE";
	/**
	 * Represents the VoiceIT™ API response code for a successful operation. 
	 */
	public static final String CODE_SUCCESS        		  = "SUC";
	
	/**
	 * Standard operation ID for creating a user identifier. 
	 */
	public static final String ID_CREATE_USER             			= "com.dalmerio.od.plugins.createUser";
	/**
	 * Standard operation ID for deleting a user.
	 */
	public static final String ID_DELETE_USER             			= "com.dalmerio.od.plugins.deleteUser";
	/**
	 * Standard operation ID for getting a user's information.
	 */
	public static final String ID_GET_USER             		  		= "com.dalmerio.od.plugins.getUser";
	/**
	 * Standard operation ID for creating an enrollment of a user. 
	 */
	public static final String ID_CREATE_ENROLLMENT			 		= "com.dalmerio.od.plugins.createEnrollment";
	/**
	 * Standard operation ID for deleting an enrollment of a user.
	 */
	public static final String ID_DELETE_ENROLLMENT   		 		= "com.dalmerio.od.plugins.deleteEnrollment";
	/**
	 * Standard operation ID for getting a user's enrollments.
	 */
	public static final String ID_GET_ALL_ENROLLMENTS			 	= "com.dalmerio.od.plugins.getEnrollments";
	/**
	 * Standard operation ID for authenticating a user.
	 */
	public static final String ID_AUTHENTICATION					= "com.dalmerio.od.plugins.authentication";
	/**
	 * Standard operation ID for selecting a voice recognition language.
	 */
	public static final String ID_SET_LANGUAGE					    = "com.dalmerio.od.plugins.selectLanguage";
		
	/**
	 * Runtime context parameter used to specify the VoiceIT™ developer identifier. 
	 */
	public static final String CONTEXT_PARAM_KEY_DEVELOPER_ID      = "com.dalmerio.developerId";
	/**
	 * Runtime context parameter used to specify the default VoiceIT™ language.
	 */
	public static final String CONTEXT_PARAM_KEY_DEFAULT_LANGUAGE  = "com.dalmerio.defaultLanguage";
	
	/**
	 * String format used to visually represent the description of a constant value used by a operation.
	 */
	protected static final String FORMAT_CONST            = "Collecting [%s] as [%s]";
	/**
	 * String format used to visually represent the description of a variable used by a operation.
	 */
	protected static final String FORMAT_VAR            = "Collecting [%s] from [%s]";
	/**
	 * String format used to visually represent the description of a result value used by a operation.
	 */
	protected static final String FORMAT_STORING        = "Storing [%s] to [%s]";

	/**
	 * Utility map that is used to translate language names to language identifiers used
	 * by the VoiceIT™ API.
	 */
	protected static final TreeMap<String, String> VOICEIT_LANGUAGES;
	
	static {
		// A TreeMap keeps the keys sorted, so the order of the put calls below has no effect on
		// the order callers see. Keys are the display names that getLanguage matches exactly first
		// and then without regard to case. Values are the codes sent on to the API.
		VOICEIT_LANGUAGES = new TreeMap<String, String>();
		VOICEIT_LANGUAGES.put("Catalan (Spain)",                "ca-ES");
		VOICEIT_LANGUAGES.put("Chinese, Mandarin (Simplified, China)",          "cmn-Hans-CN");
		VOICEIT_LANGUAGES.put("Chinese, Mandarin (Traditional, Taiwan)",          "cmn-Hant-TW");
		VOICEIT_LANGUAGES.put("Chinese, Mandarin (Traditional, Hong Kong)",          "cmn-Hant-HK");
		VOICEIT_LANGUAGES.put("Danish (Denmark)",          "da-DK");
		VOICEIT_LANGUAGES.put("English (United States)",         "en-US");
		VOICEIT_LANGUAGES.put("English (United Kingdom)",         "en-GB");
		VOICEIT_LANGUAGES.put("English (Australia)",         "en-AU");
		VOICEIT_LANGUAGES.put("English (Canada)",         "en-CA");
		VOICEIT_LANGUAGES.put("Spanish (Spain)",				"es-ES");
		VOICEIT_LANGUAGES.put("Spanish (United States)",				"es-US");
		VOICEIT_LANGUAGES.put("Spanish (Mexico)",				"es-MX");
		VOICEIT_LANGUAGES.put("Finish (Finland)",				"fi-FI");
		VOICEIT_LANGUAGES.put("French (France)",				"fr-FR");
		VOICEIT_LANGUAGES.put("French (Canada)",				"fr-CA");
		VOICEIT_LANGUAGES.put("German (Germany)",				"de-DE");
		VOICEIT_LANGUAGES.put("Japanese (Japan)",				"ja-JP");
		VOICEIT_LANGUAGES.put("Korean (South Korea)",				"ko-KR");
		VOICEIT_LANGUAGES.put("Dutch (Netherlands)",				"nl-NL");
		VOICEIT_LANGUAGES.put("Norwegian Bokmal (Norway)",				"nb-NO");
		VOICEIT_LANGUAGES.put("Polish (Polan)",				"pl-PL");
		VOICEIT_LANGUAGES.put("Portuguese (Brazil)",				"pt-BR");  
		VOICEIT_LANGUAGES.put("Portuguese (Portugal)",				"pt-PT");
		VOICEIT_LANGUAGES.put("Russian (Russia)",				"ru-RU");
		VOICEIT_LANGUAGES.put("Swedish (Sweden)",				"sv-SE");
		VOICEIT_LANGUAGES.put("- No Text Detection",				"no-STT");
		VOICEIT_LANGUAGES.put("Afrikaans (South Africa)",				"af-ZA");
		VOICEIT_LANGUAGES.put("Arabic (Israel)",				"ar-IL");
		VOICEIT_LANGUAGES.put("Arabic (Jordan)",				"ar-JO");
		VOICEIT_LANGUAGES.put("Arabic (United Arab Emirates)",				"ar-AE");
		VOICEIT_LANGUAGES.put("Arabic (Bahrain)",				"ar-BH");
		VOICEIT_LANGUAGES.put("Arabic (Algeria)",				"ar-DZ");
		VOICEIT_LANGUAGES.put("Arabic (Saudi Arabia)",				"ar-SA");
		VOICEIT_LANGUAGES.put("Arabic (Iraq)",				"ar-IQ");
		VOICEIT_LANGUAGES.put("Arabic (Kuwait)",				"ar-KW");
		VOICEIT_LANGUAGES.put("Arabic (Morocco)",				"ar-MA");
		VOICEIT_LANGUAGES.put("Arabic (Tunisia)",				"ar-TN");
		VOICEIT_LANGUAGES.put("Arabic (Oman)",				"ar-OM");
		VOICEIT_LANGUAGES.put("Arabic (State of Palestine)",				"ar-PS");
		VOICEIT_LANGUAGES.put("Arabic (Qatar)",				"ar-QA");
		VOICEIT_LANGUAGES.put("Arabic (Lebanon)",				"ar-LB");
		VOICEIT_LANGUAGES.put("Arabic (Egypt)",				"ar-EG");
		VOICEIT_LANGUAGES.put("Bulgarian (Bulgaria)",				"bg-BG");
		VOICEIT_LANGUAGES.put("Czech (Czech Republic)",				"cs-CZ");
		VOICEIT_LANGUAGES.put("Greek (Greece)",				"el-GR");
		VOICEIT_LANGUAGES.put("English (India)",				"en-IN");
		VOICEIT_LANGUAGES.put("English (Ireland)",				"en-IE");
		VOICEIT_LANGUAGES.put("English (New Zealand)",				"en-NZ");
		VOICEIT_LANGUAGES.put("English (Philippines)",				"en-PH");
		VOICEIT_LANGUAGES.put("English (South Africa)",				"en-ZA");
		VOICEIT_LANGUAGES.put("Spanish (Argentina)",				"es-AR");
		VOICEIT_LANGUAGES.put("Spanish (Bolivia)",				"es-BO");
		VOICEIT_LANGUAGES.put("Spanish (Chile)",				"es-CL");
		VOICEIT_LANGUAGES.put("Spanish (Colombia)",				"es-CO");
		VOICEIT_LANGUAGES.put("Spanish (Costa Rica)",				"es-CR");
		VOICEIT_LANGUAGES.put("Spanish (Ecuador)",				"es-EC");
		VOICEIT_LANGUAGES.put("Spanish (El Salvador)",				"es-SV");
		VOICEIT_LANGUAGES.put("Spanish (Guatemala)",				"es-GT");
		VOICEIT_LANGUAGES.put("Spanish (Honduras)",				"es-HN");
		VOICEIT_LANGUAGES.put("Spanish (Nicaragua)",				"es-NI");
		VOICEIT_LANGUAGES.put("Spanish (Panama)",				"es-PA");
		VOICEIT_LANGUAGES.put("Spanish (Paraguay)",				"es-PY");
		VOICEIT_LANGUAGES.put("Spanish (Peru)",				"es-PE");
		VOICEIT_LANGUAGES.put("Spanish (Puerto Rico)",				"es-PR");
		VOICEIT_LANGUAGES.put("Spanish (Dominican Republic)",				"es-DO");
		VOICEIT_LANGUAGES.put("Spanish (Uruguay)",				"es-UY");
		VOICEIT_LANGUAGES.put("Spanish (Venezuela)",				"es-VE");
		VOICEIT_LANGUAGES.put("Basque (Spain)",				"eu-ES");
		VOICEIT_LANGUAGES.put("Persian (Iran)",				"fa-IR");
		VOICEIT_LANGUAGES.put("Filipino (Philippines)",				"fil-PH");
		VOICEIT_LANGUAGES.put("Galician (Spain)",				"gl-ES");
		VOICEIT_LANGUAGES.put("Hebrew (Israel)",				"he-IL");
		VOICEIT_LANGUAGES.put("Hindi (India)",				"hi-IN");
		VOICEIT_LANGUAGES.put("Croatian (Croatia)",				"hr-HR");
		VOICEIT_LANGUAGES.put("Hungarian (Hungary)",				"hu-HU");
		VOICEIT_LANGUAGES.put("Indonesian (Indonesia)",				"id-ID");
		VOICEIT_LANGUAGES.put("Icelandic (Iceland)",				"is-IS");
		VOICEIT_LANGUAGES.put("Italian (Italy)",				"it-IT");
		VOICEIT_LANGUAGES.put("Lithuanian (Lithuania)",				"lt-LT");
		VOICEIT_LANGUAGES.put("Malay (Malaysia)",				"ms-MY");
		VOICEIT_LANGUAGES.put("Romanian (Romania)",				"ro-RO");
		VOICEIT_LANGUAGES.put("Serbian (Serbia)",				"sr-RS");
		VOICEIT_LANGUAGES.put("Slovak (Slovakia)",				"sk-SK");
		VOICEIT_LANGUAGES.put("Slovenian (Slovenia)",				"sl-SI");
		VOICEIT_LANGUAGES.put("Thai (Thailand)",				"th-TH");
		VOICEIT_LANGUAGES.put("Turkish (Turkey)",				"tr-TR");
		VOICEIT_LANGUAGES.put("Ukrainian (Ukraine)",				"uk-UA");
		VOICEIT_LANGUAGES.put("Vietnamese (Vietnam)",				"vi-VN");
		VOICEIT_LANGUAGES.put("Chinese, Cantonese (Traditional, Hong Kong)",				"yue-Hant-HK");

	}
	/**
	 * Only letters and digits are allowed, from 5 to 36 characters. matches() must cover the whole
	 * string, so "ab12" (too short) and "user-01" (has a hyphen) are both rejected.
	 */
	private static final Pattern UID_PATTERN_VALIDATOR = Pattern.compile("[a-zA-Z0-9]{5,36}");
		
	/**
	 * Method used to determine the available VoiceIT™ supported languages
	 * 
	 * @return the available VoiceIT™ supported languages
	 */
	public static String[] getAvailableLangues() {
		// The array comes out in the TreeMap's key order, which is sorted by char value. "- No
		// Text Detection" is therefore always first, because '-' sorts before any letter.
		String[] result = new String[VOICEIT_LANGUAGES.size()];
		result = VOICEIT_LANGUAGES.keySet().toArray(result);
		return result;
	}
	
	/**
	 * Method used to determine VoiceIT™ supported language based on calling parameter that can be specified by
	 * language name or standard language identifier.
	 * 
	 * @param mySession
	 * @param identifier
	 * @return A well-formed VoiceIT™ supported language identifier
	 */
	protected static String getLanguage(IRuntimeSession mySession, String identifier) {
		String result = null;
		
		if (!isEmpty(identifier)) {
			// Lookup order is exact display name, then exact code, then display name ignoring
			// case, then code ignoring case. The first match wins. For example, "english (canada)"
			// and "en-ca" both resolve to "en-CA".
			if (VOICEIT_LANGUAGES.containsKey(identifier)) {
				//  its the named language
				result = VOICEIT_LANGUAGES.get(identifier);
			}
			else if (VOICEIT_LANGUAGES.containsValue(identifier)) {
				// its the standard language code
				result = identifier;
			}
			else {
				// try with looking up optimistic matches
				for (String key : VOICEIT_LANGUAGES.keySet()) {
					// The case-insensitive pass walks every key. It runs only after both exact
					// lookups have failed.
					if (key.equalsIgnoreCase(identifier)) {
						result = VOICEIT_LANGUAGES.get(key);
						break;
					}
				}
				// The code pass runs only when no display name matched ignoring case.
				if (isEmpty(result)) {
					// try the reverse lookup
					for (String value : VOICEIT_LANGUAGES.values()) {
						if (value.equalsIgnoreCase(identifier)) {
							result = value;
							break;
						}
					}
				}
			}
		}
		
		// Only a match is traced. If nothing matched, or the identifier was null or empty, the
		// method returns "" and never null, so callers must treat "" as "no language".
		if (!isEmpty(result)) {
			traceMessage(mySession, String.format(FORMAT_VAR, result, identifier));
		}
		return stringValue(result);
	}
	
	protected static String determineValue(IRuntimeSession mySession, String propVar) {
		return determineValue(mySession, propVar, null, null);
	}
	
	/**
	 * Method used to determine the appropriate value for a variable that may have different values depending on
	 * runtime parameters.
	 * 
	 * @param mySession
	 * @param propVar
	 * @param propConst
	 * @param constDescr
	 * @return
	 */
	protected static String determineValue(IRuntimeSession mySession, String propVar, String propConst, String constDescr) {
		String retValue;
		
		// A non-empty constant always takes priority. The variable is read only when the constant
		// is null or "" and a variable name is given. If both are empty, the else branch returns
		// "".
		if (isEmpty(propConst) && !isEmpty(propVar)) {
			// The value is read from the session variable at call time and normalised so that null
			// becomes "".
			retValue = stringValue(mySession.getVariableField(new VariableName(propVar)).getStringValue());
			if (!isEmpty(retValue)) {
				traceMessage(mySession, String.format(FORMAT_VAR, retValue, propVar));
			}
		}
		else {
			retValue = stringValue(propConst);
			if (!isEmpty(retValue)) {
				// When constDescr is null, String.format prints the text "null" in the trace line.
				traceMessage(mySession, String.format(FORMAT_CONST, retValue, constDescr));
			}
		}

		return retValue;
	}
	
	/**
	 *	 Returns an empty string instead of null string if the string is null
	 *
	 * @param str
	 * @return actual or empty string
	 */
	protected static String stringValue(String str) {
		// Both null and "" come back as "". Any other string is returned unchanged, including one
		// made only of whitespace.
		return isEmpty(str) ? "" : str;
	}
	
	/**
	 * Method used to verify if an object is empty or will resolve to an empty string.
	 *
	 * @param obj
	 * @return true if the object is empty or will resolve to an empty string
	 */
		protected static boolean isEmpty(Object obj) {
			if (obj == null) return true;
			// Only String, Collection and Map are checked for emptiness. Any other non-null object
			// counts as non-empty, even if its toString() would be "".
			if (obj instanceof String) return ((String)obj).length() > 0 ? false : true;
			if (obj instanceof Collection<?>) return ((Collection<?>)obj).isEmpty() ? true : false;
			if (obj instanceof Map<?, ?>) return ((Map<?, ?>)obj).isEmpty() ? true : false;
			return false;
		}
		
    /**
	 * Writes a formatted trace message with optional message parameters to the script trace if tracing is enabled
	 * @param mySession
	 * @param msg
	 * @param msgParms
	 */
	protected static void traceMessage(IRuntimeSession mySession, String msg, Object...msgParms) {
		// Nothing is formatted when tracing is off, so the cost of building the message is
		// skipped. Messages are written at trace level 1.
		if (mySession.isTraceEnabled()) {
			// With no parameters the message is written as it stands, so a '%' in it is not
			// treated as a format specifier. With parameters, msg is used as the format string,
			// and a stray '%' there would make String.format throw.
			if (msgParms.length == 0) {
				mySession.getTraceOutput().writeln(1, msg);
				
			}
			else {
				mySession.getTraceOutput().writeln(1,
					String.format(msg, msgParms));
			}
		}
	}	
	
	/**
	 * Method used retrieve the Avaya default VoiceIT™ enabled language from the runtime context parameters. 
	 * @param mySession
	 * @return
	 */
	protected static String getDefaultLanguage(IRuntimeSession mySession) {
		String language = mySession.getParameter(CONTEXT_PARAM_KEY_DEFAULT_LANGUAGE);
		
		if (!isEmpty(language)) {
			traceMessage(mySession, String.format(FORMAT_CONST, language, "default language"));
		}
		return stringValue(language);
	}
	
	/**
	 * Method used retrieve the services specified VoiceIT™ developer identifier.
	 * 
	 * @param mySession
	 * @return
	 */
	protected static String getDeveloperId(IRuntimeSession mySession) {
		String developerId = mySession.getParameter(CONTEXT_PARAM_KEY_DEVELOPER_ID);
		
		if (isEmpty(developerId)) {
			// The check covers a missing parameter and an empty one alike.
			mySession.throwRTException("No VoiceIt™ developer id parameter was found.  Configure the parameters in the web.xml file!");
		}
		// the developer id is a credential, so it is masked in the trace
		traceMessage(mySession, String.format(FORMAT_CONST, "****", "developer id"));
		return developerId;
	}
	
	/**
	 * Method used to check if a file URL using an acceptable implementation protocol.  The file protocol is acceptable
	 * if it using the file, http, or https protocols.  Files accessible remotely via HTTP(S) or locally via a
	 * file URL are both acceptable.
	 * 
	 * @param url
	 * @return
	 */
	protected static boolean isAcceptableProtocol(URL url) {
		if (!"file".equals(url.getProtocol()) && !"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Method used to determine if a URL is a local file.
	 * 
	 * @param url
	 * @param appName
	 * @return
	 */
	private static boolean isLocalFile(URL url, String appName) {
		// determine if it is a file path protocol
		if ("file".equals(url.getProtocol())) {
			return true;
		}
		
		// This is a plain string prefix test on the path plus query. Because of that, an appName
		// of "/App" also matches "/Application/x.wav".
		if (url.getFile().startsWith(appName)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Method used to determine local filename path for a URL. A URL is local if it uses the file protocol or if
	 * its path starts with the application name. 
	 * 
	 * @param url
	 * @param mySession
	 * @return
	 */
	protected static String getLocalFilepath(URL url, SCESession mySession) {
		// Two kinds of URL count as local. A file: URL is used as is. An http(s) URL whose path
		// starts with the application name is mapped into the web application's folder.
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
			}
			if (url.getFile().startsWith(mySession.getAppName())) {
				// convert to process application relative path
				return mySession.getServlet().getServletContext().getRealPath(url
					.getFile().substring(mySession.getAppName().length()));
			}
		}
		// A null result means the URL is a remote http(s) resource and must be fetched instead of
		// read from disk.
		return null;
	}

	/**
	 * Method used to checks if the response code indicates that an internal error
	 * occurred at the VoiceIT™ API server during processing.
	 * 
	 * @param responseCode
	 * @return
	 */
	protected static boolean isResponseApiError(String responseCode) {
		// The comparison is exact and case-sensitive, so "ise" does not count. A null code yields
		// false.
		if (responseCode != null && responseCode.equals(CODE_INTERNAL_SERVER_ERROR)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Method used to checks if the response code indicates that processing was successful.
	 * 
	 * @param responseCode
	 * @return
	 */
	protected static boolean isResponseSuccess(String responseCode) {
		// Only the exact code "SUC" counts as success. Null or any other code returns false,
		// including codes that are neither success nor internal error.
		if (responseCode != null && responseCode.equals(CODE_SUCCESS)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Utility method used to format a variable name.
	 * 
	 * @param variable
	 * @return
	 */
	protected static String getFormattedVariableName(String variable) {
		// The formatting is left to VariableName, so names built here use the same form the
		// runtime uses when it looks variables up.
		return new VariableName(variable).toString();
	}
	
	/**
	 * Utility method used to format a variable field name.
	 * 
	 * @param variable
	 * @param field
	 * @return
	 */
	protected static String getFormattedVariableName(String variable, String field) {
		// This overload produces the variable-and-field form used to address a single field of a
		// complex variable.
		return new VariableName(variable, field).toString();
	}
	
	/**
	 * Utility method to ensure the user identifier is safe and valid for URL access.
	 * @param userId
	 * @return
	 */
	protected static boolean checkUserId(String userId) {
		// The empty check comes before the pattern, so null never reaches the matcher.
		if (isEmpty(userId)) {
			return false;
		}
		return UID_PATTERN_VALIDATOR.matcher(userId).matches();
	}
	
	/**
	 * Utility method to instantiate an instance of the VoiceIT API.  This method should be used
	 * to obtain a reference to the VoiceIT API so that the platform identifier is 
	 * properly populated.
	 * 
	 * @param mySession
	 * @return
	 */
	protected static VoiceIt getVoiceItApi (IRuntimeSession mySession) {
		// getDeveloperId calls throwRTException when the developer id context parameter is missing
		// or empty.
		VoiceIt result = new VoiceIt(getDeveloperId(mySession));
		// The platform id is set after construction, so an instance built without this method does
		// not carry PLATFORM_ID.
		result.platformId = PLATFORM_ID;
		return result;
	}
}

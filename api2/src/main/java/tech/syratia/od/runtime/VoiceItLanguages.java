/*
 * Maps readable language names to language-region codes. getLanguage resolves either a name or a
 * code to its code, and getAvailableLanguages lists the names. Each static call builds a fresh
 * table, so no state is shared between calls.
 */
package tech.syratia.od.runtime;

import java.util.Map;
import java.util.TreeMap;

/**
 * As a TreeMap its keys sort case-sensitively by character value; that order fixes both the scan
 * order in getLanguage and the array order in getAvailableLanguages.
 */
public class VoiceItLanguages extends TreeMap<String,String> {

	private static final long serialVersionUID = 1595435778942948258L;

	/**
	 * The order of the puts does not matter, because the map sorts the keys; a repeated name would
	 * replace the earlier entry.
	 */
	public VoiceItLanguages() {
		super();
		super.put("Catalan (Spain)","ca-ES");
		super.put("Chinese, Mandarin (Simplified, China)","cmn-Hans-CN");
		super.put("Chinese, Mandarin (Traditional, Taiwan)","cmn-Hant-TW");
		super.put("Chinese, Mandarin (Traditional, Hong Kong)","cmn-Hant-HK");
		super.put("Danish (Denmark)","da-DK");
		super.put("English (United States)","en-US");
		super.put("English (United Kingdom)","en-GB");
	    super.put("English (Australia)","en-AU");
		super.put("English (Canada)","en-CA");
		super.put("Spanish (Spain)","es-ES");
		super.put("Spanish (United States)","es-US");
		super.put("Spanish (Mexico)","es-MX");
		super.put("Finish (Finland)","fi-FI");
		super.put("French (France)","fr-FR");
		super.put("French (Canada)","fr-CA");
	    super.put("German (Germany)","de-DE");
		super.put("Japanese (Japan)","ja-JP");
		super.put("Korean (South Korea)","ko-KR");
		super.put("Dutch (Netherlands)","nl-NL");
		super.put("Norwegian Bokmal (Norway)","nb-NO");
	    super.put("Polish (Polan)","pl-PL");
		super.put("Portuguese (Brazil)","pt-BR");
		super.put("Portuguese (Portugal)","pt-PT");
		super.put("Russian (Russia)","ru-RU");
		super.put("Swedish (Sweden)","sv-SE");
		// This entry's code is not a locale; because '-' sorts before letters, its name comes
		// first among the keys.
		super.put("- No Text Detection","no-STT");
		super.put("Afrikaans (South Africa)","af-ZA");
		super.put("Arabic (Israel)","ar-IL");
        super.put("Arabic (Jordan)","ar-JO");
        super.put("Arabic (United Arab Emirates)","ar-AE");
        super.put("Arabic (Bahrain)","ar-BH");
        super.put("Arabic (Algeria)","ar-DZ");
        super.put("Arabic (Saudi Arabia)","ar-SA");
        super.put("Arabic (Iraq)","ar-IQ");
        super.put("Arabic (Kuwait)","ar-KW");
        super.put("Arabic (Morocco)","ar-MA");
        super.put("Arabic (Tunisia)","ar-TN");
        super.put("Arabic (Oman)","ar-OM");
        super.put("Arabic (State of Palestine)","ar-PS");
        super.put("Arabic (Qatar)","ar-QA");
        super.put("Arabic (Lebanon)","ar-LB");
        super.put("Arabic (Egypt)","ar-EG");
        super.put("Bulgarian (Bulgaria)","bg-BG");
        super.put("Czech (Czech Republic)","cs-CZ");
        super.put("Greek (Greece)","el-GR");
        super.put("English (India)","en-IN");
        super.put("English (Ireland)","en-IE");
        super.put("English (New Zealand)","en-NZ");
        super.put("English (Philippines)","en-PH");
        super.put("English (South Africa)","en-ZA");
        super.put("Spanish (Argentina)","es-AR");
        super.put("Spanish (Bolivia)","es-BO");
        super.put("Spanish (Chile)","es-CL");
        super.put("Spanish (Colombia)","es-CO");
        super.put("Spanish (Costa Rica)","es-CR");
        super.put("Spanish (Ecuador)","es-EC");
        super.put("Spanish (El Salvador)","es-SV");
        super.put("Spanish (Guatemala)","es-GT");
        super.put("Spanish (Honduras)","es-HN");
        super.put("Spanish (Nicaragua)","es-NI");
        super.put("Spanish (Panama)","es-PA");
        super.put("Spanish (Paraguay)","es-PY");
        super.put("Spanish (Peru)","es-PE");
        super.put("Spanish (Puerto Rico)","es-PR");
        super.put("Spanish (Dominican Republic)","es-DO");
        super.put("Spanish (Uruguay)","es-UY");
        super.put("Spanish (Venezuela)","es-VE");
        super.put("Basque (Spain)","eu-ES");
        super.put("Persian (Iran)","fa-IR");
        super.put("Filipino (Philippines)","fil-PH");
        super.put("Galician (Spain)","gl-ES");
        super.put("Hebrew (Israel)","he-IL");
        super.put("Hindi (India)","hi-IN");
        super.put("Croatian (Croatia)","hr-HR" );
        super.put("Hungarian (Hungary)","hu-HU");
        super.put("Indonesian (Indonesia)","id-ID");
        super.put("Icelandic (Iceland)","is-IS");
        super.put("Italian (Italy)","it-IT");
        super.put("Lithuanian (Lithuania)","lt-LT");
        super.put("Malay (Malaysia)","ms-MY");
        super.put("Romanian (Romania)","ro-RO");
        super.put("Serbian (Serbia)","sr-RS");
        super.put("Slovak (Slovakia)","sk-SK");
        super.put("Slovenian (Slovenia)","sl-SI");
        super.put("Thai (Thailand)","th-TH");
        super.put("Turkish (Turkey)","tr-TR");
        super.put("Ukrainian (Ukraine)","uk-UA");
        super.put("Vietnamese (Vietnam)","vi-VN");
        super.put("Chinese, Cantonese (Traditional, Hong Kong)","yue-Hant-HK");
	}

	// accepts a display name or a language code, case-insensitively
	public static String getLanguage(String language) {
	    	// A new table is built on every call.
	    	VoiceItLanguages languages = new VoiceItLanguages();
	    // An exact, case-sensitive name match is tried first; codes are values rather than keys,
	    // so a code never matches here.
	    String result = languages.get(language);
	    if (result == null) {
	      // Otherwise the entries are scanned in sorted name order, taking the first whose name or
	      // code equals the input ignoring case; either way the code is returned. For example,
	      // "EN-gb" misses the lookup but matches the value of "English (United Kingdom)", giving
	      // "en-GB".
	      for (Map.Entry<String,String> entry : languages.entrySet()) {
	      	  result = language.equalsIgnoreCase(entry.getKey()) ? entry.getValue() : (language.equalsIgnoreCase(entry.getValue()) ? entry.getValue() : null);
	      	  if (result != null) break;
	      }
	    }
	    // The result is null when nothing matches, as for "".
	    return result;
	}

	/**
	 * The names come back in sorted order, so "- No Text Detection" is first.
	 */
	public static String[] getAvailableLanguages() {
		VoiceItLanguages languages = new VoiceItLanguages();
		return languages.keySet().toArray(new String[languages.size()]);
	}
}

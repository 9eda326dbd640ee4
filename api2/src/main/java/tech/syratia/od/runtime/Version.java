/*
 * Holds this library's version string. Run with any argument, it prints only the version; run
 * without arguments, it prints a labelled line.
 */
package tech.syratia.od.runtime;

public class Version {
	
	private static final String CURRENT_VERSION = "02.00.03"; 

	private Version() {}

	public static String getVersion() {
		return CURRENT_VERSION;
	}
	public static void main(String[] args) {
		if (args.length > 0) {
			System.out.print(getVersion());
		} else {
			System.out.println(String.format("VoiceItRTCommon.jar version %s", getVersion()));
		}
	}
}

/*
 * Holds a fixed version string; main prints it bare when given any argument, and otherwise in a
 * labelled line.
 */
package com.dalmerio.od.runtime;

public class Version {
	
	private static final String CURRENT_VERSION = "07.00.16";

	private Version() {
		// Unused
	}

  public static String getVersion() {
    return CURRENT_VERSION;
	}
		
	public static void main(String[] args) {

		if (args.length > 0) {
			System.out.print(getVersion());
		} else {
			System.out.println(String.format("VoiceItRT.jar version %s", getVersion()));
		}
	}
	
}

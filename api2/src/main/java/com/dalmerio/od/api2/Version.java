package com.dalmerio.od.api2;

/**
 * Holder of the build version of this library.
 *
 */
public class Version {
    // form is a major, minor and patch version where
    // each number has a leading 0 (i.e. major version 2, minor
    // version 3 and patch level 1 would be 02.03.01)
    private static final String CURRENT_VERSION = "02.00.29";

    /**
     * Private constructor, all access is static
     */
    private Version() {
    }

    /**
     * Return the current version number.
     *
     * @return The current version number
     */
    public static String getVersion() {
        // The format is two digits each for major, minor and patch, so "02.00.29" means version
        // 2.0.29.
        return CURRENT_VERSION;
    }


    /**
     * Main method which prints the version information.  When
     * any argument is passed in only the bare version number is
     * printed, otherwise the version number is printed with
     * some additional formatting.
     *
     * @param args Program input arguments
     */
    public static void main(String[] args) {
        // check to see if any parameters were passed in
        if (args.length > 0) {
            // print nothing but the version number
            System.out.print(getVersion());
        } else {
            // print version number and some formatting
            System.out.println(String.format("VoiceIt2RT.jar version %s", getVersion()));
        }
    }
}

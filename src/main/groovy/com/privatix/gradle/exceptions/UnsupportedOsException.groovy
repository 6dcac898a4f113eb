/*
 * Runtime exception whose message reports the current operating system name, version and
 * architecture, read from JVM system properties and lower-cased.
 */
package com.privatix.gradle.exceptions

class UnsupportedOsException extends RuntimeException {

    // Resolved once when the class loads so the first message already has the values
    private static String osName = System.getProperty('os.name').toLowerCase(Locale.ENGLISH)
    /**
     * Locale.ENGLISH keeps the lower-casing independent of the default locale, which otherwise
     * changes letters such as a Turkish dotted i.
     */
    private static String osArch = System.getProperty('os.arch').toLowerCase(Locale.ENGLISH)
    private static String osVersion = System.getProperty('os.version').toLowerCase(Locale.ENGLISH)

    public UnsupportedOsException() {
        super("Unsupported operating system detected: $osName $osVersion ($osArch)")
    }

    /**
     * Appends the caller's description of the supported systems after the detected details.
     */
    public UnsupportedOsException(String supportedSystems) {
        super("Unsupported operating system detected: $osName $osVersion ($osArch), Supported systems are: $supportedSystems")
    }
}

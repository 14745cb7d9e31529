package com.lanladex.loader3.configuration;

public enum ESystem {
    VISTA,
    XP,
    OSX,
    LINUX,
    WINDOWS7;

    /**
     * Guess the system based on the system properties
     *
     * @return the guessed system, defaults to Linux
     */
    public static ESystem guess() {
        // Any Windows that is neither Vista nor exactly "windows 7" maps to XP. Anything that is
        // neither Windows nor OS X maps to LINUX.
        String systemString = System.getProperty("os.name").toLowerCase();
        if (systemString.contains("windows")) {
            if (systemString.contains("vista")) {
                return VISTA;
            }
            if (systemString.equals("windows 7")) {
                return WINDOWS7;
            }
            return XP;
        }
        if (systemString.contains("os x")) {
            return OSX;
        }
        return LINUX;
    }
}

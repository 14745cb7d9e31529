package com.lanladex.loader3.compilation;

/**
 * A compilation is identified by a byte id. Every non-negative id is also its index into NAMES.
 */
public interface ICompilation {

    /**
     * IPHONE and ANDROID are negative, so they have no entry in NAMES and must not be used to
     * index it. -1 is also the value CompilationFactory reads as "no id configured", in which case
     * it guesses the id.
     */
    byte IPHONE = -0x02;
    byte ANDROID = -0x01;
    /**
     * From here on, each id must equal the position of its name in NAMES. The ids must stay
     * contiguous, and a new id needs its name at the same index.
     */
    byte WINDOWS = 0x00;
    byte WINDOWS_TEST = 0x01;
    byte MAC_OS = 0x02;
    byte MAC_OS_TEST = 0x03;
    byte LINUX = 0x04;
    byte LINUX_TEST = 0x05;
    byte SERVER = 0x06;
    byte SERVER_TEST = 0x07;
    byte SERVER_MANUEL = 0x08;
    byte NAS = 0x09;
    byte NAS_TEST = 0x0A;
    byte NAS_PLAIN = 0x0B;
    byte NAS_DALVIK = 0x0C;
    byte UPDATER = 0x0D;

    byte WINDOWS_TRUNK = 0x0E;
    byte MAC_OS_TRUNK = 0x0F;
    byte LINUX_TRUNK = 0x10;
    byte LINUX64 = 0x11;
    byte LINUX64_TEST = 0x12;
    byte LINUX64_TRUNK = 0x13;
    byte WINDOWS64 = 0x14;
    byte WINDOWS64_TEST = 0x15;
    byte WINDOWS64_TRUNK = 0x16;
    byte MAC_OS64 = 0x17;
    byte MAC_OS64_TEST = 0x18;
    byte MAC_OS64_TRUNK = 0x19;
    byte SERVER_TRUNK = 0x1A;

    // For cloudbox online restore
    byte CLOUDBOXONLINERESTORE_WINDOWS = 0x1B;
    byte CLOUDBOXONLINERESTORE_WINDOWS_TEST = 0x1C;
    byte CLOUDBOXONLINERESTORE_WINDOWS_TRUNK = 0x1D;
    byte CLOUDBOXONLINERESTORE_WINDOWS64 = 0x1E;
    byte CLOUDBOXONLINERESTORE_WINDOWS64_TEST = 0x1F;
    byte CLOUDBOXONLINERESTORE_WINDOWS64_TRUNK = 0x20;
    byte CLOUDBOXONLINERESTORE_MAC_OS = 0x21;
    byte CLOUDBOXONLINERESTORE_MAC_OS_TEST = 0x22;
    byte CLOUDBOXONLINERESTORE_MAC_OS_TRUNK = 0x23;
    byte CLOUDBOXONLINERESTORE_MAC_OS64 = 0x24;
    byte CLOUDBOXONLINERESTORE_MAC_OS64_TEST = 0x25;
    byte CLOUDBOXONLINERESTORE_MAC_OS64_TRUNK = 0x26;
    byte CLOUDBOXONLINERESTORE_LINUX = 0x27;
    byte CLOUDBOXONLINERESTORE_LINUX_TEST = 0x28;
    byte CLOUDBOXONLINERESTORE_LINUX_TRUNK = 0x29;
    byte CLOUDBOXONLINERESTORE_LINUX64 = 0x2A;
    byte CLOUDBOXONLINERESTORE_LINUX64_TEST = 0x2B;
    byte CLOUDBOXONLINERESTORE_LINUX64_TRUNK = 0x2C;

    /**
     * The groups below follow the same pattern: a base id, then _TEST and _TRUNK at the next two
     * values.
     */
    byte WEB_SERVER = 0x2D;
    byte WEB_SERVER_TEST = 0x2E;
    byte WEB_SERVER_TRUNK = 0x2F;

    byte BLOCK_SERVER = 0x30;
    byte BLOCK_SERVER_TEST = 0x31;
    byte BLOCK_SERVER_TRUNK = 0x32;

    byte CONTENT = 0x33;
    byte CONTENT_TEST = 0x34;
    byte CONTENT_TRUNK = 0x35;

    byte WINDOWS_DEV = 0x36;
    byte WINDOWS64_DEV = 0x37;
    byte MAC_OS_DEV = 0x38;
    byte MAC_OS64_DEV = 0x39;
    byte LINUX_DEV = 0x3A;
    byte LINUX64_DEV = 0x3B;

    /**
     * ADMIN_TOOL_LINUX64 is named "AdminTool-Linux", without the 64. Any string lookup has to use
     * that name.
     */
    byte ADMIN_TOOL_LINUX64 = 0x3C;
    byte ADMIN_TOOL_WIN = 0x3D;
    byte ADMIN_TOOL_MAC = 0x3E;

    byte ADMIN_TOOL_LINUX64_NRO = 0x3F;
    byte ADMIN_TOOL_WIN_NRO = 0x40;
    byte ADMIN_TOOL_MAC_NRO = 0x41;

    byte WINDOWS_DEV2 = 0x42;
    byte WINDOWS64_DEV2 = 0x43;
    byte MAC_OS_DEV2 = 0x44;
    byte MAC_OS64_DEV2 = 0x45;
    byte LINUX_DEV2 = 0x46;
    byte LINUX64_DEV2 = 0x47;

    byte ONECHUNKDATA_SERVER = 0x48;
    byte ONECHUNKDATA_SERVER_TEST = 0x49;
    byte ONECHUNKDATA_SERVER_TRUNK = 0x4A;

    byte SERVER_LAB = 0x4B;

    /**
     * Ordered by compilation id: entry i is the name of id i, from WINDOWS (0) to SERVER_LAB (0x4B
     * = 75). CompilationFactory.getCompilationId(String) matches these names case-insensitively
     * and returns the index. Reordering or renaming an entry therefore changes which id a
     * configured string maps to.
     */
    String[] NAMES = {
            "PC",                               // WINDOWS
            "PC-Test",                          // WINDOWS_TEST
            "MAC",                              // MAC_OS
            "MAC-Test",                         // MAC_OS_TEST
            "Linux",                            // LINUX
            "Linux-Test",                       // LINUX_TEST
            "Server",                           // SERVER
            "Server-Test",                      // SERVER_TEST
            "Server-Manuel",                    // SERVER_MANUEL
            "NAS",                              // NAS
            "NAS-Test",                         // NAS_TEST
            "NAS-Plain",                        // NAS_PLAIN
            "NAS-Dalvik",                       // NAS_DALVIK
            "Updater",                          // UPDATER
            "PC-Trunk",                         // WINDOWS_TRUNK
            "MAC-Trunk",                        // MAC_OS_TRUNK
            "Linux-Trunk",                      // LINUX_TRUNK
            "Linux64",                          // LINUX64
            "Linux64-Test",                     // LINUX64_TEST
            "Linux64-Trunk",                    // LINUX64_TRUNK
            "PC64",                             // WINDOWS64
            "PC64-Test",                        // WINDOWS64_TEST
            "PC64-Trunk",                       // WINDOWS64_TRUNK
            "MAC64",                            // MAC_OS64
            "MAC64-Test",                       // MAC_OS64_TEST
            "MAC64-Trunk",                      // MAC_OS64_TRUNK
            "Server-Trunk",                     // SERVER_TRUNK

            "CloudboxOnlineRestore-PC",         // CLOUDBOXONLINERESTORE_WINDOWS
            "CloudboxOnlineRestore-PC-Test",    // CLOUDBOXONLINERESTORE_WINDOWS_TEST
            "CloudboxOnlineRestore-PC-Trunk",   // CLOUDBOXONLINERESTORE_WINDOWS_TRUNK
            "CloudboxOnlineRestore-PC64",       // CLOUDBOXONLINERESTORE_WINDOWS64
            "CloudboxOnlineRestore-PC64-Test",  // CLOUDBOXONLINERESTORE_WINDOWS64_TEST
            "CloudboxOnlineRestore-PC64-Trunk", // CLOUDBOXONLINERESTORE_WINDOWS64_TRUNK
            "CloudboxOnlineRestore-MAC",        // CLOUDBOXONLINERESTORE_MAC_OS
            "CloudboxOnlineRestore-MAC-Test",   // CLOUDBOXONLINERESTORE_MAC_OS_TEST
            "CloudboxOnlineRestore-MAC-Trunk",  // CLOUDBOXONLINERESTORE_MAC_OS_TRUNK
            "CloudboxOnlineRestore-MAC64",      // CLOUDBOXONLINERESTORE_MAC_OS64
            "CloudboxOnlineRestore-MAC64-Test", // CLOUDBOXONLINERESTORE_MAC_OS64_TEST
            "CloudboxOnlineRestore-MAC64-Trunk",// CLOUDBOXONLINERESTORE_MAC_OS64_TRUNK
            "CloudboxOnlineRestore-Linux",      // CLOUDBOXONLINERESTORE_LINUX
            "CloudboxOnlineRestore-Linux-Test", // CLOUDBOXONLINERESTORE_LINUX_TEST
            "CloudboxOnlineRestore-Linux-Trunk",// CLOUDBOXONLINERESTORE_LINUX_TRUNK
            "CloudboxOnlineRestore-Linux64",    // CLOUDBOXONLINERESTORE_LINUX64
            "CloudboxOnlineRestore-Linux64-Test",// CLOUDBOXONLINERESTORE_LINUX64_TEST
            "CloudboxOnlineRestore-Linux64-Trunk",// CLOUDBOXONLINERESTORE_LINUX64_TRUNK

            "WebServer",                        // WEB_SERVER
            "WebServer-Test",                   // WEB_SERVER_TEST
            "WebServer-Trunk",                  // WEB_SERVER_TRUNK
            "BlockServer",                      // BLOCK_SERVER
            "BlockServer-Test",                 // BLOCK_SERVER_TEST
            "BlockServer-Trunk",                // BLOCK_SERVER_TRUNK
            "Content",                          // CONTENT
            "Content-Test",                     // CONTENT_TEST
            "Content-Trunk",                    // CONTENT_TRUNK

            "PC-Dev",                           // WINDOWS_DEV
            "PC64-Dev",                         // WINDOWS64_DEV
            "MAC-Dev",                          // MAC_OS_DEV
            "MAC64-Dev",                         // MAC_OS64_DEV
            "Linux-Dev",                        // LINUX_DEV
            "Linux64-Dev",                      // LINUX64_DEV

            "AdminTool-Linux",                   // ADMIN_TOOL_LINUX64
            "AdminTool-Win",                    // ADMIN_TOOL_WIN
            "AdminTool-Mac",                    // ADMIN_TOOL_MAC

            "AdminTool-Linux-NRO",                   // ADMIN_TOOL_LINUX64_NRO
            "AdminTool-Win-NRO",                    // ADMIN_TOOL_WIN_NRO
            "AdminTool-Mac-NRO",                    // ADMIN_TOOL_MAC_NRO

            "PC-Dev2",                           // WINDOWS_DEV2
            "PC64-Dev2",                         // WINDOWS64_DEV2
            "MAC-Dev2",                          // MAC_OS_DEV2
            "MAC64-Dev2",                         // MAC_OS64_DEV2
            "Linux-Dev2",                        // LINUX_DEV2
            "Linux64-Dev2",                      // LINUX64_DEV2

            "OneChunkDataServer",               // ONECHUNKDATA_SERVER
            "OneChunkDataServer-Test",          // ONECHUNKDATA_SERVER_TEST
            "OneChunkDataServer-Trunk",         // ONECHUNKDATA_SERVER_TRUNK

            "Server-Lab",                        // SERVER_LAB
            };

    /**
     * This is currently 76. CompilationFactory scans NAMES with a byte counter, so the count must
     * stay at most 127 or that loop wraps around.
     */
    int COUNT = NAMES.length;

    /**
     * Gets the version of this compilation
     *
     * @return The version number of this compilation
     */
    int getVersion();

    /**
     * Gets an id identifying this compilation. This is an
     * index to the values in {@link #NAMES}.
     */
    byte getCompilationId();

    /**
     * Checks whether this compilation is properly resolved, meaning that
     * is backed by a physical compiled and ready to run
     * application, which exists indeed in the system
     *
     * @return true if the compilation is resolved
     */
    boolean isResolved();

    /**
     * Checks whether this compilation is obfuscated
     */
    boolean isObfuscated();

    /**
     * Creates the appropiate class loader for this compilation.
     *
     * @param parent the parent class loader
     * @return the new class loader created
     */
    ClassLoader createClassLoader(ClassLoader parent);

    /**
     * Appends the information needed to diagnose where this compilation
     * lives and the status
     *
     * @param out where the information should be appended
     */
    void diagnostics(StringBuilder out);
}

/*
 * Builds compilation objects from a LoaderConfiguration. Each public getter settles a compilation
 * id, a source kind and a build number, then createCompilation maps the source kind to a concrete
 * class. If the configured id is -1, the id is guessed from the application name, the operating
 * system and the VM's bitness. The updater path can return null when updating is switched off.
 * getCompilationId(String) converts a name from ICompilation.NAMES, or a numeric string, into an
 * id.
 */
package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.compilation.ICompilation;
import com.lanladex.loader3.compilation.ILocalCompilation;
import com.lanladex.loader3.compilation.IWritableCompilation;
import com.lanladex.loader3.configuration.ECompilationSource;
import com.lanladex.loader3.configuration.ILoaderConfiguration;
import com.lanladex.loader3.configuration.LoaderConfiguration;

public class CompilationFactory {
    /**
     * Option key read by getUpdaterCompilation.
     */
    protected static final String NOUPDATE = "noupdate";

    public static ILocalCompilation getUpdaterCompilation(LoaderConfiguration config) {
        String noUpdate = config.getOption(NOUPDATE);
        // Any value except exactly "false" switches updating off, so "true", "" or "FALSE" all
        // give null. Only an absent option or "false" goes on.
        if (noUpdate != null && !"false".equals(noUpdate)) {
            return null;
        }
        // The updater defaults to the JAR source and is built with updater=true.
        byte compilationId = config.getUpdaterCompilationId();
        if (compilationId == -1) {
            compilationId = guessCompilationId(config);
        }
        ECompilationSource source = config.getUpdaterCompilationSource();
        if (source == null) {
            source = ECompilationSource.JAR;
        }
        int buildNumber = config.getUpdaterBuildNumber();
        return CompilationFactory.createCompilation(compilationId, source,
                                                    buildNumber, config, true);
    }

    /**
     * The main compilation defaults to the FILE source and is built with updater=false.
     */
    public static ILocalCompilation getCompilation(LoaderConfiguration config) {
        byte compilationId = getCompilationId(config);
        ECompilationSource source = config.getCompilationSource();
        if (source == null) {
            source = ECompilationSource.FILE;
        }
        int buildNumber = config.getBuildNumber();
        return CompilationFactory.createCompilation(compilationId, source,
                                                    buildNumber, config, false);
    }

    public static IWritableCompilation getWritableCompilation(LoaderConfiguration config) {
        byte compilationId = getCompilationId(config);
        // Always uses the FILE source with build number -1. The cast succeeds only if
        // FileSystemCompilation is an IWritableCompilation.
        return (IWritableCompilation) CompilationFactory.createCompilation(
                                             compilationId, ECompilationSource.FILE, -1, config, false);
    }

    private static byte getCompilationId(LoaderConfiguration config) {
        byte compilationId = config.getCompilationId();
        // A configured id of -1 means unset.
        if (compilationId == -1) {
            compilationId = guessCompilationId(config);
        }
        return compilationId;
    }

    /**
     * Names are tried first, ignoring case, and the index in NAMES is the id: "linux64-test" gives
     * 18 (0x12). Otherwise the string is parsed as a byte, so "-2" gives -2, while "300" or "abc"
     * give -1. A byte counter works because NAMES has fewer than 128 entries.
     */
    public static byte getCompilationId(String compilationStr) {
        for (byte i = 0; i < ICompilation.COUNT; i++) {
            if (ICompilation.NAMES[i].equalsIgnoreCase(compilationStr))
                return i;
        }
        try {
            return Byte.parseByte(compilationStr);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static EmptyCompilation getEmptyCompilation(
            LoaderConfiguration config) {
        return new EmptyCompilation(getCompilationId(config),
                                    config.getBuildNumber());
    }

    /**
     * Application names must match exactly, including case, and any other name throws. The default
     * branches cover every system except OSX and LINUX. For example, the first name on a 64-bit
     * Linux VM gives LINUX64 (0x11).
     */
    public static byte guessCompilationId(LoaderConfiguration config) {
        if ("Lanladex".equals(config.getApplicationName())) {
            switch (config.getSystem()) {
            case OSX:
                return is64BitVM() ? ICompilation.MAC_OS64 : ICompilation.MAC_OS;
            case LINUX:
                return is64BitVM() ? ICompilation.LINUX64 : ICompilation.LINUX;
            default:
                return is64BitVM() ? ICompilation.WINDOWS64 : ICompilation.WINDOWS;
            }
        }
        if ("CloudboxOnlineRestore".equals(config.getApplicationName())) {
            switch (config.getSystem()) {
            case OSX:
                return is64BitVM() ? ICompilation.CLOUDBOXONLINERESTORE_MAC_OS64 : ICompilation.CLOUDBOXONLINERESTORE_MAC_OS;
            case LINUX:
                return is64BitVM() ? ICompilation.CLOUDBOXONLINERESTORE_LINUX64 : ICompilation.CLOUDBOXONLINERESTORE_LINUX;
            default:
                return is64BitVM() ? ICompilation.CLOUDBOXONLINERESTORE_WINDOWS64 : ICompilation.CLOUDBOXONLINERESTORE_WINDOWS;
            }
        }
        if ("Content".equals(config.getApplicationName())) {
            return ICompilation.CONTENT;
        }
        throw new IllegalStateException(config.getApplicationName() +
                                        " is not a valid application");
    }

    private static boolean is64BitVM() {
        // sun.arch.data.model (32 or 64) wins when present; Integer.getInteger gives the default 0
        // when it is absent or not numeric. The fallback checks java.vm.name, so "OpenJDK 64-Bit
        // Server VM" counts as 64-bit.
        int nBits = Integer.getInteger("sun.arch.data.model", 0).intValue();
        if (nBits != 0) {
            return nBits == 64;
        }
        String vmName = System.getProperty("java.vm.name");
        return vmName.toLowerCase().indexOf("64") >= 0;
    }

    private static ILocalCompilation createCompilation(byte compilationId,
            ECompilationSource source, int buildNumber,
            ILoaderConfiguration configuration,
            boolean updater) {
        // The public callers fill in a default first, because a switch on a null enum throws
        // NullPointerException. EMPTY and SELF ignore the updater flag and the configuration, and
        // any source kind not listed gives null.
        switch (source) {
        case FILE:
            return new FileSystemCompilation(compilationId, buildNumber,
                                             updater, configuration);
        case JAR:
            return new JarInternalCompilation(compilationId, buildNumber,
                                              updater, configuration);
        case ECLIPSE:
            return new EclipseCompilation(compilationId, buildNumber,
                                          updater, configuration);
        case EMPTY:
            return new EmptyCompilation(compilationId, buildNumber);
        case SELF:
            return new SelfCompilation(compilationId, buildNumber);
        case DALVIK:
            return new DalvikCompilation(compilationId, buildNumber, updater,
                                         configuration);
        case SNAPSHOT:
            return new SnapshotCompilation(compilationId, buildNumber,
                                           updater, configuration);
        default:
            return null;
        }
    }
}

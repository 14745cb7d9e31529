/*
 * Describes a started application to the loader2 service interface, using the loader
 * configuration, the updater's own compilation, the current application compilation and an
 * optional updater. The version and compilation name come from the compilation passed in, and the
 * properties, paths and instance port come from the configuration. `checkUpdate` runs the updater
 * again and swaps in the compilation it returns. After that swap, `getRemoteVersionStamp`,
 * `isInstalled` and the name reflect the new compilation, while `getVersion` keeps the version
 * seen at construction. Progress of a running or requested update is reported through
 * `LegacyUpdater` wrappers.
 */
package com.lanladex.loader2.service.impl;

import com.lanladex.loader2.service.AlreadyUptoDateException;
import com.lanladex.loader2.service.ESystem;
import com.lanladex.loader2.service.IApplication;
import com.lanladex.loader2.service.IApplicationInfo;
import com.lanladex.loader3.Loader3;
import com.lanladex.loader3.compilation.ICompilation;
import com.lanladex.loader3.compilation.ILocalCompilation;
import com.lanladex.loader3.compilation.IUpdatableCompilation;
import com.lanladex.loader3.compilation.IWritableCompilation;
import com.lanladex.loader3.compilation.impl.CompilationFactory;
import com.lanladex.loader3.configuration.LoaderConfiguration;
import com.lanladex.updater.IUpdater;
import com.lanladex.updater.UpdaterTooOldException;

import java.io.File;
import java.io.IOException;

public class LegacyApplicationInfo implements IApplicationInfo {
    private final LoaderConfiguration config;
    private final ICompilation updaterCompilation;
    private ICompilation updatedCompilation;
    private final IUpdater updater;
    private final int startedVersion;
    private LegacyUpdater initialUpdater;

    public LegacyApplicationInfo(LoaderConfiguration config, ILocalCompilation updaterCompilation, ICompilation updated, IUpdater updater) {
        this.config = config;
        this.updaterCompilation = updaterCompilation;
        this.updatedCompilation = updated;
        this.updater = updater;
        // Captured once, so `getVersion` keeps reporting the starting version even after
        // `checkUpdate` replaces `updatedCompilation`.
        startedVersion = updated.getVersion();
    }

    // ==== static data ====

    public boolean isBeta() {
        // Reports beta for every compilation, without consulting the configuration.
        return true;
    }

    public String getCompilationName() {
        // Negative ids and ids at or above COUNT have no entry in NAMES, so the numeric id is
        // returned as text.
        if (updatedCompilation.getCompilationId() >= 0 && updatedCompilation.getCompilationId() < ICompilation.COUNT) {
            return ICompilation.NAMES[updatedCompilation.getCompilationId()];
        }
        return Byte.toString(updatedCompilation.getCompilationId());
    }

    public int getVersion() {
        return startedVersion;
    }

    public boolean isDevelopment() {
        // Derived from a fresh `ESystem.guess()` on every call, not from the configuration.
        return getSystem().isDev();
    }

    // ==== online sync ====

    public boolean isOnline() {
        // Without an updater there is nothing to report offline, so the absence of an updater
        // counts as online.
        return updater == null || !updater.isOffline();
    }

    public int getRemoteVersionStamp() {
        // Reads the live compilation; after a successful `checkUpdate` this differs from
        // `getVersion`, for example 12 versus a started version of 10.
        return updatedCompilation.getVersion();
    }

    public com.lanladex.loader2.service.IUpdater getInitialUpdater() {
        // The startup update is exposed only while it is still running, and it is marked adhoc.
        // One wrapper serves every call, so it registers one listener on the updater.
        if (updater == null || updater.isFinished()) {
            return null;
        }
        if (initialUpdater == null) {
            initialUpdater = new LegacyUpdater(updater, updatedCompilation.getVersion(), true);
        }
        return initialUpdater;
    }

    public com.lanladex.loader2.service.IUpdater checkUpdate() throws IOException, InterruptedException, AlreadyUptoDateException {
        if (updater == null) {
            return null;
        }
        IWritableCompilation patch = CompilationFactory.getWritableCompilation(config);
        try {
            // Requires the current compilation to be an `IUpdatableCompilation`, otherwise the
            // cast throws `ClassCastException`. The returned compilation becomes the state read by
            // the other getters. `AlreadyUptoDateException` from the update propagates to the
            // caller.
            updatedCompilation = updater.update(updaterCompilation, (IUpdatableCompilation) updatedCompilation, patch, config);
            // Each call builds a new wrapper, and each wrapper registers one more listener on the
            // shared updater.
            return new LegacyUpdater(updater, updatedCompilation.getVersion(), false);
        } catch (UpdaterTooOldException e) {
            // An updater that is too old is reported as no update available, not as an error.
            return null;
        }
    }

    // ==== runtime data ====

    @Override
    public String toString() {
        return getCompilationName() + " " + getVersion();
    }

    // ==== persistent data ====

    public String getProperty(String key) {
        // This key is answered from the loader constant and never from the configuration, so
        // saving it has no effect on what is read back.
        if ("loaderVersion".equals(key)) {
            return Loader3.LOADER_VERSION;
        }
        return config.getOption(key);
    }

    public void saveProperty(String key, String val) throws IOException {
        // Writes straight through to the configuration, which also serves later `getProperty`
        // reads.
        config.setOption(key, val);
    }


    // ==== instance sockets ====

    public int getInstancePort() {
        return config.getInstancePort();
    }

    public void notifyInstalled() {
    }

    public void startInstanceSocket(final IApplication cb) {
    }

    public void stopInstanceSocket() {
    }

    // ==== platform info ====

    public ESystem getSystem() {
        return ESystem.guess();
    }

    public File getBasePath() {
        return config.getBasePath();
    }

    public File getRoamingPath() {
        return config.getRoamPath();
    }

    public boolean isInstalled() {
        // Follows the current compilation, so the result can change after `checkUpdate`.
        return updatedCompilation.isResolved();
    }
}

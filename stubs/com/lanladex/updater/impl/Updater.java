/*
 * Stand-in for the updater compilation (lanladex/autoupdate-obf.jar, built separately) and for the
 * update server that it downloads from. The folder named by the updateserver option plays the
 * server: its newest "<application name>.<build>" jar is the build on offer. Packaged as
 * target/stubs/lanladex/autoupdate-obf.jar, so that target/stubs on the class path holds it where
 * the loader looks for it.
 */
package com.lanladex.updater.impl;

import com.lanladex.loader2.service.AlreadyUptoDateException;
import com.lanladex.loader3.Loader3;
import com.lanladex.loader3.classloader.IResourceItem;
import com.lanladex.loader3.classloader.ResourceItem;
import com.lanladex.loader3.compilation.ICompilation;
import com.lanladex.loader3.compilation.ICompilationResources;
import com.lanladex.loader3.compilation.IUpdatableCompilation;
import com.lanladex.loader3.compilation.IWritableCompilation;
import com.lanladex.loader3.compilation.impl.ZipUtil;
import com.lanladex.loader3.configuration.ILoaderConfiguration;
import com.lanladex.updater.IUpdater;
import com.lanladex.updater.IUpdaterListener;
import com.lanladex.updater.UpdaterTooOldException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class Updater implements IUpdater {

    private final List<IUpdaterListener> listeners = new ArrayList<IUpdaterListener>();
    private boolean offline;
    private boolean finished;
    private Throwable problem;

    public IUpdatableCompilation update(ICompilation updaterCompilation, IUpdatableCompilation localCompilation,
            IWritableCompilation patchCompilation, ILoaderConfiguration config)
            throws IOException, InterruptedException, AlreadyUptoDateException, UpdaterTooOldException {
        synchronized (listeners) {
            finished = false;
            problem = null;
        }
        String server = config.getOption("updateserver");
        String prefix = config.getApplicationName() + ".";
        try {
            File[] offered = server == null ? null : new File(server).listFiles();
            offline = offered == null;
            if (offline)
                throw new IOException("Update server " + server + " can not be reached");
            int build = -1;
            for (File file : offered) {
                if (file.getName().startsWith(prefix)) {
                    try {
                        build = Math.max(build, Integer.parseInt(file.getName().substring(prefix.length())));
                    } catch (NumberFormatException e) {
                        // not a build
                    }
                }
            }
            if (build <= localCompilation.getVersion())
                throw new AlreadyUptoDateException("Build " + localCompilation.getVersion() + " is up to date");
            JarFile jar = new JarFile(new File(server, prefix + build));
            try {
                Manifest manifest = jar.getManifest();
                String loaderVersion = manifest == null ? null : manifest.getMainAttributes().getValue("Loader-Version");
                if (loaderVersion != null && loaderVersion.compareTo(Loader3.LOADER_VERSION) > 0)
                    throw new UpdaterTooOldException("Build " + build + " needs loader " + loaderVersion);
                ICompilationResources local = localCompilation.getCompilationResources();
                List<JarEntry> entries = Collections.list(jar.entries());
                HashSet<String> names = new HashSet<String>();
                List<IResourceItem> items = new ArrayList<IResourceItem>();
                for (int i = 0; i < entries.size(); i++) {
                    JarEntry entry = entries.get(i);
                    if (!entry.isDirectory()) {
                        byte[] bytes = ZipUtil.readEntry(jar, entry);
                        IResourceItem old = local == null ? null : local.getResource(entry.getName());
                        if (old == null || !Arrays.equals(old.getBytes(), bytes)) {
                            names.add(entry.getName());
                            items.add(new ResourceItem(entry.getName(), (short) build, bytes));
                        }
                    }
                    fireProgress(i + 1, entries.size());
                }
                patchCompilation.writeCompilation(local, local == null ? null : names, items, build);
                return patchCompilation;
            } finally {
                jar.close();
            }
        } catch (IOException e) {
            problem = e;
            throw e;
        } catch (UpdaterTooOldException e) {
            problem = e;
            throw e;
        } finally {
            fireFinished();
        }
    }

    public void addUpdateListener(IUpdaterListener listener) {
        synchronized (listeners) {
            if (!finished) {
                listeners.add(listener);
                return;
            }
        }
        listener.updateFinished(problem);
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean isFinished() {
        return finished;
    }

    public Throwable getProblem() {
        return problem;
    }

    private void fireProgress(int received, int total) {
        for (IUpdaterListener listener : copyListeners())
            listener.progress(received, total);
    }

    private void fireFinished() {
        synchronized (listeners) {
            finished = true;
        }
        for (IUpdaterListener listener : copyListeners())
            listener.updateFinished(problem);
    }

    private List<IUpdaterListener> copyListeners() {
        synchronized (listeners) {
            return new ArrayList<IUpdaterListener>(listeners);
        }
    }
}

package com.lanladex.loader3;

import com.lanladex.api.ApiMessage;
import com.lanladex.api.CommandExecutionException;
import com.lanladex.api.ICommandHandler;
import com.lanladex.api.InstanceConnection2;
import com.lanladex.api.InstanceSocket2;
import com.lanladex.loader2.service.AlreadyUptoDateException;
import com.lanladex.loader2.service.IApplication;
import com.lanladex.loader2.service.IApplicationInfo;
import com.lanladex.loader2.service.impl.LegacyApplicationInfo;
import com.lanladex.loader3.compilation.ICompilation;
import com.lanladex.loader3.compilation.ILocalCompilation;
import com.lanladex.loader3.compilation.IUpdatableCompilation;
import com.lanladex.loader3.compilation.IWritableCompilation;
import com.lanladex.loader3.compilation.impl.CompilationFactory;
import com.lanladex.loader3.configuration.CommandLineParameters;
import com.lanladex.loader3.configuration.ESystem;
import com.lanladex.loader3.configuration.LoaderConfiguration;
import com.lanladex.loader3.starter.api.InstanceConnection;
import com.lanladex.loader3.starter.api.InstanceSocket;
import com.lanladex.updater.IUpdater;
import com.lanladex.updater.IUpdaterListener;
import com.lanladex.updater.UpdaterTooOldException;

import java.io.IOException;

/**
 * Entry point. It either forwards the command line to a running instance, or resolves, updates and
 * launches the configured compilation.
 */
public class Loader3 {

    /**
     * This is the version of the loader.
     */
    public static final String LOADER_VERSION = "2013-01-11";
    protected LoaderConfiguration config;
    /**
     * The selected updater.
     */
    protected ILocalCompilation updaterCompilation;
    /**
     * The updatable instance compilation.
     */
    protected ILocalCompilation updatableCompilation;
    /**
     * The final instance compilation (after successful update).
     */
    protected ICompilation updatedCompilation;
    /**
     * The updater, if one was loaded.
     */
    private IUpdater updater;
    /**
     * The exception caught while calling update. May be null.
     */
    protected Throwable updaterError;
    /**
     * The socket if the compilation uses the new API.
     */
    private InstanceSocket2 socket;
    /**
     * The socket if the compilation uses the old API.
     */
    private InstanceSocket oldSocket;
    /**
     * An object to report errors.
     */
    Reporter reporter;
    private final String[] args;

    public Loader3(final String[] args) throws IOException {
        this.args = args;
        this.reporter = new Reporter(this);
        try {
            // configurate
            final ESystem system = ESystem.guess();
            final CommandLineParameters parameters = new CommandLineParameters();
            parameters.parseArguments(args);
            this.config = new LoaderConfiguration(system);
            this.config.loadConfiguration(parameters);
            // The delay is in milliseconds. An interrupt cuts the wait short, restores the
            // interrupt flag and carries on with startup.
            if (this.config.getDelay() > 0) {
                try {
                    reporter.info("sleeping for " + this.config.getDelay() + "mili seconds");
                    Thread.sleep(this.config.getDelay());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        } catch (IOException e) {
            // Reported before rethrowing, so the user still gets the error file and window even
            // though main only propagates the exception.
            reportError(e);
            throw e;
        }
    }

    public void start() throws Exception {
        // Admin tools always start a fresh instance. connectToRunningInstance asserts it is never
        // used for them.
        if (isAdminTool(this.config)) {
            startInstance();
        } else {
            openRunningInstanceOrStartNew();
        }
    }

    /**
     * Check if a specific instance is an "admin tool". This is safe to
     * call without loading compilations since it simply maps the ID to
     * a static boolean.
     */
    private static final boolean isAdminTool(final LoaderConfiguration configuration) {
        byte compilationId = configuration.getCompilationId();
        // Decided from the configured id alone, so no compilation has to be loaded.
        return (compilationId == ICompilation.ADMIN_TOOL_LINUX64
                || compilationId == ICompilation.ADMIN_TOOL_LINUX64_NRO
                || compilationId == ICompilation.ADMIN_TOOL_MAC
                || compilationId == ICompilation.ADMIN_TOOL_MAC_NRO
                || compilationId == ICompilation.ADMIN_TOOL_WIN
                || compilationId == ICompilation.ADMIN_TOOL_WIN_NRO);
    }

    // ***** Open running instance vs. start new instance
    /**
     * If no instance is detected to run, start a new instance, otherwise open the instance.
     * @throws InterruptedException
     */
    private final void openRunningInstanceOrStartNew() throws InterruptedException {
        try {
            // Any IOException while connecting is taken to mean that no instance is running.
            connectToRunningInstance();
            return; // connection successful (as it seems)
        } catch (IOException e) {
            // connection failed, just start
            startInstance();
        }
    }

    /**
     * This starts a new instance of an application or server. If the local compilation is updatable,
     * this tries to update it first.
     */
    public void startInstance() {
        // The socket is shut down in the finally block, so it lives only until startInstance
        // returns, including after app.launch returns.
        startInstanceSocket();
        try {
            ICompilation targetCompilation; // will be used eventually
            IOException resolveException = null;
            // check for local compilation
            updatableCompilation = CompilationFactory.getCompilation(config);
            try {
                // try to resolve in offline mode
                updatableCompilation.resolve();
            } catch (IOException e) {
                // The resolve failure is kept as the cause for the error below. The empty
                // compilation may still be updatable, letting the update fetch everything.
                resolveException = e;
                updatableCompilation = CompilationFactory.getEmptyCompilation(config);
            }
            if (updatableCompilation instanceof IUpdatableCompilation) {
                targetCompilation = tryUpdate((IUpdatableCompilation) updatableCompilation);
            } else {
                targetCompilation = updatableCompilation;
            }
            updatedCompilation = targetCompilation;
            // When the result is unresolved, it depends on updaterError. Without an update error
            // this is a plain failure that carries resolveException. With one, the user gets a
            // download hint instead.
            if (updatedCompilation.isResolved()) {
                ClassLoader cl = updatedCompilation.createClassLoader(getClass().getClassLoader());
                // The start class must implement IApplication. The socket handler is set before
                // launch so that commands reach the application.
                IApplication app = (IApplication) cl.loadClass(config.getStartClassName()).newInstance();
                setApplication(app);
                // updater and updaterCompilation stay null when no updater compilation resolved.
                final IApplicationInfo applicationInfo = new LegacyApplicationInfo(config, updaterCompilation, updatedCompilation, updater);
                app.launch(applicationInfo, args);
            } else if (updaterError == null) {
                throw new Exception("Compilation is neither updatable nor available",
                        resolveException);
            } else if (config != null && "CloudboxOnlineRestore".equals(config.getApplicationName())) {
                reporter.error("Could not connect to the update server.\n"
                                 + "Try to download and install Cloudbox Online Restore from http://restore-downloads.example/download \n\n\n\n");
            } else {
                reporter.error("Could not connect to the update server.\n"
                                 + "Try to download and install Lanladex from http://app-downloads.example/download \n\n\n\n");
            }
        } catch (UpdaterTooOldException e) {
            // Caught ahead of the general handler so a too-old launcher gets its own message.
            if (config != null && "CloudboxOnlineRestore".equals(config.getApplicationName())) {
                reporter.error("Cloudbox Online Restore launcher is too old.\n"
                                 + "Download and reinstall Cloudbox Online Restore from http://restore-downloads.example/download \n\n\n\n");
            } else {
                reporter.error("Lanladex launcher is too old.\nDownload and reinstall Lanladex from http://app-downloads.example/download \n\n\n\n");
            }
        } catch (Exception e) {
            String name = "Lanladex";
            if (config != null) {
                name = config.getApplicationName();
            }
            reporter.error("Failed to start " + name, e);
        } finally {
            stopInstanceSocket();
        }
    }

    /**
     * Tries the configured updater and returns a resolved compilation if successful.
     * @param localInstanceCompilation what will be updated
     * @return an updated instance compilation or the localInstance if no update was done
     * @throws InterruptedException
     */
    private ICompilation tryUpdate(IUpdatableCompilation localInstanceCompilation)
            throws InterruptedException, UpdaterTooOldException {
        // Returns the local compilation unchanged when no updater resolves, when it is already up
        // to date, or when the update fails. A failure is recorded in updaterError. A too-old
        // updater and interrupts propagate.
        try {
            updaterCompilation = CompilationFactory.getUpdaterCompilation(config);
            if (updaterCompilation != null && updaterCompilation.resolve()) {
                ClassLoader cl = updaterCompilation.createClassLoader(getClass().getClassLoader());
                this.updater = (IUpdater) cl.loadClass(this.config.getUpdaterClassName()).newInstance();
                // update and resolve compilation
                IWritableCompilation patchCompilation = CompilationFactory.getWritableCompilation(config);
                // Registered before update is called, so progress and finish of this update are
                // reported.
                updater.addUpdateListener(new LoaderUpdaterListener());
                return updater.update(updaterCompilation, localInstanceCompilation, patchCompilation, config);
            }
        } catch (UpdaterTooOldException e) {
            throw e;
        } catch (AlreadyUptoDateException e) {
            // already up to date: keep the local compilation
        } catch (InterruptedException e) {
            throw e;
        } catch (Throwable e) {
            reporter.warn("Update failed", e);
            this.updaterError = e;
        }
        return localInstanceCompilation;
    }

    /**
     * Starts the right instance API, based on the config.
     */
    protected void startInstanceSocket() {
        // Must agree with connectToRunningInstance, which uses the same test to pick the protocol.
        if (useNewLanladexApi(config.getCompilationId())) {
            reporter.info("Starting new/NAS API socket");
            this.socket = new InstanceSocket2(config.getOption("apiaddress"));
        } else {
            reporter.info("Starting old/PC API socket");
            this.oldSocket = new InstanceSocket(config);
        }
    }

    private void setApplication(IApplication app) {
        if (socket != null) {
            // With the new API the application must also implement ICommandHandler. Otherwise the
            // cast fails, and startInstance reports it as a start failure.
            socket.setHandler((ICommandHandler) app);
        }
        if (oldSocket != null) {
            this.oldSocket.setHandler(app);
        }
    }

    private void stopInstanceSocket() {
        if (socket != null) {
            socket.shutdown();
        }
        if (this.oldSocket != null) {
            this.oldSocket.shutdown();
        }
    }

    /**
     * Attach to a running instance if possible.
     * @throws InterruptedException
     */
    public void connectToRunningInstance()
            throws InterruptedException, IOException {
        // Only checked when assertions are enabled.
        assert(!isAdminTool(config)) : "Can not connect to a running instance of an admin tool";
        if (useNewLanladexApi(config.getCompilationId())) {
            InstanceConnection2 connection = new InstanceConnection2(config);
            try {
                ApiMessage response = connection.sendCommand(new ApiMessage(this.args));
                // The response is printed on stdout so the calling process receives it.
                System.out.println(response); // write the response to std out
            } catch (CommandExecutionException e) {
                System.out.println(e); // write the response to std out
            } finally {
                connection.close();
            }
        } else {
            InstanceConnection connection = new InstanceConnection(config);
            try {
                String response = connection.sendCommand(this.args);
                System.out.println(response); // write the response to std out
            } finally {
                connection.close();
            }
        }
    }

    /**
     * Returns true if this compilation uses the new commands and responses format.
     * Be careful to adapt when new compilations get updated to the new format.
     */
    protected boolean useNewLanladexApi(byte localCompilationId) {
        // The same id set decides both the socket started and the connection used, so both sides
        // agree on the format.
        return localCompilationId == ICompilation.NAS
                 || localCompilationId == ICompilation.NAS_TEST
                 || localCompilationId == ICompilation.NAS_PLAIN
                 || localCompilationId == ICompilation.NAS_DALVIK;
    }

    public LoaderConfiguration getConfig() {
        return this.config;
    }

    public void reportError(Exception e) {
        if (reporter != null) {
            String name = "Lanladex";
            if (config != null) {
                name = config.getApplicationName();
            }
            reporter.error("Failed to start " + name, e);
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Loader 3 version " + LOADER_VERSION);
        Loader3 loader = new Loader3(args);
        loader.start();
    }

    /**
     * Handles progress and update finished by writing a line to the System.out.
     */
    private final class LoaderUpdaterListener implements IUpdaterListener {

        // ==== reporting ====
        private int lastReported = -1;

        public void updateFinished(Throwable problem) {
            if (problem == null) {
                Loader3.this.reporter.info("Update finished, all ok");
            } else {
                Loader3.this.reporter.info("Update finished, errors: " + problem);
            }
        }

        public void progress(int receivedItems, int totalItems) {
            // Integer percentage, logged only when it grows. For example, 3 of 40 items gives 7%,
            // and a second 7% is not printed again.
            int percent = receivedItems * 100 / totalItems;
            if (percent > lastReported) {
                lastReported = percent;
                Loader3.this.reporter.info("" + percent + "%");
            }
        }
    }
}

/*
 * Reads two property sets when constructed: an administrator file at a fixed system-wide location
 * and a per-user file whose location depends on a system property, the development flag in Paths
 * and the operating system. Both are queried by option name, but only the user file can be
 * changed, and each change rewrites that whole file. A missing or unreadable file simply yields an
 * empty set, so lookups then return null instead of failing.
 */
package com.lanladex.loader3.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

public class ConfigurationFiles {
    private final ESystem system;
    private final Paths paths;

    /**
     * Loaded once in the constructor and never written back.
     */
    private Properties adminConfig;
    private Properties config;

    private final String configFileName;
    private final String applicationName;

    public ConfigurationFiles(ESystem system, Paths paths, String applicationName) throws IOException {
        this.system = system;
        this.paths = paths;
        this.applicationName = applicationName;
        // For application "Lanladex" this is "Lanladex.cfg".
        configFileName = applicationName + ".cfg";

        loadAdminConfigFile();
        loadConfigFile();
    }

    public String getAdminConfigOption(String name) {
        return adminConfig.getProperty(name);
    }

    public String getConfigOption(String name) {
        return config.getProperty(name);
    }

    /**
     * A null value deletes the option; the file location is recomputed on every save, so a changed
     * lanladex.configFile property redirects later writes.
     */
    public void setConfigOption(String name, String value) throws IOException {
        if (value == null) {
            config.remove(name);
        } else {
            config.setProperty(name, value);
        }
        save(getConfigFile(), config);
    }

    private void loadAdminConfigFile() throws IOException {
        adminConfig = load(getAdminConfigFile());
    }

    private void loadConfigFile() throws IOException {
        config = load(getConfigFile());
    }

    protected File getConfigFile() {
        // -Dlanladex.configFile overrides every other location.
        String configFileString = System.getProperty("lanladex.configFile");
        if (configFileString != null)
            return new File(configFileString);

        // In development mode the file sits directly in the base path, whatever the operating
        // system.
        if (paths.isDev()) {
            return new File(paths.getBasePathName(), configFileName);
        }
        File baseFile = paths.findBase();
        // on Linux the config file lives in .config next to the base folder
        switch (system) {
            case LINUX:
                // On Linux the file is <parent of base>/.config/Lanladex.cfg.
                return new File(baseFile.getParentFile(), ".config" + File.separator + configFileName);
            default:
                // Windows variants keep the file inside the base folder itself.
                return new File(baseFile, configFileName);
        }
    }

    protected File getAdminConfigFile() {
        switch (system) {
            case OSX:
            case LINUX:
                // Locale.ENGLISH keeps lower-casing the same under any default locale, e.g.
                // "/etc/lanladex.conf".
                return new File("/etc/" + applicationName.toLowerCase(Locale.ENGLISH) + ".conf");
            default:
                // On Windows the file is <PROGRAMFILES>/Lanladex/lanladex.conf.
                return new File(System.getenv("PROGRAMFILES"), applicationName + "/"
                        + applicationName.toLowerCase(Locale.ENGLISH) + ".conf");
        }
    }

    protected Properties load(File file) throws IOException {
        Properties configuration = new Properties();
        // Missing or unreadable files give an empty Properties rather than an error; a file that
        // exists but fails to parse still throws.
        if (file != null && file.canRead()) {
            FileInputStream config = new FileInputStream(file);
            try {
                configuration.load(config);
            } finally {
                config.close();
            }
        }
        return configuration;
    }

    protected void save(File configFile, Properties configuration) throws FileNotFoundException, IOException {

        // ensure that the parent folder for the config file is there
        configFile.getAbsoluteFile().getParentFile().mkdirs();

        // Overwrites the file completely with all current options; the stream is closed even if
        // writing fails.
        FileOutputStream out = new FileOutputStream(configFile);
        try {
            configuration.store(out, applicationName + " Startup Configuration");
        } finally {
            out.close();
        }
    }

    public void diagnostics(StringBuilder diag) {
        // Admin options are listed only if the admin file is readable at this moment, and each
        // section ends with a newline even when it holds no options.
        if (adminConfig != null && getAdminConfigFile().canRead()) {
            diag.append("Admin configuration options:");
            for (Object key : adminConfig.keySet()) {
                diag.append(" ");
                diag.append(key);
                diag.append("=");
                diag.append(adminConfig.get(key));
            }
            diag.append("\n");
        }

        if (config != null) {
            diag.append("Configuration options (");
            diag.append(getConfigFile().getAbsolutePath());
            diag.append("):");
            for (Object key : config.keySet()) {
                diag.append(" ");
                diag.append(key);
                diag.append("=");
                diag.append(config.get(key));
            }
            diag.append("\n");
        }
    }

}

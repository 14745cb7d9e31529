/*
 * Works out the loader's settings once loadConfiguration has been called with the command-line
 * parameters. It names the application (default "Lanladex"), builds the path helper and
 * configuration files for it, then reads every loader option through getOption, which merges the
 * admin file, command line, lanladex.* system properties and the user file. Results are held in
 * fields and returned by plain getters, while the instance port and code are read fresh on each
 * call and written to the user file. Unknown compilation names or sources, non-numeric build
 * numbers, or an application without a start class stop loading with IllegalArgumentException.
 */
package com.lanladex.loader3.configuration;

import com.lanladex.loader3.classloader.LanladexClassLoader;
import com.lanladex.loader3.compilation.ICompilation;
import com.lanladex.loader3.compilation.impl.CompilationFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LoaderConfiguration implements ILoaderConfiguration {

	public static final String PROPERTY_PREFIX = "lanladex.";
    public static final String DEFAULT_UPDATER_CLASS_NAME = "com.lanladex.updater.impl.Updater";
    /**
     * Keyed by the application name from getApplicationName and consulted only when no "class"
     * option is given.
     */
    public static Map<String,String> DEFAULT_START_CLASS_NAMES = new HashMap<String, String>();
    static {
        DEFAULT_START_CLASS_NAMES.put("Lanladex", "com.lanladex.platform.Lanladex");
        DEFAULT_START_CLASS_NAMES.put("Content", "com.lanladex.content.ContentApp");
        DEFAULT_START_CLASS_NAMES.put("CloudboxOnlineRestore", "com.lanladex.platform.RestoreApp");
    }

	/**
	 * Option names passed to getOption; each can also be given as a lanladex.-prefixed system
	 * property, e.g. -Dlanladex.basepath.
	 */
	protected static final String DELAY = "delay";
	protected static final String COMPILATION = "compilation";
	protected static final String COMPILATION_SOURCE = "source";
	protected static final String BUILD_NUMBER = "build";
	protected static final String UPDATER_COMPILATION = "updatercompilation";
	protected static final String UPDATER_COMPILATION_SOURCE = "updatersource";
	protected static final String UPDATER_BUILD_NUMBER = "updaterbuild";
	protected static final String BASE_PATH = "basepath";
	protected static final String ROAM_PATH = "roampath";
	protected static final String UPDATER_CLASS = "updaterclass";
	protected static final String START_CLASS = "class";
    protected static final String USE_EXISTING_NATIVE_LIBS = "useexistingnativelibs";
    protected static final String INSTANCE_PORT = "instanceport";
    protected static final String INSTANCE_CODE = "instancecode";

	protected IConfigurationParameters commandLineParameters;
	
	private final ESystem system;
	
	/**
	 * -1 marks an unset compilation or build number; the compilation sources stay null until an
	 * option sets them.
	 */
	private byte compilationId = -1;

	private ECompilationSource compilationSource;

	private int buildNumber = -1;

	private byte updaterCompilationId	= -1;

	private ECompilationSource updaterCompilationSource;

	private int updaterBuildNumber = -1;

	private File basePath;

	private File roamPath;

	private String updaterClassName;

	private String startClassName;

	private long delay;
	
	private Paths paths;

	private ConfigurationFiles configurationFiles;


	public LoaderConfiguration(ESystem system) {
        this.system = system;
	}

	/**
	 * Must run before getOption, setOption or the instance port and code accessors, since they use
	 * the configurationFiles created here.
	 */
	public void loadConfiguration(IConfigurationParameters commandLineParameters) throws IOException {
		this.commandLineParameters = commandLineParameters;
		String applicationName = getApplicationName();

		paths = new Paths(system, applicationName);
		configurationFiles = new ConfigurationFiles(system, paths, applicationName);

		readLoaderOptions();
	}

	public String getApplicationName() {
		String application = commandLineParameters.getOption("app");
        // This name drives the paths, the config file names and the default start class.
        if(application == null) application = "Lanladex";
		return application;
	}

	protected void readLoaderOptions() {
		// read basepath
		String basePath = getOption(BASE_PATH);
		if(basePath!=null) {
			this.basePath = paths.resolvePath(basePath);
		} else {
			// The base path is resolved first because the default roam path is derived from it.
			this.basePath = paths.findBase();
		}
		
		// read roampath
		String roamPath = getOption(ROAM_PATH);
		if(roamPath!=null) {
			this.roamPath = paths.resolvePath(roamPath);
		} else {
			this.roamPath = paths.findRoam(this.basePath);
		}
			
		// read compilation-updater
		String compilationString = getOption(UPDATER_COMPILATION);
		if(compilationString!=null) {
			// CompilationFactory returns -1 for a name it does not know, which is rejected here.
			byte compilation = CompilationFactory.getCompilationId(compilationString);
			if(compilation==-1) throw new IllegalArgumentException("Compilation "+compilationString+" is not defined");
			this.updaterCompilationId = compilation;
		}
		compilationString = getOption(UPDATER_COMPILATION_SOURCE);
		if(compilationString!=null) {
			// Source names are upper-cased with Locale.ENGLISH before valueOf, so "abc" matches a
			// constant ABC; a name with no matching constant makes valueOf throw
			// IllegalArgumentException.
			this.updaterCompilationSource = ECompilationSource.valueOf(compilationString.toUpperCase(Locale.ENGLISH));
		}
		String buildNumberString = getOption(UPDATER_BUILD_NUMBER);
		if(buildNumberString!=null) {
			try {
				// A non-numeric value such as "12a" is turned into an IllegalArgumentException
				// that names the bad value.
				this.updaterBuildNumber = Integer.parseInt(buildNumberString);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Loader build number is not a number: "+buildNumberString);
			}
		}

        // read compilation
		compilationString = getOption(COMPILATION);
		if(compilationString!=null) {
			byte compilation = CompilationFactory.getCompilationId(compilationString);
			if(compilation==-1) throw new IllegalArgumentException("Compilation "+compilationString+" is not defined");
			this.compilationId = compilation;
		}
		compilationString = getOption(COMPILATION_SOURCE);
		if(compilationString!=null) {
			this.compilationSource = ECompilationSource.valueOf(compilationString.toUpperCase(Locale.ENGLISH));
		}
		buildNumberString = getOption(BUILD_NUMBER);
		if(buildNumberString!=null) {
			try {
				this.buildNumber = Integer.parseInt(buildNumberString);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Build number is not a number: "+buildNumberString);
			}
		}

		// read updater class (admin, command line, -Dlanladex.updaterclass, config file)
		updaterClassName = getOption(UPDATER_CLASS);
        if (updaterClassName == null) updaterClassName = DEFAULT_UPDATER_CLASS_NAME;
		// read start class (admin, command line, -Dlanladex.class, config file)
		startClassName = getOption(START_CLASS);
        if (startClassName == null) {
            // Without an explicit class the application must be one of the map's keys, e.g.
            // "Content" starts com.lanladex.content.ContentApp.
            startClassName = DEFAULT_START_CLASS_NAMES.get(getApplicationName());
            if (startClassName == null) {
                throw new IllegalArgumentException("Application " + getApplicationName() + " is not valid");
            }
        }
		String delayString = getOption(DELAY);
		if(delayString!=null) {
			// A non-numeric delay is not caught here, so Long.parseLong's NumberFormatException
			// propagates; without the option delay stays 0.
			delay = Long.parseLong(delayString);
		}
        String useExistingNativeLibs = getOption(USE_EXISTING_NATIVE_LIBS);
        // Only the presence of the option counts: any value, even "false", turns it on, and its
        // absence leaves the class loader setting unchanged.
        if (useExistingNativeLibs != null) {
            LanladexClassLoader.setUseExistingNativeLibs(true);
        }
	}

    /**
     * Precedence: admin file, command line, -Dlanladex.<name>, then the user config file. Admin
     * options therefore cannot be overridden. For example, "delay" is also read from
     * -Dlanladex.delay.
     */
    public String getOption(String name) {
        String value = configurationFiles.getAdminConfigOption(name);
        if(value!=null) return value;

        value = commandLineParameters.getOption(name);
        if(value!=null) return value;

        value = System.getProperty(PROPERTY_PREFIX+name);
        if(value!=null) return value;

        value = configurationFiles.getConfigOption(name);
        if(value!=null) return value;

        return null;
    }

    /**
     * Writes only the user config file, so a value set here is hidden from getOption whenever the
     * admin file, command line or a system property also sets that name.
     */
    public void setOption(String name, String value) throws IOException {
        configurationFiles.setConfigOption(name, value);
    }

	public File getBasePath() {
		return basePath;
	}

	public File getRoamPath() {
		return roamPath;
	}

	public ESystem getSystem() {
		return system;
	}

	public byte getCompilationId() {
		return compilationId;
	}

	public ECompilationSource getCompilationSource() {
		return compilationSource;
	}

	public int getBuildNumber() {
		return buildNumber;
	}

	/**
	 * @return true for compilations SERVER through SERVER_MANUEL
	 */
	public boolean isServerCompilation() {
		byte compilationId = getCompilationId();
		// Compilation ids SERVER, SERVER_TEST and SERVER_MANUEL.
		if(compilationId>=ICompilation.SERVER && compilationId<=ICompilation.SERVER_MANUEL)
			return true;
		else
			return false;
	}

	public byte getUpdaterCompilationId() {
		return updaterCompilationId;
	}

	public ECompilationSource getUpdaterCompilationSource() {
		return updaterCompilationSource;
	}

	public int getUpdaterBuildNumber() {
		return updaterBuildNumber;
	}

	public String getUpdaterClassName() {
		return updaterClassName;
	}

	public String getStartClassName() {
		return startClassName;
	}

	public int getInstancePort() {
		String port = getOption(INSTANCE_PORT);
		// Unset gives 0; a non-numeric value throws NumberFormatException.
		if(port!=null)
			return Integer.parseInt(port);
		else
			return 0;
	}

	public void setInstancePort(int instancePort) throws IOException {
		// Saved as decimal text, e.g. 8123 becomes "8123", which getInstancePort parses back.
		setOption(INSTANCE_PORT, String.valueOf(instancePort));
	}

	public long getInstanceCode() {
		String code = getOption(INSTANCE_CODE);
		// Same scheme as the port: unset gives 0 and a non-numeric value throws
		// NumberFormatException.
		if(code!=null)
			return Long.parseLong(code);
		else
			return 0;
	}
	
	public void setInstanceCode(long instanceCode) throws IOException {
		setOption(INSTANCE_CODE, String.valueOf(instanceCode));
	}

	public long getDelay() {
		return delay;
	}

	public void diagnostics(StringBuilder diag) {
		// Both sources are still null before loadConfiguration and are skipped then.
		if(this.commandLineParameters!=null) {
			commandLineParameters.diagnostics(diag);
		}
		if(this.configurationFiles!=null) {
			configurationFiles.diagnostics(diag);
		}
		// The resolved values follow, each on its own line with two-space indentation.
		diag.append("  Application: ");diag.append(getApplicationName());
		diag.append("\n  Basepath: ");diag.append(getBasePath());
		diag.append("\n  Roampath: ");diag.append(getRoamPath());
		diag.append("\n  System: ");diag.append(getSystem());
		diag.append("\n  Compilation: ");diag.append(getCompilationId());
		diag.append("\n  Source: ");diag.append(getCompilationSource());
		diag.append("\n  Build number: ");diag.append(getBuildNumber());
		diag.append("\n  Updater Compilation: ");diag.append(getUpdaterCompilationId());
		diag.append("\n  Updater Source: ");diag.append(getUpdaterCompilationSource());
		diag.append("\n  Build number: ");diag.append(getUpdaterBuildNumber());
		diag.append("\n  Updater class name: ");diag.append(getUpdaterClassName());
		diag.append("\n  Start class name: ");diag.append(getStartClassName());
		diag.append("\n");
	}

}

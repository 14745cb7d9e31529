package com.lanladex.loader3.configuration;

import java.io.File;
import java.io.IOException;

/**
 * Translates configuration parameters to programm parameters.
 */
public interface ILoaderConfiguration
{
    /**
     * Command line argument with the application name.
     * 
     * @see ILoaderConfiguration#LANLADEX_APPLICATION
     * @see ILoaderConfiguration#CONTENT_APPLICATION
     */
    String APPLICATION_ARGUMENT = "app";

    /**
     * Value for the APP_ARGUMENT, indicating normal lanladex application.
     * 
     * @see ILoaderConfiguration#APPLICATION_ARGUMENT
     */
    String LANLADEX_APPLICATION = "Lanladex";

    /**
     * Value for the APP_ARGUMENT, indicating the content application.
     * 
     * @see ILoaderConfiguration#APPLICATION_ARGUMENT
     */
    String CONTENT_APPLICATION = "Content";

    /**
     * Value for the APP_ARGUMENT, indicating the online restore application.
     * 
     * @see ILoaderConfiguration#APPLICATION_ARGUMENT
     */
    String CLOUDBOX_ONLINE_RESTORE_APPLICATION = "CloudboxOnlineRestore";

    /**
     * the default application started.
     */
    String DEFAULT_APPLICATION_NAME = LANLADEX_APPLICATION;

    /**
     * Generic access to the configuration data.
     * @param key option
     * @return value
     */
    public String getOption (final String key);
    /**
     * Generic setting of the configuration data.
     * @param key option
     * @param value value
     * @throws IOException
     */
    void setOption (String key, String value) throws IOException;

    /**
     * @return {@link File} to the folder containing the base files of the application.
     */
    public File getBasePath ();

    /**
     * @return {@link File} to the folder where the roaming files of the application are stored.
     */
    public File getRoamPath ();

    /**
     * @return the id of the compilation to run.
     */
    public byte getCompilationId ();

    /**
     * @return true if the configuration is for a server compilation.
     */
    boolean isServerCompilation ();
    
    /**
     * @return build number of the compilation to run.
     */
    public int getBuildNumber ();
    
    /**
     * @return name of the application to start.
     */
    public String getApplicationName ();
}

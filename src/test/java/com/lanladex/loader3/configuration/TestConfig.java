package com.lanladex.loader3.configuration;

import java.io.File;
import java.io.IOException;

/**
 * Loads a LoaderConfiguration in the test's JVM from the given command line, with the user config
 * file in the given folder.
 */
public class TestConfig {

    public static LoaderConfiguration load(ESystem system, File dir, String... args) throws IOException {
        System.setProperty("lanladex.configFile", new File(dir, "Lanladex.cfg").getPath());
        CommandLineParameters parameters = new CommandLineParameters();
        parameters.parseArguments(args);
        LoaderConfiguration config = new LoaderConfiguration(system);
        config.loadConfiguration(parameters);
        return config;
    }
}

package com.lanladex.loader3;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the loader in a child JVM, with a working folder and a home of its own, and collects what
 * it prints.
 */
public class LoaderRun {

    public static final String CLASSES = new File("target/classes").getAbsolutePath();
    public static final File STUBS = new File("target/stubs").getAbsoluteFile();
    public static final File APP_JAR = new File(STUBS, "lanladex-app.jar");

    private final Process process;
    private final StringBuffer output = new StringBuffer();
    private final Thread reader;

    /**
     * Arguments that start with -D are given to the JVM, the others to the loader.
     */
    public LoaderRun(File dir, String classPath, String... args) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath,
                "-Dlanladex.dev", "-Duser.home=" + new File(dir, "home"), "-Djava.awt.headless=true"));
        List<String> loaderArgs = new ArrayList<String>();
        for (String arg : args)
            (arg.startsWith("-D") ? command : loaderArgs).add(arg);
        command.add(Loader3.class.getName());
        command.addAll(loaderArgs);
        new File(dir, "home").mkdirs();
        process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        reader = new Thread() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    for (String line; (line = in.readLine()) != null;)
                        output.append(line).append('\n');
                } catch (IOException e) {
                    output.append(e);
                }
            }
        };
        reader.start();
    }

    /**
     * Installs a copy of the stand-in application as the given file under dir, folders included.
     */
    public static File install(File dir, String path) throws IOException {
        File target = new File(dir, path);
        target.getParentFile().mkdirs();
        Files.copy(APP_JAR.toPath(), target.toPath());
        return target;
    }

    /**
     * Waits until the output holds the text, and returns the output.
     */
    public String waitFor(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (output.indexOf(text) < 0) {
            if (System.currentTimeMillis() > end || !process.isAlive() && !reader.isAlive() && output.indexOf(text) < 0)
                fail("No \"" + text + "\" in:\n" + output);
            Thread.sleep(50);
        }
        return output.toString();
    }

    /**
     * Waits until the output holds the text, ends the loader, and returns the output.
     */
    public String launched(String text) throws InterruptedException {
        try {
            return waitFor(text);
        } finally {
            kill();
        }
    }

    /**
     * Waits until the loader ends, and returns all its output.
     */
    public String finish() throws InterruptedException {
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("The loader did not end:\n" + output);
        }
        reader.join(5000);
        return output.toString();
    }

    public void kill() {
        process.destroyForcibly();
    }
}

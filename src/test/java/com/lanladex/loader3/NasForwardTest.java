package com.lanladex.loader3;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Second starts of a NAS compilation forward their command lines over the NAS API.
 */
public class NasForwardTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void secondStartsGetTheRunningInstancesAnswers() throws Exception {
        File dir = tmp.getRoot();
        LoaderRun.install(dir, "lanladex/Program9/Lanladex.1");
        LoaderRun first = new LoaderRun(dir, LoaderRun.CLASSES, "-compilation=NAS", "a", "b");
        try {
            first.waitFor("Lanladex launched: NAS build 1");
            first.waitFor("Listening for API commands");
            String second = new LoaderRun(dir, LoaderRun.CLASSES, "-compilation=NAS", "c", "d").finish();
            assertTrue(second, second.contains("[Answer to [-compilation=NAS, c, d]]"));
            String noWords = new LoaderRun(dir, LoaderRun.CLASSES, "-Dlanladex.compilation=NAS").finish();
            assertTrue(noWords, noWords.contains("[Answer to []]"));
            String quit = new LoaderRun(dir, LoaderRun.CLASSES, "-compilation=NAS", "quit").finish();
            assertTrue(quit, quit.contains("[Answer to [-compilation=NAS, quit]]"));
            first.finish();
        } finally {
            first.kill();
        }
    }
}

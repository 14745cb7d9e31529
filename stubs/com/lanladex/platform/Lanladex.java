/*
 * Stand-in for the application that the loader starts (built separately as its own program): a
 * start class of a build, packaged as target/stubs/lanladex-app.jar to be installed as a build.
 * It prints what it was launched with, answers the command lines that second starts forward over
 * the old PC API and the NAS API, updates through the loader on "update", and ends on "quit".
 */
package com.lanladex.platform;

import com.lanladex.api.ApiMessage;
import com.lanladex.api.ICommandHandler;
import com.lanladex.loader2.service.AlreadyUptoDateException;
import com.lanladex.loader2.service.IApplication;
import com.lanladex.loader2.service.IApplicationInfo;
import com.lanladex.loader2.service.IUpdater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class Lanladex implements IApplication, ICommandHandler {

    private final CountDownLatch quit = new CountDownLatch(1);
    private IApplicationInfo info;

    public void launch(IApplicationInfo info, String[] args) {
        this.info = info;
        System.out.println(getClass().getSimpleName() + " launched: " + info.getCompilationName()
                + " build " + info.getVersion() + " in " + info.getBasePath() + " with " + Arrays.toString(args));
        try {
            quit.await();
            // lets the answer to quit reach the second start before the instance ends
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String execute(String[] args) {
        List<String> words = Arrays.asList(args);
        if (words.contains("update"))
            return update();
        if (words.contains("quit"))
            quit.countDown();
        return "Answer to " + words;
    }

    public ApiMessage execute(ApiMessage command) {
        List<String> words = new ArrayList<String>();
        for (int i = 0; command.getItem(i) != null; i++)
            words.add(String.valueOf(command.getItem(i)));
        return new ApiMessage(execute(words.toArray(new String[0])));
    }

    private String update() {
        try {
            IUpdater update = info.checkUpdate();
            return update == null ? "No updater" : "Updated to build " + update.getVersion();
        } catch (AlreadyUptoDateException e) {
            return "Already up to date";
        } catch (Exception e) {
            return "Update failed: " + e;
        }
    }
}

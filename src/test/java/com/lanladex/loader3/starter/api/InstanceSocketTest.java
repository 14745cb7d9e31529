/*
 * Checks the instance handshake between InstanceConnection and InstanceSocket. With no socket
 * running, sendCommand fails with IOException. Once a socket exists, it answers a fixed loading
 * message until a handler is set, and after that it passes the words to the handler's execute and
 * returns its answer. A connection whose configured instance code no longer matches gets no
 * answer.
 */
package com.lanladex.loader3.starter.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanladex.loader2.service.IApplication;
import com.lanladex.loader2.service.IApplicationInfo;
import com.lanladex.loader3.configuration.ESystem;
import com.lanladex.loader3.configuration.LoaderConfiguration;
import com.lanladex.loader3.configuration.TestConfig;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The old PC API between InstanceSocket and InstanceConnection.
 */
public class InstanceSocketTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clear() {
        System.clearProperty("lanladex.configFile");
    }

    /**
     * Opens a fresh connection for each command and closes it even when sending throws, so no
     * connection is left open between sends.
     */
    private static String send(LoaderConfiguration config, String... args) throws IOException {
        InstanceConnection connection = new InstanceConnection(config);
        try {
            return connection.sendCommand(args);
        } finally {
            connection.close();
        }
    }

    @Test
    public void answersTheSavedCodeOnlyAndWhileLoading() throws Exception {
        LoaderConfiguration config = TestConfig.load(ESystem.LINUX, tmp.getRoot());
        try {
            send(config, "x");
            fail("no instance port yet");
        } catch (IOException e) {
            // nothing runs
        }
        // Built from the same configuration object that send uses.
        InstanceSocket socket = new InstanceSocket(config);
        try {
            assertEquals("The instance is still loading.", send(config, "x"));
            socket.setHandler(new IApplication() {
                public void launch(IApplicationInfo info, String[] args) {
                }

                public String execute(String[] args) {
                    return "echo " + Arrays.toString(args);
                }
            });
            assertEquals("echo [x, y]", send(config, "x", "y"));
            // Raising the code after the socket exists makes the client send a code the socket
            // does not hold, which shows up as an IOException.
            config.setInstanceCode(config.getInstanceCode() + 1);
            try {
                send(config, "x");
                fail("answered a wrong code");
            } catch (IOException e) {
                // no answer
            }
        } finally {
            // Shut down in finally so a failed assertion does not leave the socket running for
            // later tests.
            socket.shutdown();
        }
    }
}

package com.lanladex.loader3.starter.api;

import com.lanladex.loader2.service.IApplication;
import com.lanladex.loader3.configuration.LoaderConfiguration;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;

/**
 * The old PC API: listens on 127.0.0.1 at the instance port for the command lines of second
 * starts. A connection sends the instance code and the arguments (see InstanceConnection) and gets
 * the application's answer; a wrong code gets no answer.
 */
public class InstanceSocket extends Thread {

    private ServerSocket serverSocket;
    private long code;
    private volatile IApplication handler;

    /**
     * Binds at once, to the configured instance port or, when that is 0, to any free port, and
     * saves the bound port and a new random code for second starts to find.
     */
    public InstanceSocket(LoaderConfiguration config) {
        super("Instance Socket");
        setDaemon(true);
        try {
            serverSocket = new ServerSocket(config.getInstancePort(), 50, InetAddress.getByName("127.0.0.1"));
            code = new SecureRandom().nextLong();
            config.setInstancePort(serverSocket.getLocalPort());
            config.setInstanceCode(code);
            System.out.println("Listening for commands on " + serverSocket.getLocalSocketAddress());
            start();
        } catch (IOException e) {
            System.out.println("Warning, could not start instance socket. Sending commands to this instance won't be possible. " + e);
        }
    }

    public void setHandler(IApplication handler) {
        this.handler = handler;
    }

    public void shutdown() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
        }
    }

    @Override
    public void run() {
        try {
            for (;;) {
                final Socket connection = serverSocket.accept();
                Thread commandThread = new Thread("Instance command") {
                    @Override
                    public void run() {
                        answer(connection);
                    }
                };
                commandThread.setDaemon(true);
                commandThread.start();
            }
        } catch (IOException e) {
            // closed by shutdown
        }
    }

    private void answer(Socket connection) {
        try {
            try {
                DataInputStream in = new DataInputStream(connection.getInputStream());
                if (in.readLong() != code)
                    return;
                String[] args = new String[in.readInt()];
                for (int i = 0; i < args.length; i++)
                    args[i] = in.readUTF();
                String answer;
                IApplication application = handler;
                if (application == null) {
                    answer = "The instance is still loading.";
                } else {
                    try {
                        answer = String.valueOf(application.execute(args));
                    } catch (RuntimeException e) {
                        answer = "Failed to execute the command: " + e;
                    }
                }
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                out.writeUTF(answer);
                out.flush();
            } finally {
                connection.close();
            }
        } catch (IOException e) {
            // the second start went away
        }
    }
}

package com.lanladex.loader3.starter.api;

import com.lanladex.loader3.configuration.LoaderConfiguration;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Connects a second start to the InstanceSocket of the running instance, at the instance port
 * that it saved.
 */
public class InstanceConnection {

    private final Socket socket;
    private final long code;

    /**
     * @throws IOException when no instance port is known or nothing listens there
     */
    public InstanceConnection(LoaderConfiguration config) throws IOException {
        int port = config.getInstancePort();
        if (port == 0)
            throw new IOException("No instance port known");
        code = config.getInstanceCode();
        socket = new Socket(InetAddress.getByName("127.0.0.1"), port);
    }

    /**
     * Sends the instance code and the arguments.
     * @return the running instance's answer
     */
    public String sendCommand(String[] args) throws IOException {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeLong(code);
        out.writeInt(args.length);
        for (String arg : args)
            out.writeUTF(arg);
        out.flush();
        return new DataInputStream(socket.getInputStream()).readUTF();
    }

    public void close() throws IOException {
        socket.close();
    }
}

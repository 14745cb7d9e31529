package com.lanladex.api;

import com.lanladex.loader3.configuration.LoaderConfiguration;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Connects a second start to the InstanceSocket2 of the running instance and sends it commands.
 */
public class InstanceConnection2 {

  /**
   * The probe that a connection starts with, and the running instance's confirmation.
   */
  public static byte[] HELLO = "Lanladex API hello".getBytes(Charset.forName("US-ASCII"));
  public static byte[] ANSWER = "Lanladex API ready".getBytes(Charset.forName("US-ASCII"));

  /**
   * How long a port may take to accept the connection and to confirm the probe.
   */
  private static final int PROBE_TIMEOUT = 2000;

  private final Socket socket;
  private final ReadableByteChannel in;
  private final WritableByteChannel out;
  private int seqNumber;

  /**
   * Connects to the apiaddress option (127.0.0.1 when unset) on the first of the ports 47291 to
   * 47295 that confirms the probe.
   * @throws IOException when no port does, so no instance runs
   */
  public InstanceConnection2(LoaderConfiguration config) throws IOException {
    String address = config.getOption("apiaddress");
    if (address == null)
      address = "127.0.0.1";
    socket = connect(address);
    in = Channels.newChannel(socket.getInputStream());
    out = Channels.newChannel(socket.getOutputStream());
  }

  private static Socket connect(String address) throws IOException {
    for (int port = 47291; port <= 47295; port++) {
      Socket s = new Socket();
      try {
        s.connect(new InetSocketAddress(address, port), PROBE_TIMEOUT);
        s.setSoTimeout(PROBE_TIMEOUT);
        s.getOutputStream().write(HELLO);
        ByteBuffer confirmation = ByteBuffer.allocate(ANSWER.length);
        readFully(Channels.newChannel(s.getInputStream()), confirmation);
        if (Arrays.equals(ANSWER, confirmation.array())) {
          s.setSoTimeout(0);
          s.setTcpNoDelay(true);
          return s;
        }
      } catch (IOException e) {
        // nothing here that confirms the probe
      }
      s.close();
    }
    throw new IOException("No running instance answers on " + address);
  }

  /**
   * Sends a command and waits for its answer; events that arrive meanwhile are passed over.
   * @throws CommandExecutionException the error that the instance replied with
   */
  public ApiMessage sendCommand(ApiMessage command) throws IOException, CommandExecutionException {
    int seq = ++seqNumber;
    ByteBuffer payload = command.serialize();
    write(new MessageHeader(MessageHeader.TYPE_COMMAND, seq, payload.remaining()).serialize());
    write(payload);
    for (;;) {
      ByteBuffer headerBuffer = ByteBuffer.allocate(MessageHeader.HEADER_SIZE);
      readFully(in, headerBuffer);
      MessageHeader header = new MessageHeader(headerBuffer);
      ByteBuffer replyBuffer = ByteBuffer.allocate(header.getMessageSize());
      readFully(in, replyBuffer);
      if (header.getSeqNumber() != seq)
        continue;
      ApiMessage reply = new ApiMessage(header.getSeqNumber(), replyBuffer);
      if (header.getType() == MessageHeader.TYPE_ANSWER)
        return reply;
      if (header.getType() == MessageHeader.TYPE_ERROR)
        throw new CommandExecutionException((Integer) reply.getItem(0), (String) reply.getItem(1));
    }
  }

  public void close() throws IOException {
    socket.close();
  }

  private void write(ByteBuffer buffer) throws IOException {
    while (buffer.hasRemaining())
      out.write(buffer);
  }

  private static void readFully(ReadableByteChannel from, ByteBuffer buffer) throws IOException {
    while (buffer.hasRemaining()) {
      if (from.read(buffer) == -1)
        throw new IOException("Connection closed by the instance");
    }
    buffer.flip();
  }
}

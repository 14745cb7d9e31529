/*
 * Runs a daemon thread, started by the constructor, that binds a blocking TCP server socket on the
 * given address (loopback by default) to the first free port from 47291 to 47295, retrying every
 * 10 seconds until a bind succeeds. It then accepts connections and gives each one its own
 * ConnectionHandler thread. A handler checks a fixed hello probe and sends a confirmation. It then
 * loops: it reads a 9-byte MessageHeader and its payload, passes the ApiMessage to the shared
 * ICommandHandler, and replies with an answer or error frame carrying the same sequence number.
 * Until setHandler supplies a handler, every command gets error code 3.
 */
package com.lanladex.api;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Listens for new instances that try to start, and puts incoming commands through.
 * 
 */
public class InstanceSocket2 extends Thread {

  /**
   * Checked at the top of each loop pass, and cleared by shutdown, which also interrupts the
   * thread so that a blocking sleep or accept stops waiting.
   */
  private boolean running;
  /**
   * Read by every connection handler for each command and again when a session closes; null means
   * the instance is still loading.
   */
  private ICommandHandler instance;
  private ServerSocketChannel socket;
  private String address;

  public InstanceSocket2() {
    this(null);
  }
  
  /**
   * The thread starts before the constructor returns, so binding happens in the background; as a
   * daemon it does not keep the JVM alive.
   */
  public InstanceSocket2(String address) {
    super("API Socket");
    if (address == null)
      address = "127.0.0.1";
    this.address = address;
    running = true;
    setDaemon(true);
    start();
  }

  public void setHandler(ICommandHandler instance) {
    this.instance = instance;
  }

  /**
   * Tries to bind to any port between 47291 and 47295, one of which should be free.
   * @throws IOException
   */
  private void initialize() throws IOException {
    // The channel is closed when binding fails, so each retry from run opens a fresh channel
    // instead of reusing a half-configured one.
    socket = ServerSocketChannel.open();
    try {
      socket.configureBlocking(true);
      tryBind(socket, address);
    } catch (IOException e) {
      socket.close();
      throw e;
    }
  }

  /**
   * Ports are tried in ascending order and the first successful bind returns; if all five fail,
   * the last bind failure is rethrown.
   */
  private void tryBind(ServerSocketChannel socket, String address) throws IOException {
    IOException e = null;
    for (int port=47291; port <= 47295; port++) {
      try {
        socket.socket().bind(new InetSocketAddress(address, port));
        System.out.println("Listening for API commands on "+ this.socket.socket().getLocalSocketAddress());
        return;
      } catch (IOException e2) {
        System.out.println("bind failed,"+e2);
        e = e2;
      }
    }
    if (e == null)
      e = new IOException();
    throw e;
  }

  public void run() {
    try {
      while (running) {
        try {
          initialize();
          break;
        } catch (IOException e) {
          System.out.println("Warning, could not start instance socket. Sending commands to this instance won't be possible. Trying again in 10s. "+e);
          // An interrupt during this wait raises InterruptedException, which ends the thread
          // quietly without binding.
          Thread.sleep(10000);
        }
      }
      try {
        while (running && socket.isOpen()) {
          SocketChannel s = socket.accept();
          // Disabling Nagle's algorithm sends each small framed reply at once rather than holding
          // it for more data.
          s.socket().setTcpNoDelay(true);
          new ConnectionHandler(s).start();
        }
      } finally {
        if (socket != null)
          socket.close();
      }
    } catch (InterruptedException e) {
    } catch (ClosedByInterruptException e) {
    } catch (IOException e) {
      // Interrupts end the thread silently, but other I/O failures escape as an unchecked
      // exception.
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Only valid on a ConnectionHandler thread; called from any other thread, the cast throws
   * ClassCastException.
   */
  static ConnectionHandler getConnectionHandler() {
    return (ConnectionHandler)Thread.currentThread();
  }

  public void shutdown() {
    running = false;
    interrupt();
  }

  /**
   * Blocks until the buffer is full, throws if the stream ends early, and flips the buffer so the
   * caller can read it from the start.
   */
  void readFully(SocketChannel from, ByteBuffer buffer) throws IOException {
    while (buffer.hasRemaining()) {
      if (from.read(buffer) == -1)
        throw new IOException();
    }
    buffer.flip();
  }

  /**
   * Starts with at most 64 KiB and doubles the buffer, capped at size, only as bytes arrive; a
   * size of 200000 grows 65536, 131072, 200000. A size of 0 returns an empty buffer without
   * reading.
   */
  private ByteBuffer readPayload(SocketChannel from, int size) throws IOException {
    if (size < 0)
      throw new IOException("Invalid message size " + size);
    ByteBuffer buffer = ByteBuffer.allocate(Math.min(size, 65536));
    while (buffer.position() < size) {
      if (!buffer.hasRemaining()) {
        // The 2L keeps the doubling in long arithmetic so a large capacity cannot overflow int
        // before the cap applies.
        ByteBuffer larger = ByteBuffer.allocate((int) Math.min(size, 2L * buffer.capacity()));
        buffer.flip();
        larger.put(buffer);
        buffer = larger;
      }
      if (from.read(buffer) == -1)
        throw new IOException();
    }
    buffer.flip();
    return buffer;
  }

  /**
   * A single write may send only part of the buffer, so it loops until nothing remains.
   */
  private void writeFully(SocketChannel to, ByteBuffer buffer) throws IOException {
    while (buffer.hasRemaining()) {
      if (to.write(buffer) == -1)
        throw new IOException();
    }
  }
  
  /**
   * The header states the payload's remaining byte count, which tells the peer exactly how many
   * bytes follow the 9-byte header.
   */
  void writeAnswer(SocketChannel s, ApiMessage msg, byte type, int seqNumber) throws IOException {
    ByteBuffer payload = msg.serialize();
    writeFully(s, new MessageHeader(type, seqNumber, payload.remaining()).serialize());
    writeFully(s, payload);
  }
  
  /**
   * Reads exactly as many bytes as HELLO has and compares them in order; any mismatch throws and
   * the connection is dropped.
   */
  void readProbe(SocketChannel s) throws IOException{
    ByteBuffer b = ByteBuffer.allocate(InstanceConnection2.HELLO.length);
    readFully(s, b);
    for(int i=0;i<InstanceConnection2.HELLO.length;++i){
      if(InstanceConnection2.HELLO[i]!=b.get())throw new IOException();
    }
  }
  
  void writeConfirmation(SocketChannel s) throws IOException{
    writeFully(s, ByteBuffer.wrap(InstanceConnection2.ANSWER));
  }

  public class ConnectionHandler extends Thread {

    private SocketChannel channel;
    /**
     * Null means events are dropped. It may also be this same command channel, or a separate
     * outgoing connection. It is guarded by this handler's monitor.
     */
    private SocketChannel eventChannel;

    public ConnectionHandler(SocketChannel channel) {
      super("Connection handler");
      this.channel = channel;
    }

    @Override
    public void run() {
      try {
        try {
          channel.configureBlocking(true);
          readProbe(channel);
          writeConfirmation(channel);
          // Only an exception leaves this loop, for example end of stream while a header or
          // payload is being read.
          for (;;) {
            ByteBuffer headerBuffer = ByteBuffer.allocate(MessageHeader.HEADER_SIZE);
            readFully(channel, headerBuffer);
            MessageHeader header = new MessageHeader(headerBuffer);
            ByteBuffer payloadBuffer = readPayload(channel, header.getMessageSize());
            ApiMessage msg = new ApiMessage(header.getSeqNumber(), payloadBuffer);
            try {
              try {
                System.out.println("Received command "+msg.getItem(0));
                // Commands received before setHandler are answered as error code 3 rather than
                // executed.
                if (instance == null)
                  throw new CommandExecutionException(3, "Loading...");
                ApiMessage answer = instance.execute(msg);
                System.out.println("Successfully processed command "+msg.getItem(0)+", returning "+answer);
                writeAnswer(channel, answer, MessageHeader.TYPE_ANSWER, header.getSeqNumber());
              } catch (CommandExecutionException e) {
                System.out.println("Processed command "+msg.getItem(0)+", returning exception "+e);
                throw e;
              } catch (AssertionError e) {
                System.out.println("Processed command "+msg.getItem(0)+", returning error "+e);
                throw new CommandExecutionException(e);
              } catch (RuntimeException e) {
                System.out.println("Processed command "+msg.getItem(0)+", returning error "+e);
                throw new CommandExecutionException(e);
              }
            } catch (CommandExecutionException e) {
              // The error payload carries code, message and stack trace text, framed with the
              // failed command's sequence number.
              ApiMessage errorMsg = new ApiMessage(
                  e.getCode(),
                  e.getMessage(),
                  e.getStackTraceString());
              writeAnswer(channel, errorMsg, MessageHeader.TYPE_ERROR, header.getSeqNumber());
            }
          }
        } finally {
          // Holding the monitor stops cleanup from interleaving with writeEvent or
          // registerEventChannel; the command handler learns of the closed session before the
          // channels close.
          synchronized(this) {
            fireSessionClose();
            channel.close();
            // When the event channel is the command channel, it is closed a second time; closing
            // an already closed channel has no effect.
            if (eventChannel != null) {
              eventChannel.close();
              eventChannel = null;
            }
            channel = null;
            
          }
        }
      } catch (ClosedByInterruptException e) {
      } catch (IOException e) {
      }
    }

    /**
     * Failures of the forceCloseSession command are swallowed so that cleanup continues and the
     * channels still get closed.
     */
    private void fireSessionClose() {
      ICommandHandler i = instance;
      // no handler yet while the instance is still loading
      if (i == null)
        return;
      try {
        i.execute(new ApiMessage("forceCloseSession"));
      } catch (CommandExecutionException e) {
      } catch (RuntimeException e) {
      } catch (AssertionError e) {
      }
    }
    
    public synchronized void writeEvent(EventApiMessage e, int seqNumber) throws IOException {
      if (eventChannel != null)
        writeAnswer(eventChannel, e, MessageHeader.TYPE_EVENT, seqNumber);
    }
    
    /**
     * A previous separate event channel is closed first, but not the shared command channel. Port
     * 0 sends events over the command channel, where TYPE_EVENT tells them apart from answers.
     */
    public synchronized void registerEventChannel(String address, int port) throws IOException {
      assert channel != null;
      if (eventChannel != null && eventChannel != channel) {
        eventChannel.close();
        eventChannel = null;
      }
      if (port == 0)
        eventChannel = channel;
      else
        eventChannel = openChannel(address, port);

    }

    /**
     * Makes up to three connection attempts, 100 ms apart. An interrupt during a wait restores the
     * interrupt flag and throws InterruptedIOException.
     */
    private SocketChannel openChannel(String address, int port) throws InterruptedIOException, IOException {
      IOException e = null;
      for (int i=0; i < 3; i++) {
        try {
          return SocketChannel.open(new InetSocketAddress(address, port));
        } catch (IOException e2) {
          e = e2;
          try {
            Thread.sleep(100);
          } catch (InterruptedException e1) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
          }
        }
      }
      if (e == null)
        e = new IOException();
      throw e;
    }

    /**
     * Synchronizing on the handler stops an answer and an event from writing interleaved bytes to
     * the same channel.
     */
    private synchronized void writeAnswer(SocketChannel channel, ApiMessage msg ,byte messageType,int seq) throws IOException {
      InstanceSocket2.this.writeAnswer(channel, msg, messageType,seq);
    }
  }

}

/*
 * Runs InstanceSocket2 against InstanceConnection2 and against raw socket channels, with a handler
 * that records each command name it receives. Each test installs the handler itself, so commands
 * sent before setHandler test the loading state. Connections are retried until the socket listens,
 * and @After stops the socket and waits for its thread. Replies are checked by type, sequence
 * number and items, for answers, errors and events, both on the command connection and on a
 * separately registered event port.
 */
package com.lanladex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanladex.loader3.configuration.ESystem;
import com.lanladex.loader3.configuration.LoaderConfiguration;
import com.lanladex.loader3.configuration.TestConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The NAS API between InstanceSocket2 and InstanceConnection2, with a handler of the test's own.
 */
public class InstanceSocket2Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final InstanceSocket2 socket = new InstanceSocket2();
    /**
     * The handler runs on the socket's threads while the test thread reads this list, hence the
     * copy-on-write list.
     */
    private final List<Object> commands = new CopyOnWriteArrayList<Object>();

    /**
     * Answers "echo" with its argument, refuses "refuse", fails on "fail" and "assert", and sends
     * two events on "events": over the connection itself, and to the port given.
     */
    private final ICommandHandler handler = new ICommandHandler() {
        public ApiMessage execute(ApiMessage command) throws CommandExecutionException {
            Object name = command.getItem(0);
            commands.add(name);
            if ("refuse".equals(name))
                throw new CommandExecutionException(7, "refused");
            if ("fail".equals(name))
                throw new IllegalStateException("failed");
            if ("assert".equals(name))
                throw new AssertionError("asserted");
            if ("events".equals(name)) {
                try {
                    InstanceSocket2.ConnectionHandler connection = InstanceSocket2.getConnectionHandler();
                    connection.registerEventChannel(null, 0);
                    connection.writeEvent(new EventApiMessage("progress", 50), 99);
                    connection.registerEventChannel("127.0.0.1", (Integer) command.getItem(1));
                    connection.writeEvent(new EventApiMessage("done"), 100);
                } catch (IOException e) {
                    throw new CommandExecutionException(e);
                }
            }
            // The answer echoes item 1, so "events" is answered with the event port number.
            return new ApiMessage("answer", command.getItem(1));
        }
    };

    @After
    public void shutdown() throws InterruptedException {
        socket.shutdown();
        // Waits at most 10 seconds for the socket thread to end.
        socket.join(10000);
    }

    private InstanceConnection2 connect() throws Exception {
        // InstanceSocket2 listens on a thread of its own, so the first attempts may find no port;
        // up to 101 tries, 100 ms apart, give it about 10 seconds.
        LoaderConfiguration config = TestConfig.load(ESystem.LINUX, tmp.getRoot());
        for (int i = 0;; i++) {
            try {
                return new InstanceConnection2(config);
            } catch (IOException e) {
                if (i == 100)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    private static CommandExecutionException refusal(InstanceConnection2 connection, String command) throws Exception {
        try {
            connection.sendCommand(new ApiMessage(command));
        } catch (CommandExecutionException e) {
            return e;
        }
        // fail throws, so the return after it only satisfies the compiler.
        fail(command + " was answered");
        return null;
    }

    @Test
    public void errorsReachTheSecondStartAndSessionsClose() throws Exception {
        InstanceConnection2 connection = connect();
        // Before setHandler the socket itself refuses with code 3 and "Loading...", and the
        // handler never sees these commands, so the list below starts with "refuse".
        assertEquals(3, refusal(connection, "echo").getCode());
        assertEquals("Loading...", refusal(connection, "echo").getMessage());

        socket.setHandler(handler);
        CommandExecutionException refused = refusal(connection, "refuse");
        assertEquals(7, refused.getCode());
        assertEquals("refused", refused.getMessage());
        // Exceptions other than CommandExecutionException come back with the cause's toString as
        // the message.
        assertEquals("java.lang.IllegalStateException: failed", refusal(connection, "fail").getMessage());
        assertEquals("java.lang.AssertionError: asserted", refusal(connection, "assert").getMessage());
        assertEquals("[answer, x]", connection.sendCommand(new ApiMessage("echo", "x")).toString());

        connection.close();
        // Closing the connection makes the socket send the handler a "forceCloseSession" command
        // on its own thread; this polls up to 100 times every 50 ms, about 5 seconds, before
        // checking the order.
        for (int i = 0; !commands.contains("forceCloseSession") && i < 100; i++)
            Thread.sleep(50);
        assertEquals(Arrays.<Object>asList("refuse", "fail", "assert", "echo", "forceCloseSession"), commands);
    }

    @Test
    public void eventsGoOverTheConnectionOrToTheRegisteredPort() throws Exception {
        socket.setHandler(handler);
        // Opening and closing a connection ensures the socket already listens before the raw probe
        // below.
        connect().close();
        ServerSocket eventServer = new ServerSocket(0);
        SocketChannel channel = null;
        // Repeats the probe of InstanceConnection2 by hand, moving to the next port whenever the
        // reply is not ANSWER.
        for (int port = 47291; channel == null; port++) {
            channel = SocketChannel.open(new InetSocketAddress("127.0.0.1", port));
            channel.write(ByteBuffer.wrap(InstanceConnection2.HELLO));
            if (!ByteBuffer.wrap(InstanceConnection2.ANSWER).equals(read(channel, InstanceConnection2.ANSWER.length))) {
                channel.close();
                channel = null;
            }
        }
        try {
            ByteBuffer payload = new ApiMessage("events", eventServer.getLocalPort()).serialize();
            // Sequence number 5 is arbitrary; the answer must carry it back.
            channel.write(new MessageHeader(MessageHeader.TYPE_COMMAND, 5, payload.remaining()).serialize());
            channel.write(payload);

            // readMessage prints type, sequence number and items: type 4 is an event, type 2 an
            // answer, and the events keep the numbers 99 and 100 given to writeEvent.
            assertEquals("4 99 [progress, 50]", readMessage(channel));
            Socket eventConnection = eventServer.accept();
            assertEquals("4 100 [done]", readMessage(Channels.newChannel(eventConnection.getInputStream())));
            assertEquals("2 5 [answer, " + eventServer.getLocalPort() + "]", readMessage(channel));
            eventConnection.close();
        } finally {
            channel.close();
            eventServer.close();
        }
    }

    private static ByteBuffer read(java.nio.channels.ReadableByteChannel channel, int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        while (buffer.hasRemaining())
            if (channel.read(buffer) < 0)
                throw new IOException("closed");
        buffer.flip();
        return buffer;
    }

    private static String readMessage(java.nio.channels.ReadableByteChannel channel) throws IOException {
        MessageHeader header = new MessageHeader(read(channel, MessageHeader.HEADER_SIZE));
        ApiMessage message = new ApiMessage(header.getSeqNumber(), read(channel, header.getMessageSize()));
        return header.getType() + " " + header.getSeqNumber() + " " + message;
    }

    @Test
    public void messagesKeepTheirItemsAndLargePayloadsArriveWhole() throws Exception {
        // Covers each item kind, an empty and a non-ASCII text, both ends of the number ranges and
        // a null between items.
        Object[] items = { "text", "", "gr\u00fc\u00dfe", 5, Integer.MIN_VALUE, Long.MAX_VALUE, null, "end" };
        ApiMessage copy = new ApiMessage(1, new ApiMessage(items).serialize());
        for (int i = 0; i < items.length; i++)
            assertEquals(items[i], copy.getItem(i));
        assertNull(copy.getItem(items.length));
        assertNull(new ApiMessage(2, new ApiMessage().serialize()).getItem(0));

        socket.setHandler(handler);
        InstanceConnection2 connection = connect();
        // 200000 characters give a payload well over 200 KB, which must be read across many
        // channel reads and still arrive whole.
        char[] large = new char[200000];
        Arrays.fill(large, 'x');
        Object answer = connection.sendCommand(new ApiMessage("echo", new String(large))).getItem(1);
        assertEquals(new String(large), answer);
        connection.close();
    }
}

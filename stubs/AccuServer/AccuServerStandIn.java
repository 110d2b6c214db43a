// Stand-in for AccuServer, the AccuPOS server that sends requests to the adapter over a websocket.
// It serves a websocket on localhost:<port>, sends the adapter the request files once it connects,
// and prints every message the adapter sends back (replies and ModifiedItemsCustomer auto-update pushes).
// Usage: java -cp <classes and jars> AccuServer.AccuServerStandIn <port> <request file>...
// The adapter connects to the URL in its system property accuserver.url (default ws://localhost:8887).
package AccuServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class AccuServerStandIn extends WebSocketServer {

    private final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<String>();
    private final CountDownLatch ready = new CountDownLatch(1);
    private volatile Exception failure = null;
    private WebSocket adapter = null;
    private final Object lock = new Object(); // not the server itself: its stop() holds that while closing

    public AccuServerStandIn(int port) {
        super(new InetSocketAddress("localhost", port));
        setReuseAddr(true);
    }

    @Override
    public void onStart() {
        ready.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        synchronized (lock) {
            adapter = conn;
            lock.notifyAll();
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (lock) {
            if (conn == adapter) {
                adapter = null;
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        messages.add(message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) { // the server itself failed, e.g. the port is in use
            failure = ex;
            ready.countDown();
        }
        System.err.println("AccuServer stand-in error: " + ex);
    }

    // waits up to millis for the adapter to connect; true if it is connected
    public boolean awaitAdapter(long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (lock) {
            try {
                while (adapter == null && System.currentTimeMillis() < end) {
                    lock.wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            return adapter != null;
        }
    }

    // sends a request to the connected adapter
    public void send(String requestXml) {
        synchronized (lock) {
            if (adapter == null) {
                throw new IllegalStateException("The adapter is not connected");
            }
            adapter.send(requestXml);
        }
    }

    // the next message received from the adapter, null on time-out
    public String nextMessage(long millis) {
        try {
            return messages.poll(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: AccuServer.AccuServerStandIn <port> <request file>...");
            System.exit(1);
        }
        int port = Integer.parseInt(args[0]);
        AccuServerStandIn server = new AccuServerStandIn(port);
        server.start();
        server.ready.await();
        if (server.failure != null) {
            System.exit(1);
        }
        System.out.println("AccuServer stand-in listening on ws://localhost:" + port);
        while (!server.awaitAdapter(1000)) {
        }
        System.out.println("Adapter connected");
        for (int i = 1; i < args.length; i++) {
            server.send(Files.readString(Path.of(args[i])));
            System.out.println("Sent request " + args[i]);
        }
        while (true) {
            String message = server.nextMessage(1000);
            if (message != null) {
                System.out.println(message);
                System.out.println();
            }
        }
    }
}

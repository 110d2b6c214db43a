// Stand-in for the ApAdapterLive framework: the base class of an AccuPOS accounting adapter.
// It gives the adapter its window (status line, text area, tray icon), its log file, the single-instance
// lock, the websocket link to AccuServer, the auto-update timer and the qbXML text helpers.
// System properties: accuserver.url (default ws://localhost:8887), autoupdate.seconds (default 300).
// Files in the working folder (user.dir): <name>.log (startLogger), ApAdapterLive.lock (isRunning).
package ApAdapterLive;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public abstract class ApAdapterLive_2 {

    private static final String LOCK_FILE = "ApAdapterLive.lock";
    private static final long RECONNECT_MILLIS = 5000;
    private static FileLock instanceLock;       // held for the life of the process

    public String testResults = "";
    public boolean pretest;
    public boolean debug;
    public boolean autoUpdateActive;
    public Timestamp timestampModifedFrom;
    public ArrayList<String> diagnosticsFilePathArray;
    public AdapterLogger logger;

    private JFrame frame;          // touched on the event thread only
    private JLabel statusLabel;
    private JTextArea textArea;
    private String status = "";
    private boolean isBusy;
    private String counterText;
    private int counter;
    private volatile WebSocketClient client;
    private volatile Exception linkError; // why the last connect failed
    private Thread linkThread;
    private ScheduledExecutorService autoUpdater;

    public ApAdapterLive_2() {
    }

    // a request from AccuServer
    public abstract void handleRequest(String requestXml);

    // one run of the periodic auto-update
    public abstract void autoUpdateTaskHandler();

    // ---------------------------------------------------------------- window

    public void startForm(String title) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            frame = new JFrame(title);
            textArea = new JTextArea();
            textArea.setEditable(false);
            textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            statusLabel = new JLabel(" ");
            frame.getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
            frame.getContentPane().add(statusLabel, BorderLayout.SOUTH);
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame.setSize(760, 480);
            frame.setLocationByPlatform(true);
            frame.setVisible(true);
        });
        showStatus();
    }

    // a tray icon (blank placeholder image) that brings the window back
    public void makeTrayIcon() {
        if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            try {
                TrayIcon icon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB),
                        frame == null ? "AccuLINK" : frame.getTitle());
                icon.addActionListener(e -> {
                    if (frame != null) {
                        frame.setVisible(true);
                        frame.setExtendedState(JFrame.NORMAL);
                        frame.toFront();
                    }
                });
                SystemTray.getSystemTray().add(icon);
            } catch (Exception ex) {
                addToLog(ex);
            }
        });
    }

    public void showMessageDialog(String message) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame, message));
    }

    public synchronized void setStatus(String text) {
        status = text == null ? "" : text;
        counterText = null;
        showStatus();
    }

    public synchronized void busy() {
        isBusy = true;
        showStatus();
    }

    public synchronized void idle() {
        isBusy = false;
        showStatus();
    }

    // shows "text" plus a running count on the status line
    public synchronized void startCounter(String text) {
        counterText = text == null ? "" : text;
        counter = 0;
        showStatus();
    }

    public synchronized void incrementCounter(int n) {
        counter += n;
        showStatus();
    }

    private synchronized void showStatus() {
        String line = (isBusy ? "Busy - " : "") + (counterText != null ? counterText + counter : status);
        boolean wait = isBusy;
        SwingUtilities.invokeLater(() -> {
            if (frame != null) {
                statusLabel.setText(line.isEmpty() ? " " : line);
                frame.setCursor(Cursor.getPredefinedCursor(wait ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
            }
        });
    }

    // appends a line to the text area
    public void addToText(String text) {
        String line = String.valueOf(text).replace("\r\n", "\n");
        String shown = line.endsWith("\n") ? line : line + "\n";
        SwingUtilities.invokeLater(() -> {
            if (textArea != null) {
                textArea.append(shown);
                textArea.setCaretPosition(textArea.getDocument().getLength());
            }
        });
    }

    public void clearText() {
        SwingUtilities.invokeLater(() -> {
            if (textArea != null) {
                textArea.setText("");
            }
        });
    }

    // ---------------------------------------------------------------- single instance

    // true when another adapter already runs from this working folder
    public boolean isRunning() {
        synchronized (ApAdapterLive_2.class) {
            if (instanceLock != null) {
                return false;
            }
            try {
                File file = new File(System.getProperty("user.dir"), LOCK_FILE);
                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                instanceLock = raf.getChannel().tryLock();
                if (instanceLock == null) {
                    raf.close();
                    return true;
                }
                return false;
            } catch (OverlappingFileLockException ex) {
                return true;
            } catch (IOException ex) {
                addToLog(ex);
                return false;
            }
        }
    }

    // ---------------------------------------------------------------- log

    public void startLogger(String name) {
        logger = new AdapterLogger(new File(System.getProperty("user.dir"), name + ".log"));
        logger.log("Started " + name);
    }

    public void addToLog(String text) {
        if (logger != null) {
            logger.log(text);
        }
    }

    public void addToLog(Exception ex) {
        if (logger != null) {
            logger.log(ex);
        }
    }

    public void handleLinkageError(LinkageError error) {
        if (logger != null) {
            logger.log(error);
        }
        addToText("Error: " + error);
    }

    // ---------------------------------------------------------------- AccuServer link

    // connects to AccuServer in the background and reconnects whenever the link is lost
    public synchronized void startConnection() {
        if (linkThread != null) {
            return;
        }
        String url = System.getProperty("accuserver.url", "ws://localhost:8887");
        URI uri;
        try {
            uri = new URI(url);
            if (!"ws".equalsIgnoreCase(uri.getScheme()) && !"wss".equalsIgnoreCase(uri.getScheme())) {
                throw new IllegalArgumentException("not a ws:// or wss:// address");
            }
        } catch (Exception ex) {
            addToText("Invalid AccuServer address " + url + ": " + ex.getMessage());
            return;
        }
        linkThread = new Thread(() -> {
            boolean reported = false;
            while (true) {
                WebSocketClient c = client;
                try {
                    if (c == null || !c.isOpen()) {
                        linkError = null;
                        c = newClient(uri);
                        client = c;
                        if (c.connectBlocking(10, TimeUnit.SECONDS)) {
                            reported = false;
                        } else {
                            c.close();
                            if (!reported) {
                                setStatus("Not connected to AccuServer");
                                addToText("Cannot connect to AccuServer at " + uri
                                        + (linkError == null ? "" : " (" + linkError.getMessage() + ")") + ", retrying");
                                reported = true;
                            }
                        }
                    }
                    Thread.sleep(RECONNECT_MILLIS);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }, "AccuServer link");
        linkThread.setDaemon(true);
        linkThread.start();
    }

    private WebSocketClient newClient(URI uri) {
        WebSocketClient c = new WebSocketClient(uri) {
            private boolean opened;

            @Override
            public void onOpen(ServerHandshake handshake) {
                opened = true;
                setStatus("Connected to AccuServer " + uri);
                addToText("Connected to AccuServer " + uri);
            }

            @Override
            public void onMessage(String message) {
                try {
                    handleRequest(message);
                } catch (Exception ex) {
                    addToLog(ex);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (opened) {
                    opened = false;
                    setStatus("Disconnected from AccuServer");
                    addToText("Disconnected from AccuServer " + uri + (reason == null || reason.isEmpty() ? "" : " (" + reason + ")"));
                }
            }

            @Override
            public void onError(Exception ex) {
                linkError = ex;
                if (opened) {
                    addToLog("AccuServer link: " + ex);
                }
            }
        };
        c.setDaemon(true);
        return c;
    }

    public boolean isConnected() {
        WebSocketClient c = client;
        return c != null && c.isOpen();
    }

    // sends a reply to AccuServer; throws when not connected
    public void websocketReply(String xml) {
        WebSocketClient c = client;
        if (c == null || !c.isOpen()) {
            throw new IllegalStateException("Not connected to AccuServer");
        }
        c.send(xml);
    }

    // ---------------------------------------------------------------- auto-update

    // runs autoUpdateTaskHandler every autoupdate.seconds (default 300), first after one interval
    public synchronized void startAutoUpdate() {
        if (autoUpdater != null) {
            return;
        }
        long seconds = 300;
        try {
            seconds = Long.parseLong(System.getProperty("autoupdate.seconds", "300").trim());
        } catch (NumberFormatException ex) {
            addToLog("Invalid autoupdate.seconds, using 300");
        }
        if (seconds <= 0) {
            seconds = 300;
        }
        autoUpdater = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "AutoUpdate");
            t.setDaemon(true);
            return t;
        });
        autoUpdater.scheduleWithFixedDelay(() -> {
            try {
                autoUpdateTaskHandler();
            } catch (Exception ex) {
                addToLog(ex);
            }
        }, seconds, seconds, TimeUnit.SECONDS);
    }

    // ---------------------------------------------------------------- text helpers

    private static final String[] ENTITIES = {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"};
    private static final String SPECIALS = "&<>\"'";

    // Escapes & < > " ' for qbXML. Entities already in the text are kept, and so are plain tag pairs such as
    // <FullName>...</FullName> (callers escape markup fragments and then search them for their tags).
    public String insertSpecial(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            int keep = 0;
            if (ch == '&') {
                keep = entityLength(text, i);
            } else if (ch == '<') {
                keep = tagLength(text, i);
            }
            if (keep > 0) {
                sb.append(text, i, i + keep);
                i += keep;
            } else {
                int k = SPECIALS.indexOf(ch);
                sb.append(k >= 0 ? ENTITIES[k] : String.valueOf(ch));
                i++;
            }
        }
        return sb.toString();
    }

    // Turns the five XML entities back into their characters.
    public String translateSpecial(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            int k = -1;
            if (ch == '&') {
                for (int e = 0; e < ENTITIES.length && k < 0; e++) {
                    if (text.startsWith(ENTITIES[e], i)) {
                        k = e;
                    }
                }
            }
            if (k >= 0) {
                sb.append(SPECIALS.charAt(k));
                i += ENTITIES[k].length();
            } else {
                sb.append(ch);
                i++;
            }
        }
        return sb.toString();
    }

    // length of the XML entity (&amp; ... or &#39; / &#x27;) starting at i, 0 if none
    private static int entityLength(String text, int i) {
        for (String e : ENTITIES) {
            if (text.startsWith(e, i)) {
                return e.length();
            }
        }
        int j = i + 1;
        if (j < text.length() && text.charAt(j) == '#') {
            j++;
            boolean hex = j < text.length() && (text.charAt(j) == 'x' || text.charAt(j) == 'X');
            if (hex) {
                j++;
            }
            int start = j;
            while (j < text.length() && Character.digit(text.charAt(j), hex ? 16 : 10) >= 0) {
                j++;
            }
            if (j > start && j < text.length() && text.charAt(j) == ';') {
                return j + 1 - i;
            }
        }
        return 0;
    }

    // length of a plain start or end tag (<Name> or </Name>, no attributes) with its partner in the text, at i; 0 if none
    private static int tagLength(String text, int i) {
        int j = i + 1;
        if (j < text.length() && text.charAt(j) == '/') {
            j++;
        }
        int name = j;
        if (j >= text.length() || !Character.isLetter(text.charAt(j))) {
            return 0;
        }
        while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || "_.:-".indexOf(text.charAt(j)) >= 0)) {
            j++;
        }
        String tag = text.substring(name, j);
        boolean paired = name > i + 1 ? text.lastIndexOf("<" + tag + ">", i) >= 0 : text.indexOf("</" + tag + ">", j) >= 0;
        return j < text.length() && text.charAt(j) == '>' && paired ? j + 1 - i : 0;
    }

    // a code string: trimmed, never null
    public String fixString(String text) {
        return text == null ? "" : text.trim();
    }

    // the inner text of every <name> element (start tags may carry attributes; <name/> gives "")
    public ArrayList<String> getElementList(String name, String xml) {
        ArrayList<String> list = new ArrayList<>();
        if (xml == null || name == null || name.isEmpty()) {
            return list;
        }
        String open = "<" + name;
        String close = "</" + name + ">";
        int pos = xml.indexOf(open);
        while (pos >= 0) {
            int after = pos + open.length();
            char next = after < xml.length() ? xml.charAt(after) : ' ';
            int end = xml.indexOf('>', after);
            if (end < 0) {
                break;
            }
            if (next == '>' || next == '/' || Character.isWhitespace(next)) {
                if (xml.charAt(end - 1) == '/') {
                    list.add("");
                    pos = xml.indexOf(open, end + 1);
                    continue;
                }
                int stop = xml.indexOf(close, end + 1);
                if (stop < 0) {
                    break;
                }
                list.add(xml.substring(end + 1, stop));
                pos = xml.indexOf(open, stop + close.length());
            } else {
                pos = xml.indexOf(open, after); // a longer name, e.g. <ItemRefX>
            }
        }
        return list;
    }
}

// Stand-in for the ApAdapterLive framework: the adapter's log file (the type of ApAdapterLive_2.logger).
// Appends one timestamped entry per call to a text file.
package ApAdapterLive;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AdapterLogger {

    private final File file;

    public AdapterLogger(File file) {
        this.file = file;
    }

    public synchronized void log(String text) {
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(stamp + " " + String.valueOf(text).replaceAll("[\\r\\n]+$", "") + System.lineSeparator());
        } catch (IOException ex) {
            System.err.println("Cannot write log " + file + ": " + ex.getMessage());
        }
    }

    // writes the stack trace
    public void log(Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        log(trace.toString().trim());
    }
}

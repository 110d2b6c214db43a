/*
 * Drives the real setup dialog end to end. doSetup blocks in a modal dialog, so openSetup runs it
 * on its own thread, and showingDialog polls the open windows until an ApQbConfig is showing. The
 * test then fills the dialog's named components on the event thread and clicks Save or Cancel.
 * After each click it joins the setup thread to prove the dialog released it, and only then
 * inspects the cfg file. setupFailure is the state shared between the setup thread and the polling
 * loop.
 */
package CyneVik;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// Setup: the ApQbConfig dialog (opened by doSetup) writes ApQbAdapter.cfg on Save, and
// loadConfiguration reads it back. Needs a display (.ci/run runs the suite under xvfb-run).
class SetupDialogTest {

    @TempDir
    Path tmp;

    /**
     * The cfg file lives in the working folder, not in the temporary folder, so the test deletes
     * it before each phase to keep a stale file from satisfying the assertions.
     */
    final Path cfg = Paths.get(System.getProperty("user.dir"), "ApQbAdapter.cfg");

    @Test
    @Timeout(60)
    void saveWritesTheSettingsThatLoadConfigurationReadsAndCancelWritesNothing() throws Exception {
        // Both copies come from the same example company file, so main and store differ only by
        // path, which is what the assertions tell apart.
        Path examples = Paths.get(System.getProperty("basedir", "."), "stubs/AccuServer/examples");
        Path main = Files.copy(examples.resolve("company.xml"), tmp.resolve("main.xml"));
        Path store = Files.copy(examples.resolve("company.xml"), tmp.resolve("store2.xml"));
        Files.deleteIfExists(cfg);

        Thread setup = openSetup(new CyneVik_2());
        ApQbConfig dialog = showingDialog();
        SwingUtilities.invokeAndWait(() -> {
            this.<JTextField>find(dialog, "companyPath").setText(main.toString());
            this.<JComboBox<?>>find(dialog, "countryCode").setSelectedItem("CA");
            AbstractButton add = find(dialog, "addSite");
            add.doClick();
            add.doClick(); // a second row left blank: no site
            JTable sites = find(dialog, "sitesTable");
            // Only row 0 is filled, so the size of 1 checked below shows that the blank second row
            // is dropped.
            sites.setValueAt("Store2", 0, 0);
            sites.setValueAt(store.toString(), 0, 1);
            sites.setValueAt("Back Room", 0, 2);
            this.<AbstractButton>find(dialog, "save").doClick();
        });
        // The join is bounded so that a dialog that stays open fails the assertion below instead
        // of hanging the test; @Timeout bounds the whole run.
        setup.join(10000);
        assertFalse(setup.isAlive(), "doSetup still waits on the dialog after Save");

        String text = Files.readString(cfg);
        assertTrue(text.contains("<CompanyPath>" + main + "</CompanyPath>"), text);
        assertTrue(text.contains("<CountryCode>CA</CountryCode>"), text);
        assertTrue(text.contains("<Site><Name>Store2</Name><Path>" + store + "</Path><ItemSite>Back Room</ItemSite></Site>"), text);

        CyneVik_2 fresh = new CyneVik_2();
        // loadConfiguration is given a bridge first, because it queries the company file; the
        // session is closed once the checks are done.
        fresh.comBridge = new QuickBooksComBridge(fresh);
        // A known site name makes the site's path the company path; the empty name below falls
        // back to the main path.
        fresh.loadConfiguration("Store2");
        assertEquals(store.toString(), fresh.companyPath);
        assertEquals("CA", fresh.countryCode);
        assertEquals(1, fresh.sitesHashtable.size());
        Site site = (Site) fresh.sitesHashtable.get("Store2");
        assertEquals(store.toString(), site.path);
        assertEquals("Back Room", site.itemSite);
        assertEquals(33, fresh.majorVersion, "the host query on the site's company file");
        fresh.loadConfiguration("");
        assertEquals(main.toString(), fresh.companyPath, "no site: the main company file");
        fresh.comBridge.closeSession();

        // Cancel: nothing written
        Files.delete(cfg);
        setup = openSetup(new CyneVik_2());
        ApQbConfig second = showingDialog();
        SwingUtilities.invokeAndWait(() -> {
            this.<JTextField>find(second, "companyPath").setText(store.toString());
            this.<AbstractButton>find(second, "cancel").doClick();
        });
        setup.join(10000);
        assertFalse(setup.isAlive(), "doSetup still waits on the dialog after Cancel");
        assertFalse(Files.exists(cfg), "Cancel wrote ApQbAdapter.cfg");
    }

    volatile Throwable setupFailure; // e.g. HeadlessException when run without a display

    // doSetup blocks in the modal dialog: run it on its own thread
    Thread openSetup(CyneVik_2 adapter) {
        // Throwable is caught so that a failure on this thread reaches showingDialog through
        // setupFailure instead of being lost.
        Thread t = new Thread(() -> {
            try {
                adapter.doSetup();
            } catch (Throwable e) {
                setupFailure = e;
            }
        }, "doSetup");
        // As a daemon, a setup thread left blocked by a dialog that never closes cannot keep the
        // JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    ApQbConfig showingDialog() throws InterruptedException {
        // This polls at most 200 times with 50 ms sleeps, about 10 seconds, and stops early once
        // the setup thread has failed.
        for (int i = 0; i < 200 && setupFailure == null; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof ApQbConfig && w.isShowing()) {
                    return (ApQbConfig) w;
                }
            }
            Thread.sleep(50);
        }
        // fail always throws, so the return only satisfies the return type; the setup failure, if
        // any, is passed on as the cause.
        return fail("the setup dialog did not show (needs a display: xvfb-run)", setupFailure);
    }

    @SuppressWarnings("unchecked")
    <T extends Component> T find(Container parent, String name) {
        for (Component c : parent.getComponents()) {
            if (name.equals(c.getName())) {
                return (T) c;
            }
            if (c instanceof Container) {
                T found = find((Container) c, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Checks the main window at start, the About window and File > Quit against the one shared Main.
 * Quit cannot be tested in this JVM because it would end the test run. It therefore runs in a
 * child JVM started with this class's main, which must exit with status 0.
 */
package latte;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/*
 * J1 start, J2 quit, J5 about.
 */
class MainTest {

    @Test
    void startShowsTitleTabsIconsAndBanner() throws Exception {
        Main main = Gui.main();
        assertEquals("LattE 1.3β", main.getTitle());
        JTabbedPane panel = Gui.get("panel");
        assertEquals(2, panel.getTabCount());
        assertEquals("Prepare Gaussian files", panel.getTitleAt(0));
        assertEquals("Calculate lattice energy", panel.getTitleAt(1));
        assertEquals(11, main.getIconImages().size());
        assertTrue(Gui.console().startsWith("----------------------------------\n       Welcome to LattE 1.2b"));
    }

    @Test
    void quitEndsTheProgramWithStatusZero() throws Exception {
        // The same java binary and classpath let the child find Main and Gui; inheritIO puts its
        // output in the test log.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), MainTest.class.getName())
                .inheritIO().start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    /** The child JVM of quitEndsTheProgramWithStatusZero: starts the program and clicks File > Quit. */
    public static void main(String[] args) throws Exception {
        // Gui.get starts the program first, just as main would start it.
        JMenuItem quit = Gui.get("menu_quit");
        Gui.edt(quit::doClick);
        // If Quit has not ended the JVM within 10 s, status 4 makes the parent's exitValue check
        // fail.
        Thread.sleep(10000);
        System.exit(4);
    }

    @Test
    void aboutDisablesTheMainWindowUntilClosed() throws Exception {
        Main main = Gui.main();
        // Two rounds, first through the window's close control and then through the Close button;
        // each must re-enable Main.
        for (int close = 0; close < 2; close++) {
            Gui.click("menu_about");
            Info info = null;
            for (Window w : Window.getWindows()) {
                if (w instanceof Info && w.isShowing()) info = (Info) w;
            }
            assertTrue(info != null);
            assertFalse(main.isEnabled());
            Info shown = info;
            if (close == 0) {
                Gui.edt(() -> shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING)));
            } else {
                Gui.edt(() -> {
                    for (java.awt.Component c : shown.getContentPane().getComponents()) {
                        if (c instanceof AbstractButton) ((AbstractButton) c).doClick();
                    }
                });
            }
            // An empty invokeAndWait runs after the events that dispose has queued, including
            // windowClosed, so Main is re-enabled before the asserts.
            Gui.edt(() -> { });
            assertFalse(shown.isDisplayable());
            assertTrue(main.isEnabled());
            assertTrue(main.isShowing());
        }
    }
}

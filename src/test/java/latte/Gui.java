/*
 * Starts the program once per JVM through its own main, finds the resulting Main frame and keeps
 * it for every later call. The other helpers read Main's private fields by reflection and act on
 * them as a user would. Swing access goes through the event thread and blocks with invokeAndWait.
 * The one exception is a click that opens a modal file chooser: choose clicks asynchronously and
 * polls for the dialog.
 */
package latte;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/*
 * Test helper: the one Main of the test run, started as main() starts it, and a user's clicks.
 */
final class Gui {

    private static Main main;

    /**
     * synchronized so that two callers cannot both start the program; the loop polls every 100 ms
     * for at most 300 tries, about 30 s.
     */
    static synchronized Main main() throws Exception {
        if (main == null) {
            Main.main(new String[0]);
            for (int i = 0; i < 300 && main == null; i++) {
                Thread.sleep(100);
                for (Frame f : Frame.getFrames()) {
                    if (f instanceof Main && f.isShowing()) main = (Main) f;
                }
            }
            if (main == null) throw new IllegalStateException("Main window did not open");
        }
        return main;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(String field) throws Exception {
        // An unknown field name throws NoSuchFieldException, and a wrong T fails only at the
        // caller's assignment.
        Field f = Main.class.getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(main());
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static String console() throws Exception {
        JTextPane console = get("console");
        String[] text = new String[1];
        // The one-element array carries the text out of the lambda, which cannot assign a local
        // variable.
        edt(() -> text[0] = console.getText());
        return text[0];
    }

    /** Clicks the button, picks file in the chooser it opens (null: Cancel) and returns its filter. */
    static FileFilter choose(String button, File file) throws Exception {
        AbstractButton b = get(button);
        CountDownLatch done = new CountDownLatch(1);
        // doClick does not return while the modal chooser is open, so it runs later on the event
        // thread while this thread polls; invokeAndWait here would block forever.
        SwingUtilities.invokeLater(() -> {
            b.doClick();
            done.countDown();
        });
        JFileChooser fc = null;
        for (int i = 0; i < 300 && fc == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
                    fc = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                }
            }
        }
        if (fc == null) throw new IllegalStateException("no file chooser opened");
        JFileChooser chooser = fc;
        FileFilter filter = chooser.getFileFilter();
        edt(() -> {
            if (file == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
        // The latch falls once doClick returns, that is once the handler has finished with the
        // chosen file.
        if (!done.await(30, TimeUnit.SECONDS)) throw new IllegalStateException("handler did not end");
        return filter;
    }

    static void click(String button) throws Exception {
        AbstractButton b = get(button);
        edt(b::doClick);
    }

    static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        java.nio.file.Files.writeString(f.toPath(), text);
        return f;
    }
}

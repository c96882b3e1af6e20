package modelobjects.mediaframework.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import modelobjects.mediaframework.TestMedia;
import modelobjects.mediaframework.project.SampleProject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts Captionator as main builds it, on the Swing event thread, for each test, and closes
 * its windows afterwards.
 */
public abstract class CaptionatorFixture
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Captionator captionator;

    @Before
    public void startCaptionator() throws Exception {
        captionator = onEdt(new Callable<Captionator>() {
            public Captionator call() throws Exception {
                Captionator c = new Captionator();
                c.readMagpieProperties();
                c.run(new AboutDialog(null, false));
                return c;
            }
        });
    }

    @After
    public void closeCaptionator() throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                captionator.closePlayerWindow();
                captionator.getMainWindow().dispose();
                return null;
            }
        });
    }

    /** Runs the job on the Swing event thread and returns its result. */
    public static <T> T onEdt(final Callable<T> job) throws Exception {
        final Object[] result = new Object[1];
        final Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result[0] = job.call();
                }
                catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        if (failure[0] != null) throw failure[0];
        return (T)result[0];
    }

    /**
     * Gives the component the keyboard focus, as the user's click does, and waits for it: the
     * Playback menu's time actions act on the table that last had it.
     */
    public static void focus(Component c) throws Exception {
        for (int tries = 0; tries < 30 && !c.isFocusOwner(); tries++) {
            onEdt(() -> { c.requestFocus(); return null; });
            Thread.sleep(100);
        }
        onEdt(() -> null);
    }

    /** Runs the job later on the Swing event thread, for jobs that show a modal dialog. */
    public static void later(Runnable job) {
        SwingUtilities.invokeLater(job);
    }

    /**
     * Waits for a message or question dialog, answers it with the given value and returns its
     * message.
     */
    public static Object answerDialog(Object answer) throws Exception {
        return answerDialog(pane -> { }, answer);
    }

    /** The same, after filling the dialog in on the event thread. */
    public static Object answerDialog(Consumer<JOptionPane> fillIn, Object answer) throws Exception {
        JOptionPane pane = find(JOptionPane.class);
        SwingUtilities.invokeAndWait(() -> { fillIn.accept(pane); pane.setValue(answer); });
        return pane.getMessage();
    }

    /** Waits for a file chooser dialog and chooses the file in it. */
    public static void chooseFile(File file) throws Exception {
        JFileChooser chooser = find(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** Waits for a showing dialog that holds a component of the type, and returns it. */
    static <T extends Component> T find(Class<T> type) throws Exception {
        for (int tries = 0; tries < 100; tries++) {
            for (Window w : Window.getWindows()) {
                T found = w.isShowing() && w instanceof JDialog ? find(type, w) : null;
                if (found != null) return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog showed");
    }

    /** Waits for a showing window of the type and returns it. */
    static <T extends Window> T window(Class<T> type) throws Exception {
        for (int tries = 0; tries < 100; tries++) {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing()) return type.cast(w);
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " showed");
    }

    /** The button with the text in the container, or null. */
    static AbstractButton findButton(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton)child).getText()))
                return (AbstractButton)child;
            if (child instanceof Container) {
                AbstractButton found = findButton((Container)child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static <T extends Component> T find(Class<T> type, Container c) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T found = find(type, (Container)child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Writes the sample project with a WAV of the given length as its base media. */
    protected File writeProject(double seconds) throws Exception {
        TestMedia.writeWav(new File(folder.getRoot(), "movie.wav"), seconds);
        return SampleProject.write(SampleProject.make("movie.wav"),
                                   new File(folder.getRoot(), "sample.magpie"));
    }

    /** Opens the sample project in Captionator, as File > Open does after its chooser. */
    protected void openProject(double seconds) throws Exception {
        openProject(writeProject(seconds));
    }

    /** Opens the project and lets the events that opening it queues run. */
    protected void openProject(File file) throws Exception {
        onEdt(() -> { captionator.openProject(file); return null; });
        Thread.sleep(300);
        onEdt(() -> null);
    }
}

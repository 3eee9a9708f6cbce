/*
 * Each test indexes example pages with JavaHelp's Indexer into a fresh temporary folder, writes a
 * page holding one applet tag there, and opens it in Host, which records the documents the applet
 * asks to show instead of printing them. Tests then find the applet's AWT components by type and
 * position in the window's tree, post events on the system event queue, and poll the message field
 * or the recorded documents, since the answers arrive on other threads. open must run before
 * component, search or rows, and close disposes the window after each test.
 */
import com.sun.java.help.search.Indexer;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.List;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Drives the Search applet in the stand-in browser host, through its own components, against
 * JavaHelp search databases indexed from the example pages into a folder that is the code base.
 */
public class SearchTest {

    /**
     * Expected list for "water tomatoes": pluses for confidence, then hit count, then title; the
     * same three rows are expected from one database or from two merged.
     */
    private static final String[] ROWS = {
        "  +++++   1   Planting tomatoes",
        "  +++++   1   Watering the garden",
        "  +++     1   Harvest"};

    /**
     * The root is also the code base, so the database folders and search.html sit side by side in
     * it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host = null;

    /** The host, recording the documents that the applet asks it to show. */
    static class Host extends AppletHost {
        /**
         * Holds "url target" strings in call order; the tests compare it with Arrays.asList, which
         * works because Vector.equals accepts any List with equal elements.
         */
        Vector shown = new Vector();

        Host(File page) throws Exception {
            super(page);
        }

        /**
         * Overrides the printing version, and the one-argument showDocument in AppletHost routes
         * here with "_self".
         */
        public void showDocument(URL url, String target) {
            shown.addElement(url + " " + target);
        }
    }

    @After
    public void close() {
        // host stays null if index or open failed before a window was built.
        if (host != null) {
            host.dispose();
        }
    }

    /**
     * Indexes example pages into the database folder db under the code base, with JavaHelp's
     * indexer in a JVM of its own: it fails when run twice in one.
     */
    private void index(String db, String... pages) throws Exception {
        // IndexRemove strips the example folder's path from each stored name, which is why shown
        // URLs end in docs/planting.html and not the full path.
        String config = "IndexRemove " + new File("example").getAbsolutePath() + File.separator + "\n";
        for (String page : pages) {
            config += "File " + new File("example/docs/" + page).getAbsolutePath() + "\n";
        }
        File file = new File(folder.getRoot(), db + ".cfg");
        Files.write(file.toPath(), config.getBytes("UTF-8"));
        // The child runs the same java binary and class path as the test; inheritIO puts its
        // output in the test log.
        Process indexer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), Indexer.class.getName(), "-c", file.getPath(),
            "-db", new File(folder.getRoot(), db).getPath()).inheritIO().start();
        assertEquals(0, indexer.waitFor());
    }

    /** Opens a page in the code base whose applet has these param tags. */
    private void open(String params) throws Exception {
        File page = new File(folder.getRoot(), "search.html");
        // Any param tags go inside the applet tag, where AppletHost reads them.
        Files.write(page.toPath(), ("<applet code=\"Search.class\" width=\"500\" height=\"300\">"
            + params + "</applet>").getBytes("UTF-8"));
        host = new Host(page);
    }

    /**
     * Index n counts in collect's order, so TextField 0 is the criteria field and 1 the message
     * field; too large an n throws ArrayIndexOutOfBoundsException.
     */
    private Component component(Class type, int n) {
        Vector found = new Vector();
        collect(host, type, found);
        return (Component) found.elementAt(n);
    }

    /**
     * Pre-order depth first: a container is added before the components inside it.
     */
    private static void collect(Container container, Class type, Vector found) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.addElement(c);
            }
            if (c instanceof Container) {
                collect((Container) c, type, found);
            }
        }
    }

    /**
     * Posting lets the event dispatch thread deliver the event as for a user action, rather than
     * calling listeners from the test thread.
     */
    private static void post(AWTEvent event) {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
    }

    /** Types the words, presses Enter or the button, and waits for the message expected. */
    private void search(String words, boolean enter, String expected) throws Exception {
        TextField criteria = (TextField) component(TextField.class, 0);
        TextField message = (TextField) component(TextField.class, 1);
        // Cleared first so that the poll cannot match an earlier search's message equal to the
        // expected one.
        message.setText("");
        criteria.setText(words);
        // Enter is an ActionEvent from the text field; otherwise it comes from the first Button.
        Component source = enter ? criteria : component(Button.class, 0);
        post(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, words));
        // Polls at most 200 times 50 ms, ten seconds; the assertion below then reports the message
        // actually shown.
        for (int i = 0; i < 200 && !message.getText().equals(expected); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, message.getText());
    }

    private String[] rows() {
        return ((List) component(List.class, 0)).getItems();
    }

    @Test
    public void searchListsMergedSortedRowsAndShowsTheTopOne() throws Exception {
        index("JavaHelpSearch", "planting.html", "watering.html", "harvest.html");
        open("");
        // A folder's URI ends in a slash, so "docs/..." appends directly.
        String base = folder.getRoot().toURI().toURL().toString();

        search("water tomatoes", true, "search ended");
        assertEquals(Arrays.asList(ROWS), Arrays.asList(rows()));
        // The top row's document is shown in _blank as soon as the search ends.
        assertEquals(Arrays.asList(base + "docs/planting.html _blank"), host.shown);

        // Watering has four hits, of confidence 0.0 and one of 0.1: it keeps the lowest, and
        // with confidence equal to Planting's, its hits put it first.
        search("water", false, "search ended");
        assertEquals(Arrays.asList("  +++++   4   Watering the garden",
            "  +++++   1   Planting tomatoes"), Arrays.asList(rows()));

        search("pumpkin", true, "nothing found");
        assertEquals(0, rows().length);
        // An empty query also reports nothing found and leaves the list empty.
        search("", true, "nothing found");
        assertEquals(0, rows().length);
    }

    @Test
    public void severalDatabasesMergeIntoOneListAndAMissingOneIsSkipped() throws Exception {
        index("one", "planting.html", "watering.html");
        index("two", "harvest.html");
        // With more than one database, goback is not used.
        open("<param name=searchdbdir value=\"one , missing,two\"><param name=goback value=1>");

        search("water tomatoes", true, "search ended");
        assertEquals(Arrays.asList(ROWS), Arrays.asList(rows()));
        assertEquals(folder.getRoot().toURI().toURL() + "docs/planting.html _blank",
            host.shown.elementAt(0));

        // One query's searchFinished waits while another merges the results, holding the applet.
        Search search = (Search) host.getComponent(0);
        TextField message = (TextField) component(TextField.class, 1);
        // While the test holds the applet's monitor, the thread calling searchFinished(null)
        // blocks, so after 500 ms the message is still empty.
        synchronized (search) {
            message.setText("");
            new Thread(() -> search.searchFinished(null)).start();
            Thread.sleep(500);
            assertEquals("", message.getText());
        }
    }

    @Test
    public void selectingARowShowsItsDocumentInTheNamedFrameBackedUp() throws Exception {
        index("JavaHelpSearch", "planting.html", "watering.html", "harvest.html");
        open("<param name=name value=guide><param name=goback value=1>");
        // With goback=1, documents resolve against the code base's parent folder, so planting.html
        // is expected at parent + "docs/planting.html".
        String parent = folder.getRoot().getParentFile().toURI().toURL().toString();
        search("water tomatoes", true, "search ended");

        List list = (List) component(List.class, 0);
        // List.select fires no ItemEvent by itself, so the event is posted next.
        list.select(2);
        post(new ItemEvent(list, ItemEvent.ITEM_STATE_CHANGED, Integer.valueOf(2), ItemEvent.SELECTED));
        // Waits for a second document, the first being the top row shown by the search.
        for (int i = 0; i < 100 && host.shown.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList(parent + "docs/planting.html guide",
            parent + "docs/harvest.html guide"), host.shown);

        // A selection made while a search's results are merged waits for the merge to end.
        synchronized (host.getComponent(0)) {
            post(new ItemEvent(list, ItemEvent.ITEM_STATE_CHANGED, Integer.valueOf(2), ItemEvent.SELECTED));
            Thread.sleep(500);
            // Only the two earlier documents while the monitor is held; the third arrives once it
            // is released.
            assertEquals(2, host.shown.size());
        }
        for (int i = 0; i < 100 && host.shown.size() < 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(parent + "docs/harvest.html guide", host.shown.elementAt(2));
    }

    @Test
    public void pageParametersSetTheTextsTheColourAndTheHeader() throws Exception {
        index("JavaHelpSearch", "harvest.html");
        open("<param name=buttontext value=Find><param name=searchstarted value=Searching>"
            + "<param name=searchended value=Done><param name=nothingfound value=None>"
            + "<param name=bkColor value=E8F0E0><param name=conf value=Match>"
            + "<param name=hits value=Hits><param name=topics value=Page>");

        assertEquals("Find", ((Button) component(Button.class, 0)).getLabel());
        // Label 1 is the header built from the conf, hits and topics parameters.
        assertEquals("Match Hits          Page", ((Label) component(Label.class, 1)).getText());
        assertEquals(new Color(0xE8F0E0), host.getComponent(0).getBackground());
        search("harvest", false, "Done");
        search("pumpkin", false, "None");
        ((Search) host.getComponent(0)).searchStarted(null);
        // searchStarted was called from the test thread, so the text is set without polling.
        assertEquals("Searching", ((TextField) component(TextField.class, 1)).getText());

        host.dispose();
        // A value that is not hex digits leaves the background unset.
        open("<param name=bkColor value=green>");
        assertFalse(host.getComponent(0).isBackgroundSet());
    }
}

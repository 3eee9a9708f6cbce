/*
 * Runs a full-text search against one or more JavaHelp search databases, lists the merged and
 * ranked hits, and opens a chosen hit in a named browser frame. init reads the applet parameters,
 * builds the AWT layout and creates one SearchQuery per database, with this applet as listener.
 * Pressing the button or Enter in the text field sets startSearch and starts every query.
 * itemsFound gathers items until the number of itemsFound events equals the number of queries,
 * then processSearchItems merges and sorts them, fills the list and auto-selects the first row.
 * searchFinished, itemStateChanged and processSearchItems all share finalVector, and the listener
 * methods synchronize on the applet.
 */
import com.sun.java.help.search.DefaultSearchEngine;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.help.search.SearchEvent;
import javax.help.search.SearchItem;
import javax.help.search.SearchListener;
import javax.help.search.SearchQuery;

public class Search extends Applet implements ActionListener, SearchListener, ItemListener {

    private Button searchButton = null;
    private TextField criteria = new TextField();
    private TextField message = new TextField();
    private List list = new List();
    /**
     * Merged and sorted LineItems from the last completed search; list rows are filled from it in
     * the same order, so a row index is also an index into this vector.
     */
    private Vector finalVector = null;

    // params ---------------
    private Vector searchDatabases = new Vector();

    /**
     * Raw SearchItems from every query of the current search; a new vector is made on the first
     * itemsFound after a search is started.
     */
    private Vector searchItemVector = null;
    private Vector searchQueries = new Vector();
    /**
     * Set by actionPerformed while holding the monitor and cleared by the next itemsFound, which
     * is how that method tells a new search from a later batch of the same one.
     */
    private boolean startSearch = false;

    private String buttonText = null;
    private String searchStarted = null;
    private String searchEnded = null;
    private String nothingFound = null;
    private String name = null;
    private String bkColor = null;
    /**
     * Number of trailing path segments removed from the code base before a hit's filename is
     * appended to it.
     */
    private int goBack = 0;
    /**
     * Counts only the queries that were actually created, and is the target that queryEventCounter
     * must reach before results are processed.
     */
    private int searchQueriesNum = 0;
    private int queryEventCounter = 0;

    public Search() {
    }

    public void init() {
        buttonText = getParameter("buttontext");
        if (buttonText == null) {
            buttonText = "search";
        }
        searchButton = new Button(buttonText);
        searchStarted = getParameter("searchstarted");
        if (searchStarted == null) {
            searchStarted = "search started";
        }
        searchEnded = getParameter("searchended");
        if (searchEnded == null) {
            searchEnded = "search ended";
        }
        nothingFound = getParameter("nothingfound");
        if (nothingFound == null) {
            nothingFound = "nothing found";
        }
        name = getParameter("name");
        if (name == null) {
            name = "_blank";
        }
        bkColor = getParameter("bkColor");
        String searchDbDir = getParameter("searchdbdir");
        if (searchDbDir != null) {
            // A comma-separated list such as "db1, db2" gives the databases "db1" and "db2" after
            // trimming.
            StringTokenizer st = new StringTokenizer(searchDbDir, ",",
                false);
            while (st.hasMoreTokens()) {
                searchDatabases.addElement(st.nextToken().trim());
            }
        } else { // default database directory
            searchDatabases.addElement("JavaHelpSearch");
        }
        searchDatabases.trimToSize();

        String backup = getParameter("goback");
        int backupTmp = 0;
        // If the search engine only has one source, then the goback param
        // is respected. Otherwise the documents are assumed to all be in the same
        // srcdoc directory and thus no backup is needed.
        if (searchDatabases.size() == 1) {
            try {
                // A missing parameter passes null, which makes parseInt throw, so the catch gives
                // 0; a negative value is raised to 0 by the max below.
                backupTmp = Integer.parseInt(backup);
            } catch (Exception e) {
                backupTmp = 0;
            }
        }
        goBack = Math.max(0, backupTmp);

        if (bkColor != null) {
            try {
                // Read as hexadecimal RGB, so "FFFFFF" gives white; an unparsable value is ignored
                // and the default background is kept.
                setBackground(new Color(Integer.parseInt(bkColor, 16)));
            } catch (Exception e) {
            }
        }
        setLayout(new BorderLayout());
        // A missing parameter is joined in as the text "null".
        String confAndHits = getParameter("conf") + " " +
            getParameter("hits") +
            "          " +
            getParameter("topics");
        Color cyan = new Color(21, 207, 250);
        Label headerLabel = new Label(confAndHits);
        headerLabel.setBackground(cyan);
        Label blankLabel = new Label(" ");
        Panel upperPanel = new Panel(new BorderLayout());
        upperPanel.setBackground(cyan);
        upperPanel.add(searchButton, BorderLayout.WEST);
        upperPanel.add(blankLabel, BorderLayout.CENTER);
        Panel textPanel = new Panel(new BorderLayout());
        textPanel.add(upperPanel, BorderLayout.WEST);
        textPanel.add(criteria, BorderLayout.CENTER);
        Panel messagePanel = new Panel(new GridLayout(1, 1));
        messagePanel.add(message);
        message.setEditable(false);
        Panel topPanel = new Panel(new BorderLayout());
        topPanel.add(textPanel, BorderLayout.NORTH);
        topPanel.add(headerLabel, BorderLayout.SOUTH);
        add(topPanel, BorderLayout.NORTH);
        add(list, BorderLayout.CENTER);
        add(messagePanel, BorderLayout.SOUTH);
        // setup search engine and query
        // These are created once and reused.
        Hashtable config = new Hashtable();
        URL url = null;
        try {
            url = getCodeBase();
        } catch (Exception ex) {
            System.out.println("Problem getting codebase: " + ex);
        }
        config.put("engine", "com.sun.java.help.search.DefaultSearchEngine");

        // Create a query for each database
        for (int i = 0; i < searchDatabases.size(); i++) {
            // The same table is reused, with "data" overwritten on each pass, so the engine for
            // database i is built while "data" names database i.
            config.put("data", searchDatabases.elementAt(i));
            try {
                // If creation fails, that database is skipped and searchQueriesNum will not count
                // it.
                SearchQuery sq = new DefaultSearchEngine(url, config).createQuery();
                searchQueries.addElement(sq);
                sq.addSearchListener(this);
            } catch (Exception ex) {
                System.out.println("Problem creating search engine/query, database: " +
                    searchDatabases.elementAt(i) +
                    ", Exception: " + ex);
            }
        }
        searchQueries.trimToSize();
        searchQueriesNum = searchQueries.size();

        searchButton.addActionListener(this);
        list.addItemListener(this);
        criteria.addActionListener(this);
    }

    public void start() {
        criteria.requestFocus();
    }

    ///////////////////////////////
    // SearchListener methods
    //////////////////////////////
    public synchronized void itemsFound(SearchEvent e) {
        // The first batch after a start resets both the collection and the counter, so results
        // from an earlier search are not mixed in.
        if (startSearch) { // only this way can we tell if a new search started
            searchItemVector = new Vector();
            startSearch = false;
            queryEventCounter = 0;
        }
        Enumeration en = e.getSearchItems();
        // add these SearchItems to a vector and wait until every query
        // has reported its items.
        while (en.hasMoreElements()) {
            searchItemVector.addElement(en.nextElement());
        }
        queryEventCounter++;
        // if we got events from all queries, process search items
        if (queryEventCounter == searchQueriesNum) {
            processSearchItems(searchItemVector.elements());
        }
    }

    public void searchStarted(SearchEvent e) {
        message.setText(searchStarted);
    }

    public synchronized void searchFinished(SearchEvent e) {
        // when all searchQueries complete, then say we're done.
        if (queryEventCounter == searchQueriesNum) {
            if (finalVector.isEmpty()) {
                message.setText(nothingFound);
            } else {
                message.setText(searchEnded);
            }
        }
    }

    // 
    // ActionListener methods
    //
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == searchButton || e.getSource() == criteria) {
            // need this for searchItemEvents
            synchronized (this) {
                startSearch = true;
                for (int i = 0; i < searchQueriesNum; i++) {
                    ((SearchQuery) searchQueries.elementAt(i)).start(criteria.getText(),
                        getLocale());
                }
                return;
            }
        }
    }
    // 
    // ItemListener method
    //

    public synchronized void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            // The list and finalVector share indices, so the selected row picks its LineItem
            // directly.
            int index = list.getSelectedIndex();
            try {
                // The hit's filename is resolved against the code base after goBack segments have
                // been cut from it.
                URL url = new URL(backupUrl(getCodeBase(), goBack) +
                    ((LineItem) finalVector.elementAt(index)).getFilename());
                getAppletContext().showDocument(url, name);
            } catch (Exception ex) {
                System.out.println("Error attempting to display HTML: " + ex);
            }
        }
    }

    /**
     * Lower confidence values rank higher and get more plus signs; for example 3.2 gives "++++
     * ". Each string is padded to eight characters so the hit counts line up in the list.
     */
    private String getHML(double conf) {
        if (conf < 1.0) {
            return ("+++++   ");
        } else if (conf < 5.0) {
            return ("++++    ");
        } else if (conf < 12.5) {
            return "+++     ";
        } else if (conf < 25) {
            return "++      ";
        } else {
            return "+       ";
        }
    }

    private URL backupUrl(URL url, int backup) throws MalformedURLException {
        String urlString = url.toString();
        for (int i = 0; i < backup; i++) {
            int index = urlString.lastIndexOf('/',
                Math.max(0, (urlString.length() - 2)));
            if (index > 0) {
                urlString = urlString.substring(0, index + 1);
            }
        }
        return (new URL(urlString));
    }

    private void processSearchItems(Enumeration en) {
        // When processing the results merge all documents with the same URLs and
        // calculate confidence = MIN confidence and frequency 
        // Merge search items into hashTable based on filename (equality=filename)
        if (list.getItemCount() > 0) {
            list.select(0);
        }
        Hashtable hashTbl = new Hashtable();
        while (en.hasMoreElements()) {
            SearchItem item = (SearchItem) en.nextElement();
            // merge entries with same filenames
            if (hashTbl.get(item.getFilename()) != null) {
                LineItem li = (LineItem) hashTbl.get(item.getFilename());
                int hits = li.getHits();
                double conf = li.getConfidence();
                conf = Math.min(conf, item.getConfidence());
                hits++;
                li.setHits(hits);
                li.setConfidence(conf);
            } else {
                // The first item seen for a filename supplies the base and title that the merged
                // row keeps.
                hashTbl.put(item.getFilename(), new LineItem(item.getBase(), item.getFilename(),
                    item.getTitle(), item.getConfidence()));
            }
        }
        finalVector = new Vector();
        Enumeration mergedItems = hashTbl.elements();
        // 
        // sort the merged items by confidence, then by hit count
        //
        while (mergedItems.hasMoreElements()) {
            // Insertion sort: ascending confidence, with higher hit counts first when confidences
            // are equal. For example, an item with confidence 2.0 and 3 hits goes ahead of an
            // existing item with 2.0 and 1 hit. The input order comes from Hashtable enumeration,
            // so rows that tie on both keys have no fixed order.
            boolean lookingForPlace;
            LineItem item = (LineItem) mergedItems.nextElement();
            if (finalVector.isEmpty()) {
                finalVector.addElement(item);
            } else {
                int last = finalVector.size();
                lookingForPlace = true;
                // last is taken before the loop, and the loop ends as soon as the item is placed,
                // so one insert cannot shift the scan.
                for (int i = 0; i < last && lookingForPlace; i++) {
                    if (item.getConfidence() < ((LineItem) finalVector.elementAt(i)).getConfidence()) {
                        finalVector.insertElementAt(item, i);
                        lookingForPlace = false;
                    }
                    // If confidence numbers are the same, order by hit frequency.
                    else if (item.getConfidence() == ((LineItem) finalVector.elementAt(i)).getConfidence() &&
                        item.getHits() > ((LineItem) finalVector.elementAt(i)).getHits()) {
                        finalVector.insertElementAt(item, i);
                        lookingForPlace = false;
                    } else if (i == (last - 1)) {
                        finalVector.addElement(item);
                        lookingForPlace = false;
                    }
                }
            }
        }

        list.removeAll();
        Enumeration sortedItems = finalVector.elements();
        while (sortedItems.hasMoreElements()) {
            LineItem item = (LineItem) sortedItems.nextElement();
            // Each row is two spaces, the confidence marks, the hit count and the title.
            list.add("  " + getHML(item.getConfidence()) + item.getHits() + "   " +
                item.getTitle());
        }
        if (list.getItemCount() > 0) {
            list.select(0);
            // A synthetic SELECTED event is passed straight to itemStateChanged, so the top hit is
            // displayed at once without a click. That method is synchronized too, and it is
            // re-entered while itemsFound holds the same monitor.
            itemStateChanged(new ItemEvent(list,
                ItemEvent.ITEM_STATE_CHANGED,
                new Integer(0),
                ItemEvent.SELECTED));
        }
    }
}

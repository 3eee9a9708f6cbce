/*
 * Stand-in for the browser's Java plug-in, which hosts the applet on a web page; none runs on
 * JDK 17. It reads the page's <applet> tag and its <param> tags as a browser does, uses the
 * page's folder as code base and document base, shows the applet in a window (init(), then
 * start()) and prints on standard output each document that the applet asks the browser to
 * show. It does the host's part and no more.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost extends Frame implements AppletStub, AppletContext {

    private static final Pattern TAG = Pattern.compile("<(applet|param)\\b([^>]*)>",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile(
        "(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private Hashtable params = new Hashtable();
    private URL base = null;

    public AppletHost(File page) throws Exception {
        super(page.getName());
        base = page.getAbsoluteFile().getParentFile().toURI().toURL();
        String html = new String(Files.readAllBytes(page.toPath()), "UTF-8");
        int end = html.toLowerCase().indexOf("</applet>");
        Matcher tags = TAG.matcher(end < 0 ? html : html.substring(0, end));
        Hashtable tag = null;
        while (tags.find()) {
            Hashtable attributes = attributes(tags.group(2));
            if (tags.group(1).equalsIgnoreCase("applet")) {
                tag = attributes;
            } else if (tag != null && attributes.get("name") != null
                && attributes.get("value") != null) {
                params.put(((String) attributes.get("name")).toLowerCase(), attributes.get("value"));
            }
        }
        String code = ((String) tag.get("code")).replaceFirst("\\.class$", "");
        Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        add(applet);
        applet.init();
        setSize(Integer.parseInt((String) tag.get("width")),
            Integer.parseInt((String) tag.get("height")));
        setVisible(true);
        validate();
        applet.start();
    }

    private static Hashtable attributes(String text) {
        Hashtable attributes = new Hashtable();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            attributes.put(m.group(1).toLowerCase(), value);
        }
        return attributes;
    }

    public static void main(String[] args) throws Exception {
        new AppletHost(new File(args[0])).addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
    }

    // AppletStub
    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return (String) params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    // AppletContext: a browser would open the document; this host prints it.
    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration getApplets() {
        return new Vector().elements();
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator getStreamKeys() {
        return new Vector().iterator();
    }
}

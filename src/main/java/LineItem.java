import java.net.URL;

/**
 * One row of the result list: a document that one or more SearchItems found, with the lowest
 * confidence among them and the number of items merged into it.
 */
public class LineItem {

    private URL base = null;
    private String filename = null;
    private String title = null;
    private double confidence = 0;
    private int hits = 1;

    public LineItem(URL base, String filename, String title, double confidence) {
        this.base = base;
        this.filename = filename;
        this.title = title;
        this.confidence = confidence;
    }

    public String getFilename() {
        return filename;
    }

    public String getTitle() {
        return title;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    public int getHits() {
        return hits;
    }

    public void setHits(int hits) {
        this.hits = hits;
    }
}

package kd.bos.mc.upgrade;

import org.w3c.dom.Document;

/**
 * The description file of a patch, with the patch's path in the warehouse.
 */
public class DocPathValue {
    private final Document doc;
    private final String path;

    public DocPathValue(Document doc, String path) {
        this.doc = doc;
        this.path = path;
    }

    public Document getDoc() {
        return doc;
    }

    public String getPath() {
        return path;
    }
}

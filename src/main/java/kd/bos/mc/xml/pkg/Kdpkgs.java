package kd.bos.mc.xml.pkg;

import java.util.ArrayList;
import java.util.List;

/**
 * The description file of a patch (kdpkgs.xml): the patch's attributes, the products it brings and, for a separate
 * patch, the records it was made upon (the version each product had to have before it).
 */
public class Kdpkgs {
    private String number;
    private String name;
    private String version;
    private String isv;
    private String type;
    private String formatver;
    private List<Product> products = new ArrayList<>();
    private List<Record> records = new ArrayList<>();

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getIsv() {
        return isv;
    }

    public String getType() {
        return type;
    }

    public String getFormatver() {
        return formatver;
    }

    public List<Product> getProducts() {
        return products;
    }

    public List<Record> getRecords() {
        return records;
    }

    /** A product of the patch (&lt;product number name version displayname&gt;). */
    public static class Product {
        private String number;
        private String name;
        private String version;
        private String displayname;

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        public String getDisplayname() {
            return displayname;
        }
    }

    /** A record of the patch (&lt;record product version&gt;): the product's version it was made upon. */
    public static class Record {
        private String product;
        private String version;

        public String getProduct() {
            return product;
        }

        public String getVersion() {
            return version;
        }
    }
}

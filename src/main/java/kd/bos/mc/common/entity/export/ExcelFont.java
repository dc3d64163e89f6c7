/*
 * Holds the font name, indexed colour and boldness that ExcelExporter copies into a new POI font
 * whenever a style carrying this font is applied.
 */
package kd.bos.mc.common.entity.export;

import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * The font of cells of an Excel export.
 */
public class ExcelFont {
    private final String fontName;
    /**
     * Must be set when the font is used, since the exporter reads its index without a null check.
     */
    private final IndexedColors color;
    private final boolean bold;

    public ExcelFont(String fontName, IndexedColors color, boolean bold) {
        this.fontName = fontName;
        this.color = color;
        this.bold = bold;
    }

    public String getFontName() {
        return fontName;
    }

    public IndexedColors getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }
}

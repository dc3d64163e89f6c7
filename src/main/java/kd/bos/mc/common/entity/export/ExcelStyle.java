/*
 * Collects the optional settings that ExcelExporter turns into a new workbook cell style on each
 * call that applies it: a solid background fill, horizontal and vertical alignment, and a font. A
 * null setting is not copied, so the new style keeps its default for it.
 */
package kd.bos.mc.common.entity.export;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * The style of cells of an Excel export; what is not set (null) is left as it is.
 */
public class ExcelStyle {
    /**
     * When set, the exporter uses this colour's index as the foreground fill and sets the fill
     * pattern to solid, so the colour shows.
     */
    private IndexedColors backgroundColor;
    private HorizontalAlignment alignmentH;
    private VerticalAlignment alignmentV;
    private ExcelFont font;

    public IndexedColors getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(IndexedColors backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public HorizontalAlignment getAlignmentH() {
        return alignmentH;
    }

    public void setAlignmentH(HorizontalAlignment alignmentH) {
        this.alignmentH = alignmentH;
    }

    public VerticalAlignment getAlignmentV() {
        return alignmentV;
    }

    public void setAlignmentV(VerticalAlignment alignmentV) {
        this.alignmentV = alignmentV;
    }

    public ExcelFont getFont() {
        return font;
    }

    public void setFont(ExcelFont font) {
        this.font = font;
    }
}

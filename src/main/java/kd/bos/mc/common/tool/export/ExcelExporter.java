package kd.bos.mc.common.tool.export;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.mc.common.entity.export.ExcelStyle;

/**
 * An Excel workbook of one sheet, written cell by cell and then exported into a temporary file of the given name
 * (in a folder of its own, which FileDownloadUtil.deleteTempFile removes with it).
 */
public class ExcelExporter implements AutoCloseable {
    private final String fileName;
    private final XSSFWorkbook workbook = new XSSFWorkbook();
    private final Sheet sheet = workbook.createSheet();
    private File tempFile;

    public ExcelExporter(String fileName) {
        this.fileName = fileName;
    }

    public void createCell(String value, int row, int col) {
        cell(row, col).setCellValue(value);
    }

    /** The values in the row's cells from the first column on. */
    public void createCells(List<String> values, int row) {
        for (int col = 0; col < values.size(); col++) {
            createCell(values.get(col), row, col);
        }
    }

    public void setCellStyle(int row, int col, ExcelStyle style) {
        cell(row, col).setCellStyle(toCellStyle(style));
    }

    /** The style of every cell the row has. */
    public void setRowStyle(int row, ExcelStyle style) {
        CellStyle cellStyle = toCellStyle(style);
        row(row).forEach(cell -> cell.setCellStyle(cellStyle));
    }

    /** The heights of rows, in points, by row. */
    public void setRowHeight(Map<Integer, Float> heights) {
        heights.forEach((row, height) -> row(row).setHeightInPoints(height));
    }

    /** Merges each range {first row, last row, first column, last column}. */
    public void setCellRange(List<Integer[]> ranges) {
        ranges.forEach(r -> sheet.addMergedRegion(new CellRangeAddress(r[0], r[1], r[2], r[3])));
    }

    /** The widths of columns, in characters, by column. */
    public void setCellWidth(Map<Integer, Integer> widths) {
        widths.forEach((col, width) -> sheet.setColumnWidth(col, width * 256));
    }

    /** The row's cells wrap their text. */
    public void setRowWrapText(int row) {
        for (Cell cell : row(row)) {
            CellStyle style = workbook.createCellStyle();
            style.cloneStyleFrom(cell.getCellStyle());
            style.setWrapText(true);
            cell.setCellStyle(style);
        }
    }

    /** Writes the workbook into the temporary file. */
    public void exportExcel() throws IOException {
        tempFile = Files.createTempDirectory("mc-export-").resolve(fileName).toFile();
        try (OutputStream out = Files.newOutputStream(tempFile.toPath())) {
            workbook.write(out);
        }
    }

    public File getTempFile() {
        return tempFile;
    }

    @Override
    public void close() throws IOException {
        workbook.close();
    }

    private Row row(int row) {
        Row r = sheet.getRow(row);
        return r == null ? sheet.createRow(row) : r;
    }

    private Cell cell(int row, int col) {
        Row r = row(row);
        Cell c = r.getCell(col);
        return c == null ? r.createCell(col) : c;
    }

    private CellStyle toCellStyle(ExcelStyle style) {
        CellStyle cellStyle = workbook.createCellStyle();
        if (style.getBackgroundColor() != null) {
            cellStyle.setFillForegroundColor(style.getBackgroundColor().getIndex());
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        if (style.getAlignmentH() != null) {
            cellStyle.setAlignment(style.getAlignmentH());
        }
        if (style.getAlignmentV() != null) {
            cellStyle.setVerticalAlignment(style.getAlignmentV());
        }
        if (style.getFont() != null) {
            Font font = workbook.createFont();
            font.setFontName(style.getFont().getFontName());
            font.setColor(style.getFont().getColor().getIndex());
            font.setBold(style.getFont().isBold());
            cellStyle.setFont(font);
        }
        return cellStyle;
    }
}

/*
 * Builds in-memory spreadsheet and zip bytes shaped like tax-bureau exports for the import tests,
 * and can write any such bytes to a temporary file. xlsx lays out a fixed preamble, then a header
 * row and the data rows. zip packs several byte arrays under chosen entry names. file turns the
 * bytes into the "@"-prefixed path that the test runs read as a file reference. Each method wraps
 * IOException in UncheckedIOException, so callers need no checked handling.
 */
package kd.imc.rim.formplugin.deduction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Small tax-bureau exports for the import tests: title, taxpayer row, header row, then one row per invoice. */
final class TaxWorkbooks {
    /**
     * Header for the full-invoice layout, passed to xlsx as head; data rows must follow the same
     * column order.
     */
    static final String[] FULL = {"数电票号码", "开票日期", "销售方纳税人识别号", "购买方纳税人识别号", "价税合计", "发票票种"};
    /**
     * Five-column header for the deduction layout, passed to xlsx as head in the same way.
     */
    static final String[] DEDUCT = {"数电票号码", "开票日期", "金额", "税额", "发票票种"};

    private TaxWorkbooks() {
    }

    /**
     * The sheet layout is row 0 for the title, row 1 for the taxpayer label and number, row 2 for
     * head and row 3 + i for rows[i].
     */
    static byte[] xlsx(String taxNo, String[] head, String[]... rows) {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("发票");
            sheet.createRow(0).createCell(0).setCellValue("发票信息");
            Row taxpayer = sheet.createRow(1);
            taxpayer.createCell(0).setCellValue("纳税人识别号");
            taxpayer.createCell(1).setCellValue(taxNo);
            // Starting at r = -1 writes head through the same 3 + r arithmetic, so head lands on
            // row 2 and rows[0] on row 3 directly below it.
            for (int r = -1; r < rows.length; r++) {
                String[] values = r < 0 ? head : rows[r];
                Row row = sheet.createRow(3 + r);
                for (int c = 0; c < values.length; c++) {
                    // A null value leaves the cell uncreated, so a reader sees a missing cell
                    // rather than an empty string.
                    if (values[c] != null) {
                        row.createCell(c).setCellValue(values[c]);
                    }
                }
            }
            wb.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Arguments alternate entry name (String) and content (byte[]); an odd count throws
     * ArrayIndexOutOfBoundsException at the last name, and a wrong type throws ClassCastException.
     */
    static byte[] zip(Object... nameAndContent) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < nameAndContent.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) nameAndContent[i]));
                zip.write((byte[]) nameAndContent[i + 1]);
                zip.closeEntry();
            }
            // finish writes the zip's central directory before toByteArray reads the buffer; the
            // try-with-resources close runs only after the return value is taken.
            zip.finish();
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the bytes to a temporary file and returns the run's file reference ("@" + absolute path). */
    static String file(byte[] content, String suffix) {
        try {
            Path path = Files.createTempFile("tax", suffix);
            Files.write(path, content);
            // The file is removed only when the JVM exits, not when the test ends.
            path.toFile().deleteOnExit();
            return "@" + path.toAbsolutePath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

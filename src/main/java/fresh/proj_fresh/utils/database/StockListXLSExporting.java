package fresh.proj_fresh.utils.database;

import android.text.format.DateFormat;
import android.util.Log;

import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.utils.database.localDB.lpDB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

public class StockListXLSExporting {
    final static String TAG = "StockListXLSExporting";

    /**
     * Builds one sheet per storage location and writes them to files/shared/Fresh_Stocklist.xls,
     * overwriting any earlier export. Throws IOException if the directory or file cannot be made.
     */
    public static File GetStockListXLS() throws IOException {
        // Create a new workbook
        Log.i(TAG, "Creating Stocklist Workbook XLS...");
        Workbook workbook = new HSSFWorkbook();

        // Add three sheets to the workbook, one for each storage location
        Sheet sheetFridge = workbook.createSheet("Fridge");
        Sheet sheetFreezer = workbook.createSheet("Freezer");
        Sheet sheetCupboard = workbook.createSheet("Cupboard");

        // Add a header row (with location and headers on it)
        appendHeaderRow(workbook, sheetFridge);
        // Header rows must be written before the product rows, because products are appended at
        // the next physical row index, which starts at 2.
        appendHeaderRow(workbook, sheetCupboard);
        appendHeaderRow(workbook, sheetFreezer);

        // Get a list of the products for the three locations and sort them
        lpDB db = lpDB.getInstance();
        List<Product> fridgeProducts = db.getAllNonDeletedProductsFromLocation(Product.STORAGE_FRIDGE);
        sortProducts(fridgeProducts);
        List<Product> freezerProducts = db.getAllNonDeletedProductsFromLocation(Product.STORAGE_FREEZER);
        sortProducts(freezerProducts);
        List<Product> cupboardProducts = db.getAllNonDeletedProductsFromLocation(Product.STORAGE_CUPBOARD);
        sortProducts(cupboardProducts);

        // Add content rows to each sheet (one per product)
        appendProductsToSheet(workbook, sheetFridge, fridgeProducts);
        appendProductsToSheet(workbook, sheetFreezer, freezerProducts);
        appendProductsToSheet(workbook, sheetCupboard, cupboardProducts);

        // Add footer row (that shows the export date and time and aligns with some column lines)
        appendFooterRows(workbook, sheetFridge);
        appendFooterRows(workbook, sheetFreezer);
        appendFooterRows(workbook, sheetCupboard);

        // Set all the column definitions to appropriate sizes
        setColumnWidths(sheetFridge);
        setColumnWidths(sheetFreezer);
        setColumnWidths(sheetCupboard);

        // Verify the shared directory exists
        File sharedDir = new File(mApplication.getInstance().getApplicationContext().getFilesDir(),"shared");
        if (!(sharedDir.exists())) {
            if (!(sharedDir.mkdir())) {
                throw new IOException("Couldn't create shared directory");
            }
        }

        // Create the file
        File tempFile = new File(mApplication.getInstance().getApplicationContext().getFilesDir(),
                "shared/" + "Fresh_Stocklist.xls");
        // FileOutputStream truncates an existing file, so an earlier export is simply replaced.
        if (!(tempFile.exists())) {
            if (!(tempFile.createNewFile())) {
                throw new IOException("Couldn't create File shared/temp.xls");
            }
        }

        // Write the workbook to the directory/file
        FileOutputStream fos = new FileOutputStream(tempFile);
        try {
            workbook.write(fos);
        } finally {
            fos.close();
        }
        return tempFile;
    }

    private static void appendHeaderRow(Workbook workbook, Sheet sheet) {
        // Create the style for the header row
        CellStyle headerStyle = workbook.createCellStyle();
        // These are HSSF palette colour indexes.
        headerStyle.setFillForegroundColor((short) 50);
        headerStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
        headerStyle.setBorderBottom(HSSFCellStyle.BORDER_MEDIUM);
        // TODO add escape for too many rows in the sheet
        Row row = sheet.createRow(0);
        appendCellToRow(row, sheet.getSheetName(), headerStyle);

        row = sheet.createRow(1);
        appendCellToRow(row, "Product Name", headerStyle);
        appendCellToRow(row, "Barcode", headerStyle);
        appendCellToRow(row, "Qty", headerStyle);
        appendCellToRow(row, "Expires", headerStyle);
        appendCellToRow(row, "Notes", headerStyle);

        // Merge the sheet title across all columns
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 4));
    }

    private static void appendCellToRow(Row row, String value, CellStyle style) {
        // TODO add escape for too many columns in the sheet
        Cell c = row.createCell(row.getPhysicalNumberOfCells());
        c.setCellValue(value);
        c.setCellStyle(style);
    }

    /**
     * Writes a real date value rather than text; no caller shown uses this overload.
     */
    private static void appendCellToRow(Row row, Date value, CellStyle style) {
        // TODO add escape for too many columns in the sheet
        Cell c = row.createCell(row.getPhysicalNumberOfCells());
        c.setCellValue(value);
        c.setCellStyle(style);
    }

    private static void appendProductsToSheet(Workbook workbook, Sheet sheet, List<Product> products) {
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(mApplication.getAppContext());

        // TODO think about using a theme
        // Cell style for a middle cell
        CellStyle contentStyleMiddle = workbook.createCellStyle();
        contentStyleMiddle.setBorderBottom(HSSFCellStyle.BORDER_THIN);

        // Cell style for a left cell
        CellStyle contentStyleLeft = workbook.createCellStyle();
        contentStyleLeft.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        contentStyleLeft.setBorderLeft(HSSFCellStyle.BORDER_THIN);

        // Cell style for a right cell
        CellStyle contentStyleRight = workbook.createCellStyle();
        contentStyleRight.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        contentStyleRight.setBorderRight(HSSFCellStyle.BORDER_THIN);

        // Cell style for the expiry date
        workbook.getCreationHelper();
        CellStyle dateStyle = workbook.createCellStyle();
        dateStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        dateStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("m/d/yy"));

        CellStyle expiredStyle = workbook.createCellStyle();
        expiredStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        expiredStyle.setFillForegroundColor((short) 29);
        expiredStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);

        // Process each product
        for (Product product : products) {
            // Add a next row and parse data into cells
            Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
            appendCellToRow(row, product.displayName(), contentStyleMiddle);
            appendCellToRow(row, product.barCode, contentStyleMiddle);
            appendCellToRow(row, product.count.toString(), contentStyleMiddle);
            try {
                // The expiry must be stored as yyyy-MM-dd. On a parse failure the expiry cell
                // shows the error text, so the row keeps all five columns.
                Date expiryDate = new SimpleDateFormat("yyyy-MM-dd").parse(product.expiry);
                java.text.DateFormat locale = DateFormat.getDateFormat(mApplication.getAppContext());
                // The date is written as text formatted for the device locale, so dateStyle's
                // m/d/yy number format has no effect on it.
                String date = locale.format(expiryDate);
                if(product.getNumberDaysToExpiry()<0) {
                    appendCellToRow(row, date, expiredStyle);
                } else {
                    appendCellToRow(row, date, dateStyle);
                }
            }
            catch(Exception ex) {
                appendCellToRow(row, "Error! " + ex.getMessage(), contentStyleMiddle);
            }
            appendCellToRow(row, product.notes, contentStyleRight);
        }
    }

    private static void appendFooterRows(Workbook workbook, Sheet sheet) {
        // Add footer rows (blank & message)
        sheet.createRow(sheet.getPhysicalNumberOfRows());
        Row footer = sheet.createRow(sheet.getPhysicalNumberOfRows());

        // Bordered style for the footer message
        CellStyle blankStyle = workbook.createCellStyle();
        blankStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        blankStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
        blankStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
        blankStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);

        String currentDateString = java.text.DateFormat.getDateInstance().format(new Date());
        String currentTimeString = java.text.DateFormat.getTimeInstance().format(new Date());

        appendCellToRow(footer, "Exported from Fresh Shopping Organizer on "+currentDateString+" at "+currentTimeString, blankStyle);

        // Merge the footer message across all columns
        sheet.addMergedRegion(new CellRangeAddress(sheet.getPhysicalNumberOfRows()-1, sheet.getPhysicalNumberOfRows()-1, 0, 4));
    }

    private static void setColumnWidths(Sheet sheet) {
        // Widths are given in 1/256ths of a character, so 256 * 30 is about 30 characters.
        sheet.setColumnWidth(0, 256 * 30);  // Product Name
        sheet.setColumnWidth(1, 256 * 14);  // Barcode
        sheet.setColumnWidth(2, 256 * 3);  // Quantity
        sheet.setColumnWidth(3, 256 * 11);  // Expires
        sheet.setColumnWidth(4, 256 * 45);  // Notes
    }

    private static void sortProducts(List<Product> products) {
        // Sorts the list in place using Product's natural order.
        Collections.sort(products, new Comparator<Product>() {
            @Override
            public int compare(Product lhs, Product rhs) {
                return lhs.compareTo(rhs);
            }
        });
    }
}

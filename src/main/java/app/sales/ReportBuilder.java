package app.sales;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XMap;

/**
 * Writes a document format to a PDF file away from any window, such as the invoice PDF that is
 * filed with the invoice. The file is a temporary one that the caller reads and deletes.
 */
public class ReportBuilder implements AutoCloseable {

    private Connection connection;
    private File output;

    public void setConnection(Connection connection) { this.connection = connection; }

    /**
     * Writes the pages of the format for the given values; the key store and its password are for a
     * signature of the file, which this stand-in does not make.
     */
    public void generate(ExportFormat format, XMap params, byte[] keyStore, byte[] password, boolean print) throws IOException {
        format.setConnection(connection);
        Rectangle area = new Rectangle(ReportBase.MARGINS.left, ReportBase.MARGINS.top,
            ReportBase.A4.width - ReportBase.MARGINS.left - ReportBase.MARGINS.right,
            ReportBase.A4.height - ReportBase.MARGINS.top - ReportBase.MARGINS.bottom);
        PageSource under = format.underPages(area, params);
        PageSource main = format.openPreview(area, params);
        output = File.createTempFile("Informe_", ".pdf");
        try (DocumentFile doc = new DocumentFile(output)) {
            for (int i = 1; main != null; i++) {
                PageBox page = main.pageAt(i);
                if (page == null) break;
                doc.addPage(page, under == null ? null : under.pageAt(i));
            }
        } catch (java.sql.SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public File getOutputFile() { return output; }

    @Override
    public void close() { }
}

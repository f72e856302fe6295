/*
 * Export format for job reports. The first page comes from DeliveryNotePage and later pages from
 * ContinuationPage; buildQuery runs INF_TRABAJOSPRN with the year, department, number and format
 * from the print map. The database parameters and settings are either passed to the constructor or
 * created from the connection on the first createPageSource.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.IntSparseSet;
import lib.util.SmtpMailer;
import lib.util.XMap;

public class JobReport extends ExportFormat {
// .......... Instance variables ...............................................
    ManagementParams database;
    Settings settings;
    JobPageLayout layout;
    ArrayList items = new ArrayList();
    IntSparseSet cache = new IntSparseSet();
    SmtpMailer printer;

// .......... Constructor ......................................................
    public JobReport() {
        // Passing null leaves database and settings for createPageSource to fill.
        this(null);
    }

    public JobReport(ManagementParams database) {
        // init runs whether or not a database was given.
        init();
        if (database != null) {
            this.database = database;
            this.settings = this.database.getGeneralParams().getSettings();
        }
    }

// .......... createPageSource .................................................
    @Override
    public PageSource createPageSource(Rectangle rectangle, XMap map) 
            throws SQLException {
        // Settings are loaded together with the database, so the two are always set as a pair.
        if (database == null) {
            database = new ManagementParams(getConnection());
            settings = database.getGeneralParams().getSettings();
        }
        return new DeliveryNotePage(this, rectangle, map);
    }

// .......... createAlternatePageSource ........................................
    @Override
    public PageSource createAlternatePageSource(Rectangle rectangle, XMap map) {
        return new ContinuationPage(this, rectangle);
    }

// .......... buildQuery ...........................................
    protected SQLQuery buildQuery(XMap print) {
        SQLQuery query = createQuery("CALL INF_TRABAJOSPRN (?,?,?,?)");
        // The four values must follow the procedure's parameter order; indexes start at 1.
        int n = 1; 
        query.set(n++, print.get("ANYO"));
        query.set(n++, print.get("DEPARTAMENTO"));
        query.set(n++, print.get("NUMERO"));
        query.set(n++, print.get("FORMATO"));
        query.run();
        return query;
    }

// .......... printer .................................................
    @Override
    public SmtpMailer getPrinter() {
        return printer;
    }
}

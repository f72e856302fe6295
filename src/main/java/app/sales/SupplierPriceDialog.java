/*
 * Builds the parameter dialog of the supplier price report. The article range and family fields
 * are bound to ARTINI, ARTFIN, FAMILIA and F.NOMBRE, with code lookups that fill the name fields.
 * The second tab shows the report's own classification panel. buildQuery reads that panel, and the
 * dialog reloads it each time it is shown.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JPanel;

class SupplierPriceDialog extends FilterDialog {

    private TextField articleStart = new TextField(15);
    private TextField articleStartName = new TextField(45);
    private TextField articleEnd = new TextField(15);
    private TextField articleEndName = new TextField(45);
    private TextField familyCode = new TextField(10);
    private TextField familyName = new TextField(30);

    final SupplierPriceReport2 report;

    SupplierPriceDialog(SupplierPriceReport2 report) {
        super(report);
        this.report = report;
        setResizable(true);

        buildParamFields();
        buildLayout();
    }

    private void buildParamFields() {
        FieldMap params = getParams();
        params.bind("ARTINI", articleStart);
        params.bind("ARTFIN", articleEnd);
        params.bind("FAMILIA", familyCode);
        // The family name is bound so the printed page can show it in its family line.
        params.bind("F.NOMBRE", familyName);

        bindLookup(articleStart, articleStartName,
                "ARTICULOS", "Artículo inicio");
        bindLookup(articleEnd, articleEndName,
                "ARTICULOS", "Artículo fin");
        bindLookup(familyCode, familyName,
                "FAMILIAS", "Familia");
    }

    private void buildLayout() {
        FormPanel2 filter = new FormPanel2();
        filter.setBorder(new FormBorder("Artículo"));
        filter.addRow("Inicio:", articleStart, articleStartName);
        filter.addRow("Fin:", articleEnd, articleEndName);

        FormPanel2 options = new FormPanel2();
        options.setBorder(new FormBorder());
        options.addRow("Familia:", familyCode, familyName);
        options.addSpacing(4);
        // The destination selector comes from the report, not from this dialog.
        options.addField("Destino:", report.createDestinationSelector(true));

        JPanel data = new JPanel(new BorderLayout());
        data.add(filter, BorderLayout.NORTH);
        data.add(options, BorderLayout.CENTER);

        TabbedPane tabs = new TabbedPane();
        tabs.addTab("Datos", data);
        tabs.addTab("Clasificación de artículos", report.classPanel);

        getContentPane().add(tabs);
    }

    @Override
    public void refreshOnShow() throws ValidationException
            , EOFException, FileNotFoundException, InterruptedIOException
            , UnsupportedEncodingException, SocketException {
        super.refreshOnShow();
        // Reloaded after the base refresh, so the classification list is current each time the
        // dialog is shown.
        report.classPanel.reload();
    }

}

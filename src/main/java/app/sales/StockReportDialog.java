/*
 * Builds the parameter dialog of the stock level report. It binds each field to a parameter name
 * in the dialog's map and sets up code lookups for articles, family and warehouse. It lays out a
 * data tab next to the report's own classification panel, which it reloads each time the dialog is
 * shown. The build flag lets a caller construct the dialog without laying it out and call build
 * afterwards.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class StockReportDialog extends FilterDialog {

    protected TextField articleStart = new TextField(15);
    protected TextField articleStartName = new TextField(45);
    protected TextField articleEnd = new TextField(15);
    protected TextField articleEndName = new TextField(45);
    protected TextField familyCode = new TextField(10);
    protected TextField familyName = new TextField(30);
    protected TextField warehouseCode = new NumberField(3);
    protected TextField warehouseName = new TextField(37);
    protected CheckBox groupStocks = new CheckBox("Agrupar stocks");
    protected CheckBox splitPagesByFamily =
            new CheckBox("Separar p\u00e1ginas por familia");
    protected ChoiceField listType = new ChoiceField("Tipo de listado");

    /**
     * The owning report. Its classPanel is the one shown in the classification tab and read by
     * buildQuery.
     */
    final StockLevelReport report;

    protected StockReportDialog(StockLevelReport report, boolean build) {
        super(report);
        this.report = report;
        setResizable(true);

        listType.clearItems();
        listType.addOption("Sobre m\u00e1ximos", "STOCKMAX");
        listType.addOption("Bajo m\u00ednimos", "STOCKMIN");

        // With build false the dialog stays empty until build is called.
        if (build)
            build();
    }

    protected void build() {
        addRangeFilters();
        buildDataTab();
    }

    protected void addRangeFilters() {
        // Parameters are bound first, so the map holds every field that the pages and the row
        // source read.
        putParams(getParams());
        bindLookup(articleStart, articleStartName,
                "ARTICULOS", "Art\u00edculo inicio");
        bindLookup(articleEnd, articleEndName,
                "ARTICULOS", "Art\u00edculo fin");
        bindLookup(familyCode, familyName,
                "FAMILIAS", "Familia");
        bindLookup(warehouseCode, warehouseName,
                "ALMACENES", "Almacén");
        // Below minimums is the preselected listing.
        bindDefault(listType, "STOCKMIN");
    }

    protected void putParams(FieldMap ids) {
        ids.bind("ARTINI", articleStart);
        ids.bind("ARTFIN", articleEnd);
        ids.bind("FAMILIA", familyCode);
        // Name fields are bound too, because the page prints A.NOMBRE in its warehouse line and
        // the row source exports it. Here A.NOMBRE is the warehouse name, not the article name the
        // query returns under the same key.
        ids.bind("F.NOMBRE", familyName);
        ids.bind("ALMACEN", warehouseCode);
        ids.bind("A.NOMBRE", warehouseName);
        ids.bind("AGRUPAR", groupStocks);
        ids.bind("PAGINA", splitPagesByFamily);
        ids.bind("TIPO", listType);
    }

    protected void buildDataTab() {
        FormPanel2 top = new FormPanel2();
        top.setBorder(new FormBorder("Artículos"));
        top.addRow("Inicio:", articleStart, articleStartName);
        top.addRow("Fin:", articleEnd, articleEndName);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(top, BorderLayout.NORTH);
        panel.add(buildFamilyPanel(), BorderLayout.WEST);
        panel.add(listType, BorderLayout.CENTER);
        panel.add(report.createOutputPanel(true), BorderLayout.SOUTH);

        TabbedPane tabs = new TabbedPane();
        tabs.addTab("Datos", panel);
        tabs.addTab("Clasificación", report.classPanel);

        getContentPane().add(tabs);
    }

    protected JComponent buildFamilyPanel() {
        FormPanel2 panel = new FormPanel2();
        panel.setBorder(new FormBorder());

        panel.addRow("Familia:", familyCode, familyName);
        panel.addRow("Almacén:", warehouseCode, warehouseName);
        panel.addField("", groupStocks);
        panel.addField("", splitPagesByFamily);

        return panel;
    }

    @Override
    public void refreshOnShow() throws ValidationException
            , EOFException, FileNotFoundException, InterruptedIOException
            , UnsupportedEncodingException, SocketException {
        super.refreshOnShow();
        // The classification list is reloaded after the base refresh, each time the dialog is
        // shown.
        report.classPanel.reload();
    }

}

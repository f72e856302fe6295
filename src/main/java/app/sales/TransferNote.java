/*
 * Header form for warehouse transfer notes over TRASPASOS, saved through FRM_TRASPASOS and keyed
 * by ANYO and NUMERO. It resolves both warehouse names through ALMACENES lookups and an optional
 * budget through PRESUPUESTOS, fills year, date and exit warehouse on new notes, and links year
 * and date through the session. buildTabs needs owner.detailPanel already built, since it embeds
 * that panel's view under the header. Deleting a stored note also deletes its TRASPASOS row
 * directly after the base delete.
 */
package app.sales;

import lombok.SneakyThrows;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectEquality;
import lib.util.XDate;

public class TransferNote extends BaseForm {

    final TransferDialog owner;
    /**
     * year, number, date and both warehouse codes are package-visible because TransferLines links
     * its columns to them and passes them to FRM_TRASPLIN.
     */
    TextField year = new NumberField(4);
    TextField number = new NumberField(6);
    TextField date = new DateField();
    TextField warehouseOut = new NumberField(3);
    private TextField warehouseOutName = new TextField(40);
    TextField warehouseIn = new NumberField(3);
    private TextField warehouseInName = new TextField(40);
    private TextField budgetYear = new NumberField(4);
    private TextField budgetSeries = new TextField(2);
    private TextField budgetNumber = new NumberField(6);
    private TextField budgetDate = new DateField();
    private TextAreaPanel notes = new TextAreaPanel();
    protected TabbedPane tabs = new TabbedPane();

    protected TransferNote(TransferDialog owner, boolean init) {
        super(owner, "TRASPASOS", "Albaranes de traspaso");
        this.owner = owner;
        setProcedure("FRM_TRASPASOS");
        if (init) {
            init();
        }
    }

    protected void addColumns(FieldMap map) {
        map.bind("ANYO", year);
        map.bind("NUMERO", number);
        map.bind("FECHA", date);
        map.bind("ALMENT", warehouseIn);
        map.bind("ALMSAL", warehouseOut);
        map.bind("PRESANYO", budgetYear);
        map.bind("PRESSERIE", budgetSeries);
        map.bind("PRESNUMERO", budgetNumber);
        map.bind("OBSERV", notes);
    }

    protected void init() {
        addColumns(getFields());
        setupLinks();
    }

    protected void setupLinks() {
        setKeyColumns("ANYO,NUMERO");
        setOrderColumns("ANYO,NUMERO");

        FieldMap fields = new FieldMap();
        fields.bind("CODIGO", warehouseOut);
        fields.bind("NOMBRE", warehouseOutName);
        // The same ALMACENES table is looked up twice, once per warehouse, each lookup tied to its
        // own column, ALMSAL or ALMENT, and its own caption.
        addLookup("CODIGO", fields, "ALMACENES", "ALMSAL", "Almacén de salida");

        FieldMap fieldsIn = new FieldMap();
        fieldsIn.bind("CODIGO", warehouseIn);
        fieldsIn.bind("NOMBRE", warehouseInName);
        addLookup("CODIGO", fieldsIn, "ALMACENES", "ALMENT", "Almacén de entrada");

        FieldMap fieldsBudget = new FieldMap();
        fieldsBudget.bind("ANYO", budgetYear);
        fieldsBudget.bind("SERIE", budgetSeries);
        fieldsBudget.bind("NUMERO", budgetNumber);
        fieldsBudget.bind("FECHA", budgetDate);
        // The budget reference is keyed by ANYO, SERIE and NUMERO together and also fills
        // budgetDate, which has no TRASPASOS column of its own.
        addReference("ANYO,SERIE,NUMERO", fieldsBudget, "PRESUPUESTOS", "Presupuesto");

        // A new note gets the session's year for today's date, today's date as its default date
        // and warehouse 1 as its exit warehouse.
        setNewRecordValue(year, owner.session.yearOf(new XDate()));
        setDefaultValue(date, XDate.CURRENT);
        setRequired(warehouseIn, "Almacén de entrada");
        setRequired(warehouseOut, "Almacén de salida");
        setNewRecordValue(warehouseOut, 1);

        owner.session.linkYearAndDate(this, year, date);
        // The check is attached to warehouseIn and compares it with warehouseOut: warehouses 2 and
        // 2 fail, 2 and 3 pass.
        addValidator(warehouseIn, () -> {
            if (ObjectEquality.isEqual(warehouseIn.getObject(), warehouseOut.getObject()))
                throw new SQLException("Los almacenes de entrada y salida deben ser distintos");
        });
    }

    protected FormPanel2 buildHeader(boolean showPicker) {
        FormPanel2 panel = new FormPanel2();
        panel.setBorder(new FormBorder());
        panel.addLabeledRow("Año:", year);
        panel.addText(" Número:");
        panel.addField(number);
        panel.addText(" Fecha:");
        panel.addField(date);
        panel.addRow("Almacén de salida:", warehouseOut, warehouseOutName);
        panel.addRow("Almacén de entrada:", warehouseIn, warehouseInName);
        if (showPicker) {
            panel.addIcon(AppIcons.INFO);
            // Registers the entry warehouse field with the dialog only when the icon is shown.
            owner.registerComponents(new JComponent[]{warehouseIn});
        }
        panel.addRow("Presupuesto:", budgetYear, budgetSeries);
        panel.addField(budgetNumber);
        panel.addField(budgetDate);
        return panel;
    }

    protected void buildTabs() {
        // The tabs pane is created anew here; the lines tab embeds the detail panel's view and the
        // notes tab holds the text area.
        tabs = new TabbedPane();
        tabs.addTab("Líneas", owner.detailPanel.buildView());
        tabs.addTab("Observaciones", notes);

        JPanel view = new JPanel(new BorderLayout());
        view.add(buildHeader(true), BorderLayout.NORTH);
        view.add(tabs, BorderLayout.CENTER);
        getContentArea().add(view);
    }

    @Override
    @SneakyThrows
    public void deleteRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // Read-only forms and unsaved records skip the direct delete, but super.deleteRecord()
        // still runs in every case. It runs first: FRM_TRASPASOS deletes the lines with the header
        // and takes their stock back, so the direct delete after it finds nothing left.
        boolean stored = !isReadOnly() && !isNewRecord();
        super.deleteRecord();
        if (stored) {
            try {
                runAction(() -> {
                    Connection c = getConnection();
                    // Uses the year and number fields as the key and commits on the same
                    // connection.
                    try (PreparedStatement stOrder = c.prepareStatement("DELETE FROM TRASPASOS WHERE ANYO=? AND NUMERO=?")) {
                        stOrder.setObject(1, year.getObject());
                        stOrder.setObject(2, number.getObject());
                        stOrder.executeUpdate();
                        c.commit();
                    }
                });
                // refresh runs only after the direct delete has finished without an exception.
                refresh();
            } catch (SQLException ex) {
                throw ex;
            }
        }
    }
}

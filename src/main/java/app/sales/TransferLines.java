/*
 * Detail panel for the lines of a warehouse transfer note, over TRASPLIN with the FRM_TRASPLIN
 * procedure. Each line is keyed by ANYO, NUMERO and LINEA, has its FECHA, ALMENT and ALMSAL linked
 * to the note header, and has its article, description, boxes, units and serial managed by
 * LineBinder and SerialField. load is overridden to open a multi-serial picker for the current
 * article and send the chosen serials, with their stock units and box counts, to FRM_TRASPLIN in
 * one call before reloading the note.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.XArray;

import lombok.SneakyThrows;

public class TransferLines extends BaseAccessPanel {

    final TransferDialog owner;
    protected TextField lineNumber = new NumberField(4);
    protected TextField article = new TextField(15);
    protected TextField description = new TextField(45);
    protected SerialField series = new SerialField();
    /**
     * units and boxes are created in the constructor because units needs owner.parentForm; they
     * must exist before init, which binds them.
     */
    protected DecimalField units;
    protected NumberField boxes;

    protected TransferLines(TransferDialog owner, boolean init) {
        super(owner, "TRASPLIN", "Líneas");
        this.owner = owner;
        units = new ScaledNumberField(6, owner.parentForm, false);
        boxes = new NumberField(6, false);
        setLineNumbering(true);
        if (init) {
            init();
        }
    }

    protected void init() {
        setProcedure("FRM_TRASPLIN");
        addColumns(getFields());
        setupLinks();
        buildGrid();
    }

    protected void addColumns(FieldMap map) {
        map.addColumn("ANYO");
        map.addColumn("NUMERO");
        map.bind("ARTICULO", article);
        map.bind("ARTSERIE", series);
        map.bind("LINEA", lineNumber);
        map.bind("UNIDADES", units);
        map.bind("CAJAS", boxes);
        map.addColumn("FECHA");
        map.addColumn("ALMENT");
        map.addColumn("ALMSAL");
    }

    protected void setupLinks() {
        setLineKeyColumns("ANYO,NUMERO,LINEA");
        // The master is the note form, so owner.listPanel must be built before these lines are set
        // up.
        setMaster(owner.listPanel);
        setRequired(article, "Artículo");
        setDefaultValue(units, Numbers.ZERO);
        // FECHA, ALMENT and ALMSAL are linked to the note header fields, so each line takes the
        // note's date and warehouses.
        linkColumn("FECHA", owner.listPanel.date);
        linkColumn("ALMENT", owner.listPanel.warehouseIn);
        linkColumn("ALMSAL", owner.listPanel.warehouseOut);
        // articleData is shared by LineBinder and the serial field.
        MutableValueHolder articleData = new MutableValueHolder();
        new LineBinder(this, owner.parentForm, this.article, this.description, units, boxes, articleData);
        series.attach(this, article, articleData, owner.listPanel.warehouseOut, false);
        FormUtils.linkBoxesAndUnits(article, series, boxes, units);
        // Rejects negative counts only; null and zero pass, so -1 boxes fails with the message
        // below while 0 is accepted.
        addValidator(boxes, () -> {
            Integer count = boxes.getInteger();
            if (count != null && count < 0) {
                throw new SQLException("Las cajas no pueden ser negativas.");
            }
        });
        addValidator(units, () -> {
            java.math.BigDecimal u = units.getDecimal();
            if (u != null && u.signum() < 0) {
                throw new SQLException("Las unidades no pueden ser negativas.");
            }
        });
    }

    private void buildGrid() {
        ColumnSet columnSet = createColumnSet(7);
        columnSet.setFixedColumns(4);
        columnSet.addNumberColumn("LINEA", " Línea ", 4, "ANYO,NUMERO,LINEA");
        columnSet.addTextColumn("ARTICULO", "Artículo", 15, "ANYO,NUMERO,ARTICULO,LINEA");
        columnSet.addColumn(columnOf(description), "Descripción", 35);
        // Units use a scaled column tied to the same parent form as the units field.
        ScaledNumberField.addTableColumn(columnSet, "UNIDADES", " Unidades ", 6, owner.parentForm);
    }

    protected FormPanel2 buildHeader(boolean showPicker) {
        FormPanel2 panel = new FormPanel2();
        panel.setBorder(new FormBorder());
        panel.addCaption("Línea: ");
        panel.startRow("Artículo:");
        panel.addCaptionedField(lineNumber);
        panel.addText("  ");
        panel.addCaptionedField(article);
        panel.addField(description);
        panel.nextLine();
        panel.addLabeledRow("Serie:", series);
        panel.addText("  Cajas:");
        panel.addField(boxes);
        panel.addText("  Unidades:");
        panel.addField(units);
        if (showPicker) {
            panel.addIcon(AppIcons.INFO);
            owner.registerComponents(new JComponent[]{units});
        }
        return panel;
    }

    final JComponent buildView() {
        JPanel view = new JPanel(new BorderLayout());
        view.add(getGrid(), BorderLayout.CENTER);
        view.add(buildHeader(true), BorderLayout.SOUTH);
        return view;
    }

    @Override
    public void load() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // Loading this panel opens the serial picker through loadSerials.
        loadSerials();
    }

    @SneakyThrows
    protected void loadSerials() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // Without an article there is nothing to pick serials for.
        if (article.getObject() == null) {
            return;
        }

        FieldMap sourceFields = new FieldMap();
        // The picker is filtered by article, the note's exit warehouse and serial, with CEROUNI
        // passed as the constant false.
        sourceFields.bind("CEROUNI", new ConstantValueHolder(false));
        sourceFields.bind("ARTICULO", article);
        sourceFields.bind("ALMACEN", owner.listPanel.warehouseOut);
        sourceFields.bind("SERIE", series);
        sourceFields.addColumn("FECHAENT");
        FormDescriptor boxDesc = getApp().getForm("ArtSerAlmMultiple");
        boxDesc.open("SERIE", sourceFields, owner.isClosed());
        if (boxDesc.isConfirmed()) {
            ArrayList<FieldMap> serials = boxDesc.getSelectedRows();
            // An empty selection writes nothing and does not reload the note.
            if (!serials.isEmpty()) {
                runAction(() -> {
                    saveSerials(serials);
                });
                // Runs after runAction, so the note and its lines are read again once the
                // procedure call has finished.
                owner.listPanel.reload();
            }
        }
    }

    // Each row sent to the procedure holds the serial, its stock units and the box count.
    private void saveSerials(ArrayList<FieldMap> serials) throws SQLException {
        XArray serialData = new XArray();
        for (FieldMap rowMap : serials) {
            String serial = rowMap.getString("SERIE");
            BigDecimal stockUnits = rowMap.getDecimal("STOCKUNI");
            BigDecimal unitsPerBox = rowMap.getDecimal("A.UNICAJA");
            XArray row = new XArray(3);
            row.add(serial);
            row.add(stockUnits);
            // boxCountOrZero receives the stock units, the units per box from A.UNICAJA and 0; its
            // result is the third element of the row.
            row.add(StockLookup.boxCountOrZero(stockUnits, unitsPerBox, 0));
            serialData.add(row);
        }
        // Passes ARTSERIES as the first argument, then seven parameters in the order year, number,
        // date, entry warehouse, exit warehouse, article and the serial array.
        String sql = "CALL FRM_TRASPLIN ('ARTSERIES',?,?,?,?,?,?,?)";
        try (PreparedStatement st = getConnection().prepareStatement(sql)) {
            int nextParam = 1;
            st.setObject(nextParam++, owner.listPanel.year.getObject());
            st.setObject(nextParam++, owner.listPanel.number.getObject());
            st.setObject(nextParam++, owner.listPanel.date.getObject());
            st.setObject(nextParam++, owner.listPanel.warehouseIn.getObject());
            st.setObject(nextParam++, owner.listPanel.warehouseOut.getObject());
            st.setObject(nextParam++, article.getObject());
            st.setObject(nextParam++, serialData);
            st.executeUpdate();
        }
    }
}

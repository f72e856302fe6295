/*
 * Edits a client's tariff type, discount type and special tariff for the record its owner session
 * is on, shown beside read-only units, boxes, weight and volume. Loading and saving both call the
 * procedure DLG_TARIFACLI with one array. The array holds the owner's source id, its source value
 * as display text, the record's key values and the client code. A save adds the edited values and
 * any subclass extras. The fields are reloaded each time the dialog is shown, and a confirm
 * refreshes the owner afterwards.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.TextUtils;
import lib.util.XArray;

public class RateAssignDialog extends BaseDialog {

    private AppSession owner;
    private String clientCode;
    private TextField unitsField;
    private TextField boxesField = new NumberField(6);
    private TextField weightField = new DecimalField(9, 3);
    private TextField volumeField = new DecimalField(9, 3);
    private NumberField tarifaTypeField = new NumberField(1, false);
    private NumberField discountTypeField = new NumberField(1, false);
    private TextField tarifaSpecialField = new TextField(10);
    
    public RateAssignDialog(AppSession owner, BaseAccessPanel client, ManagementParams session, String title) {
        this(owner, client, session, title, true);
    }
    
    /**
     * Passing false lets a subclass call initUi itself once its own fields are set. Those fields
     * are still unset while this constructor runs, so overrides of setupRules or buildForm would
     * see them empty.
     */
    protected RateAssignDialog(AppSession owner, BaseAccessPanel client, ManagementParams session, String title, boolean initUi) {
        super(owner.getFrame(), title);
        this.owner = owner;
        clientCode = client.getCode();
        // Built here rather than as a field initializer because it needs session.
        unitsField = new ScaledNumberField(6, session);
        if (initUi) {
            initUi();
        }
    }
    
    protected void initUi() {
        setupRules();
        getContentPane().add(buildForm());
    }
    
    protected void setupRules() {
        addLookup(tarifaSpecialField,"TARIFAS","Tarifa especial");
        // The four totals are for display only; only the tariff fields can be edited.
        unitsField.setEnabled(false);
        boxesField.setEnabled(false);
        weightField.setEnabled(false);
        volumeField.setEnabled(false);
        // Clearing the tariff type also clears the discount type and the special tariff. A given
        // value must be 1 to 5, so 0 or 6 is rejected.
        addValidator(tarifaTypeField, () -> {
            Integer num = tarifaTypeField.getInteger();
            if (num == null) {
                discountTypeField.setValue((Object)null);
                tarifaSpecialField.setValue((Object)null);
            } else if (num < 1 || num > 5) {
                throw new SQLException("La tarifa debe ser entre 1 y 5.");
            }
        });
        // The discount type may stay empty, but when given it must also be 1 to 5.
        addValidator(discountTypeField, () -> {
            Integer num = discountTypeField.getInteger();
            if (num != null) {
                if (num < 1 || num > 5) {
                    throw new SQLException("El descuento debe ser entre 1 y 5.");
                }
            }
        });
    }
    
    protected FormPanel2 buildForm() {
        FormPanel2 form = new FormPanel2();
        form.setBorder(new FormBorder());
        form.addLeft("Unidades:", unitsField);
        form.addRight("Tipo de tarifa:", tarifaTypeField);
        form.addLeft("Cajas:", boxesField);
        form.addRight("Tipo de descuento:",discountTypeField);
        form.addLeft("Peso:", weightField);
        form.addText("Kg");
        form.addRight("Tarifa especial:", tarifaSpecialField);
        form.addWithUnit("Volumen:", volumeField, "m3");
        return form;
    }
    
    public void loadValues() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException {
        // The statement is closed when the block ends, whether or not reading the row succeeds.
        runSafely(() -> {
            try (
                PreparedStatement stmt = prepareQuery(false);
            ) {
                ResultSet rs = stmt.executeQuery();
                rs.next();
                unitsField.setValue(rs.getObject("UNIDADES"));
                boxesField.setValue(rs.getObject("CAJAS"));
                weightField.setValue(rs.getObject("PESO"));
                volumeField.setValue(rs.getObject("VOLUMEN"));
                tarifaTypeField.setValue(rs.getObject("TARIFA"));
                discountTypeField.setValue(rs.getObject("DESCUENTO"));
                tarifaSpecialField.setValue(rs.getObject("TARIFACLI"));
            }
        });
        // Focus lands on the first editable field.
        FormUtils.focus(tarifaTypeField);
    }

    /** Each opening shows the tariff and totals of the record it is opened on. */
    @Override
    @lombok.SneakyThrows
    public void onShow() {
        loadValues();
    }

    @Override
    public void confirm() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // The owner is refreshed only after the base confirm returns without an exception.
        super.confirm();
        owner.refresh();
    }

    @Override
    public void save() throws SQLException {
        try (
            PreparedStatement stmt = prepareQuery(true);
        ) {
            stmt.executeUpdate();
        }
    }
    
    private PreparedStatement prepareQuery(boolean updating) throws SQLException {
        // Load and save share one procedure call with a single array parameter. The caller must
        // close the statement, and both callers do so with try-with-resources.
        PreparedStatement stmt = getConnection().prepareStatement("CALL DLG_TARIFACLI (?)");
        XArray params = new XArray();
        params.add(owner.getSourceId());
        params.add(TextUtils.toDisplayString(owner.getSourceValue()));
        params.add(collectCodes());
        params.add(clientCode);
        // Only a save appends the three edited values, followed by any extras from onExtraParams,
        // so the array is longer when updating.
        if (updating) {
            params.add(tarifaTypeField.getObject());
            params.add(discountTypeField.getObject());
            params.add(tarifaSpecialField.getObject());
            onExtraParams(params);
        }
        stmt.setObject(1, params);
        return stmt;
    }
    
    private XArray collectCodes() {
        XArray result = new XArray();
        FieldMap map = owner.getFieldMap();
        // The values of the record's key, in the order of its columns.
        for (String key : owner.getKeyNames().split(",")) {
            result.add(map.get(key));
        }
        return result;
    }
    
    /**
     * Hook for subclasses to append further values to a save's parameters; here it adds nothing.
     */
    protected void onExtraParams(XArray params) {
    }
}

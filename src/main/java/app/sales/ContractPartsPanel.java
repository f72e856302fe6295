/*
 * Collects contract, customer, department, a generation date and an optional 'until' date. On
 * confirmation it either starts a ContractPartsTask or runs the ContratosPartes pre-report with
 * the same field map. Controls are created in the constructor before bindFields and buildLayout
 * use them. bindFields registers the keys, the lookups, a default date and a date check. The task
 * reads CONTRATO, CLIENTE, DEPARTAMENTO, FECHA and FECHAFIN by those exact keys.
 */
package app.sales;

import java.sql.SQLException;

import lib.util.XDate;
import lombok.Lombok;

class ContractPartsPanel extends BaseWindow2 {

    private NumberField contractCode;   // contract combo field
    private NumberField clientCombo;    // customer combo field
    private TextField clientText;       // customer description
    private TextField departmentField;  // department code field
    private TextField departmentText;   // department description
    private DateField generationDateField;  // generation date field
    private DateField untilDateField;       // until date field

    final ContractPartsWindow owner;

    ContractPartsPanel(ContractPartsWindow owner) {
        super(owner);
        this.owner = owner;
        contractCode = new NumberField(8);
        // Width follows the owner's session code length, so the session must be set before this
        // panel is built.
        clientCombo = new NumberField(owner.session.getCodeLength());
        clientText = new TextField(40);
        departmentField = new TextField(2);
        departmentText = new TextField(30);
        generationDateField = new DateField();
        untilDateField = new DateField();

        // bind controls
        bindFields();

        // add panel controls
        buildLayout();
    }

    /** Binds controls to fields. */
    private void bindFields() {
        FieldMap map = getFieldMap();
        map.put("CONTRATO", contractCode);
        map.put("CLIENTE", clientCombo);
        map.put("C.NOMBRE", clientText);
        map.put("DEPARTAMENTO", departmentField);
        map.put("D.NOMBRE", departmentText);
        // FECHA carries the generation date and FECHAFIN the 'until' date; the task passes them in
        // that order.
        map.put("FECHA", generationDateField);
        map.put("FECHAFIN", untilDateField);
        bindCodeLookup(contractCode, "CONTRATOS", "Contrato");
        BindingHelper.bindLookup(this, clientCombo, clientText, "CLIENTES", "Cliente");
        bindLookup(departmentField, departmentText,
            "DEPARTAMENTOS", "Departamento");
        setDefault(generationDateField, XDate.CURRENT);
        // Check on the 'until' field: an empty date passes, and a date earlier than the generation
        // date fails. For example, until day 10 with generation on day 12 fails, while day 12
        // itself passes because compareTo returns zero.
        addValidator(untilDateField, () -> {
            // the validator cannot declare checked exceptions, so they are thrown unchecked
            try {
                XDate untilDate = untilDateField.getDate();
                if (untilDate != null && untilDate.compareTo(generationDateField.getDate()) < 0) {
                    throw new SQLException("La fecha 'hasta' debe ser menor que la fecha de generación.");
                }
            } catch (Throwable t) {
                // sneakyThrow rethrows the SQLException unchanged and without wrapping, so its
                // message reaches whatever handles the failed check; the throw keyword only tells
                // the compiler the block ends here.
                throw Lombok.sneakyThrow(t);
            }
        });
    }

    /** Builds panel layout. */
    private void buildLayout() {
        FormPanel2 panel = new FormPanel2();
        panel.addRow("Contrato:", contractCode);
        panel.addCodeRow("Cliente:", clientCombo, clientText);
        panel.addCodeRow("Departamento:", departmentField, departmentText);
        panel.addRow("Fecha generación:", generationDateField);
        panel.addRow("Hasta fecha:", untilDateField);
        getContentPane().add(panel);
    }

    /** Generates calls and jobs from the selected contracts. */
    @Override
    public void accept() {

        // ask for job confirmation
        String processText = "Generar partes";
        String reportText = "Informe previo";
        String cancelText = "Cancelar";
        // The result is compared against the button labels; cancel or any other value falls
        // through both branches and nothing happens.
        String text = Dialogs.choose(this, "Contratos - Generación de partes", "Este proceso " +
            "genera los avisos y trabajos necesarios según las actuaciones definidas en " +
            "los contratos que cumplan las condiciones indicadas.\n\nEs aconsejable realizar " +
            "un informe previo para asegurarse de que la selección es correcta.\n\nPara que " +
            "sea posible deshacer este proceso será necesario realizar antes una copia de " +
            "seguridad, porque si no, se tendrán que borrar manualmente los avisos y los " +
            "trabajos generados.", new String[] { processText, reportText, cancelText },
            Dialogs.WARNING);
        if (processText.equals(text)) {

            // run job
            hideWindow();
            // The window is hidden, then the new task receives the owner and the panel's field
            // map; the task reference is not kept.
            new ContractPartsTask(owner, getFieldMap());

        } else if (reportText.equals(text)) {

            // show pre-report
            getContext().runReport("ContratosPartes", getFieldMap());
        }
    }
}

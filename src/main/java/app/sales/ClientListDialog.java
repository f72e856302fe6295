/*
 * Builds the filter dialog for the client listing: each input is bound to a parameter key in the
 * dialog's field map, the inputs are laid out on a Selección tab next to the owner's client-type
 * filter tab, and on accept the filter's choice is saved after the superclass accept. The keys
 * OPERARIO, ALTAINI, ALTAFIN, CPINI, CPFIN, OBSERV and ORDEN are read back by
 * ClientListPrint.buildQuery, and OBSERV also by ClientListWriter.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

class ClientListDialog extends FilterDialog {

  // Filtro de selección:
  private TextField operarioField;
  private TextField operarioNameField;
  private TextField startDate, endDate;
  private TextField postalStart, postalEnd;
  private ChoiceField orderCombo;

  // Campos:
  private CheckBox includeNotesCheck;
  private CheckBox separatePagesCheck;

  final ClientListPrint owner;

  //---------------------------------------------------------------------------
  
  ClientListDialog(ClientListPrint owner) {
    super(owner);

    // Assigned before buildLayout runs, since the layout asks the owner for its destination
    // selector and its type filter.
    this.owner = owner;

    // owner.config must already be set here; ClientListPrint assigns it before it creates this
    // dialog.
    operarioField = new NumberField(owner.config.codeLength());
    operarioNameField = new TextField(40);

    startDate = new DateField();
    endDate = new DateField();

    postalStart = new TextField(8, true);
    postalEnd = new TextField(8, true);

    orderCombo = new ChoiceField(false);

    includeNotesCheck = new CheckBox("Incluir observaciones");
    separatePagesCheck = new CheckBox("Separar páginas por operario");

    setResizable(true);
    // Each option's value is the column list that buildQuery appends after ORDER BY; both lists
    // start with OPERARIO, so rows stay grouped by operator whichever name order is picked.
    orderCombo.clearOptions();
    orderCombo.addOption("Nombre fiscal", "OPERARIO,NOMBREF,CODIGO");
    orderCombo.addOption("Nombre comercial", "OPERARIO,NOMBREC,CODIGO");

    bindParams();
    buildLayout();
  }

  //---------------------------------------------------------------------------

  private void bindParams() {
    FieldMap params = fieldMap();

    // A non-null operator makes buildQuery add the INDEX OPERARIO=? clause with this value.
    params.bind("OPERARIO", operarioField);
    params.bind("ALTAINI", startDate);
    params.bind("ALTAFIN", endDate);
    params.bind("CPINI", postalStart);
    params.bind("CPFIN", postalEnd);

    // When checked, buildQuery selects OBSERV and the writer adds an Observaciones column.
    params.bind("OBSERV", includeNotesCheck);
    params.bind("ORDEN", orderCombo);
    params.bind("SEPARAR", separatePagesCheck);

    // Enlaces a tablas externas:

    BindingHelper.linkLookup(this, operarioField, operarioNameField,
                    "OPERARIOS", "Operario");
  }

  //---------------------------------------------------------------------------

  private void buildLayout() {
    FormPanel2 selectionPanel = new FormPanel2();
    selectionPanel.setBorder(new FormBorder()); 
    selectionPanel.addField("Operario:", operarioField, operarioNameField);

    // Each start/end pair maps to a >= and a <= condition in buildQuery; a side whose parameter is
    // null adds no condition.
    selectionPanel.addFieldRow("F. alta inicio:", startDate);
    selectionPanel.addField(" Fin:", endDate);

    selectionPanel.addFieldRow("C. postal inicio:", postalStart);
    selectionPanel.addField(" Fin:", postalEnd);

    selectionPanel.addSpace(4);
   
    selectionPanel.addFieldRow("", includeNotesCheck);
    selectionPanel.addFieldRow("", separatePagesCheck);
    selectionPanel.addSpace(4); 
    selectionPanel.addFieldRow("Ordenación:", orderCombo);
    selectionPanel.addSpace(4); 
    selectionPanel.addFieldRow("Destino:", owner.destinationSelector(true));

    TabbedPane dialogPanel = new TabbedPane();

    dialogPanel.addTab("Selección", selectionPanel);
    dialogPanel.addTab("Clasificación de clientes", owner.clientTypeFilter);

    getContentPane().add(dialogPanel);
  }

  //---------------------------------------------------------------------------
  
  @Override
  public void accept() throws ValidationException, EOFException,
      FileNotFoundException, InterruptedIOException, 
      UnsupportedEncodingException, SocketException {

    // If super.accept throws, for example a ValidationException, the type selection below is not
    // saved.
    super.accept();

    owner.clientTypeFilter.saveSelection();
  }
}

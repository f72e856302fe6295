/*
 * Filter form for the check-letter report. It maps each input to a report parameter name and ties
 * the start and end numbers to TALONARIO lookups keyed by type, bank and series. It picks a letter
 * format from FORTALONCARTA along with the printer list and lays the inputs out in a panel. The
 * constructor creates the fields before bindFields and buildPanel run, since both read them.
 */
package app.sales;

class CheckLetterSettings extends FilterDialog
   {
   final CheckLetterPrintDialog owner;
   private ChoiceField typeChoice = new ChoiceField( false );
   private TextField bankField;
   private TextField nameField;
   private TextField serialField;
   private TextField startNumberField;
   private TextField endNumberField;
   private TextField formatField;
   private TextField formatNameField;

   CheckLetterSettings( CheckLetterPrintDialog parent )
      {
      super( parent );
      owner = parent;
      // The bank code width follows the session's code length, and format codes are two digits.
      bankField = new NumberField( parent.session.getCodeLength() );
      nameField = new TextField( 40 );
      serialField = new TextField( 4 );
      startNumberField = new NumberField( 8 );
      endNumberField = new NumberField( 8 );
      formatField = new NumberField( 2 );
      formatNameField = new TextField( 40 );
      parent.addPrinterTitle( "Impresora" );
      typeChoice.clear();
      typeChoice.addOption( "Cheques", "C" );
      typeChoice.addOption( "Pagarés", "P" );
      bindFields();
      buildPanel();
      }

   private void bindFields()
      {
      // These keys become the report parameters. nameField and formatNameField are not among them
      // and are only shown next to their codes.
      FieldMap params = getParams();
      params.put( "TIPO", typeChoice );
      params.put( "BANCO", bankField );
      params.put( "SERIE", serialField );
      params.put( "NUMINI", startNumberField );
      params.put( "NUMFIN", endNumberField );
      params.put( "FORMATO", formatField );
      //
      //  Establecer los campos en pantalla.
      //
      BindingHelper.bind( this, bankField, nameField, "BANCOS", "Banco" );
      // Each lookup gets its own map because the start and end lookups both use the NUMERO key.
      // Sharing one map would leave both bound to the same number field.
      FieldMap lookup = new FieldMap();
      lookup.put( "TIPO", typeChoice );
      lookup.put( "BANCO", bankField );
      lookup.put( "SERIE", serialField );
      lookup.put( "NUMERO", startNumberField );
      addLookup( "TIPO,BANCO,SERIE,NUMERO", lookup, "TALONARIO", "Nº Inicio" );
      addValidation( "SERIE,NUMERO", lookup, "TALONARIO" );
      lookup = new FieldMap();
      lookup.put( "TIPO", typeChoice );
      lookup.put( "BANCO", bankField );
      lookup.put( "SERIE", serialField );
      lookup.put( "NUMERO", endNumberField );
      addLookup( "TIPO,BANCO,SERIE,NUMERO", lookup, "TALONARIO", "Nº Fin" );
      // The end number is validated on NUMERO alone, while the series is checked together with the
      // start number.
      addValidation( "NUMERO", lookup, "TALONARIO" );
      addField( bankField, "Banco" );
      addField( serialField, "Serie" );
      addField( startNumberField, "Nº inicio" );
      lookup = new FieldMap();
      lookup.put( "CODIGO", formatField );
      lookup.put( "NOMBRE", formatNameField );
      lookup.put( "IMPRESORA", owner.getPrinters() );
      addSelector( "CODIGO", lookup, "FORTALONCARTA", "Formato" );
      // Format 1 is the default code.
      setDefault( formatField, 1 );
      }

   private void buildPanel()
      {
      FormPanel2 p = new FormPanel2();
      p.addRow( "Tipo:", typeChoice );
      p.addRow( "Banco:", bankField, nameField );
      p.addRow( "Serie:", serialField );
      // The end number is placed on the same row as the start number instead of getting a row of
      // its own.
      p.addLabel( " Nº inicio:" );
      p.addField( startNumberField );
      p.addLabel( " Fin:" );
      p.addField( endNumberField );
      p.addRow( "Formato:", formatField, formatNameField );
      p.addRow( "Desgino:", owner.getDestinations() );
      getContentPane().add( p );
      }
   }

/*
 * Filter form for check printing. It maps each input to a report parameter and looks up the bank's
 * contact name and its check and note format codes. It checks the start and end numbers against
 * TALONARIO and lays out the panel. The user never types the format codes; they reach the report
 * only through value holders shared between the parameters and the bank lookup.
 */
package app.sales;

import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;

class CheckPrintSettings extends FilterDialog
   {
   final CheckPrintDialog owner;
   private ChoiceField typeChoice = new ChoiceField( false );
   private TextField bankField;
   private TextField nameField;
   private TextField serialField;
   private TextField startNumberField;
   private TextField endNumberField;
   private TextField rowsField;

   CheckPrintSettings( CheckPrintDialog parent )
      {
      super( parent );
      owner = parent;
      bankField = new NumberField( parent.session.getCodeLength() );
      nameField = new TextField( 40 );
      serialField = new TextField( 4 );
      startNumberField = new NumberField( 8 );
      endNumberField = new NumberField( 8 );
      rowsField = new NumberField( 2 );
      parent.addPrinterTitle( "Impresora" );
      typeChoice.clear();
      typeChoice.addOption( "Cheques", "C" );
      typeChoice.addOption( "Pagarés", "P" );
      bindFields();
      buildPanel();
      }

   private void bindFields()
      {
      // These holders sit both in params and in the BANCOS lookup map. Whatever that lookup stores
      // under FORCHEQUE and FORPAGARE is what CheckPrintDialog.createReport later reads.
      MutableValueHolder checkFormat = new MutableValueHolder();
      MutableValueHolder promiseFormat = new MutableValueHolder();
      FieldMap params = getParams();
      params.put( "TIPO", typeChoice );
      params.put( "BANCO", bankField );
      params.put( "SERIE", serialField );
      params.put( "NUMINI", startNumberField );
      params.put( "NUMFIN", endNumberField );
      // PAGFILAS here is the first-page row count. CheckReport treats 0 as unset and rejects
      // values above the format's own PAGFILAS.
      params.put( "PAGFILAS", rowsField );
      params.put( "FORCHEQUE", checkFormat );
      params.put( "FORPAGARE", promiseFormat );

      // The constant B is sent as TIPO in the BANCOS and CONTACTOS lookups, so only entries of
      // that type match.
      ConstantValueHolder bankType = new ConstantValueHolder( "B" );
      FieldMap lookup = new FieldMap();
      lookup.put( "CODIGO", bankField );
      lookup.put( "TIPO", bankType );
      lookup.put( "FORCHEQUE", checkFormat );
      lookup.put( "FORPAGARE", promiseFormat );
      addLookup( "CODIGO", lookup, "BANCOS", "Banco" );

      lookup = new FieldMap();
      lookup.put( "TIPO", bankType );
      lookup.put( "CODIGO", bankField );
      // This lookup supplies the bank's NOMBREF into nameField, while the code itself is validated
      // against BANCOS.
      lookup.put( "NOMBREF", nameField );
      addLookup( "TIPO,CODIGO", lookup, "CONTACTOS" );
      addValidation( "CODIGO", lookup, "BANCOS" );

      // Separate maps keep NUMERO bound to the start field here and to the end field below.
      lookup = new FieldMap();
      lookup.put( "TIPO", typeChoice );
      lookup.put( "BANCO", bankField );
      lookup.put( "SERIE", serialField );
      lookup.put( "NUMERO", startNumberField );
      addLookup( "TIPO,BANCO,SERIE,NUMERO", lookup, "TALONARIO", "Nº inicio" );
      addValidation( "SERIE,NUMERO", lookup, "TALONARIO" );

      lookup = new FieldMap();
      lookup.put( "TIPO", typeChoice );
      lookup.put( "BANCO", bankField );
      lookup.put( "SERIE", serialField );
      lookup.put( "NUMERO", endNumberField );
      addLookup( "TIPO,BANCO,SERIE,NUMERO", lookup, "TALONARIO", "Nº fin" );
      addValidation( "NUMERO", lookup, "TALONARIO" );
      addField( bankField, "Banco" );
      addField( serialField, "Serie" );
      addField( startNumberField, "Nº inicio" );
      }

   private void buildPanel()
      {
      FormPanel2 p = new FormPanel2();
      p.addRow( "Tipo:", typeChoice );
      p.addRow( "Banco:", bankField, nameField );
      p.addRow( "Serie:", serialField );
      p.addLabel( " Nº inicio:" );
      p.addField( startNumberField );
      p.addLabel( " Fin:" );
      p.addField( endNumberField );
      // The row count is followed by a note that it applies to the first page when fewer rows are
      // wanted there.
      p.addRow( "Nº de filas:", rowsField );
      p.addLabel( "de la 1ª página (si hay menos)" );
      p.addRow( "Destino:", owner.getDestinations() );
      getContentPane().add( p );
      }
   }

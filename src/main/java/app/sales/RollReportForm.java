/*
 * Builds the parameter dialog for the ticket roll listing. It binds each input to a named report
 * parameter, wires lookups for the warehouse and the register, marks four fields as required and
 * lays out the visible ones.
 */
package app.sales;

import lib.util.MutableValueHolder;

class RollReportForm
extends FilterDialog {

   private TextField
      warehouseFilter = new NumberField(3),
      warehouseNameField = new TextField(40),
      registerFilter = new NumberField(2),
      registerNameField = new TextField(30),
      startDate = new DateField(),
      endDate = new DateField(),
      startPoint = new NumberField(6);
   /**
    * Holds FORMATO, the register's roll format. Only the register lookup fills it, and it is never
    * placed on the form.
    */
   private MutableValueHolder formatField =
      new MutableValueHolder();

   final RollTicketListing report;

   RollReportForm (RollTicketListing report) {
      super(report);
      this.report = report;
      defineParameters();
      buildLayout();
   }

   private void defineParameters() {

      FieldMap param = this.getParams();
      param.bind("ALMACEN",warehouseFilter);
      param.bind("CAJA",registerFilter);
      param.bind("FECHAINI",startDate);
      param.bind("FECHAFIN",endDate);
      param.bind("INICIO",startPoint);
      param.bind("FORMATO",formatField);

      addLookup(warehouseFilter,warehouseNameField,
         "ALMACENES","Almacén");

      // A register is picked by warehouse and number. The pick also copies the register's name and
      // its FORROLLO format into the bound fields.
      FieldMap lookupMap = new FieldMap();
      lookupMap.bind("ALMACEN",warehouseFilter);
      lookupMap.bind("NUMERO",registerFilter);
      lookupMap.bind("NOMBRE",registerNameField);
      lookupMap.bind("FORROLLO",formatField);
      
      addMultiLookup("ALMACEN,NUMERO",lookupMap,
         "CAJASPV","Caja");

      setRequired(warehouseFilter,"Almacén");
      setRequired(registerFilter,"Caja");
      setRequired(startDate,"Fecha Inicio");
      setRequired(endDate,"Fecha Fin");
   }

   private void buildLayout() {

      FormPanel2 fp = new FormPanel2();
      fp.addRow("Almacén:",warehouseFilter,
         warehouseNameField);
      fp.addRow("Caja:",registerFilter,
         registerNameField);
      fp.addLine("Fecha Inicio:",startDate);
      fp.addLabel(" Fin:");
      fp.addField(endDate);
      fp.addLine("Punto de Partida:",startPoint);
      fp.addGap(2);
      // The output destination field is supplied by the report, not built here.
      fp.addLine("Destino:",report.getDestinationField());

      this.getContentPane().add(fp);
   }


}

// end of file

// package:    apl
// file:       RollReportForm

/*
 * Gathers the filters for the logged-hours report: a date range, an optional operator picked by
 * code or by name search, a report date and an observations check box. initData stores them under
 * FECHAINI, FECHAFIN, OPERARIO and OBSERV, the keys TimeLogReport.queryRecords reads. buildLayout
 * then shows them together with the owner's destination choice.
 */
package app.sales;

import lib.util.XDate;

/**
 ****************************************************************************************************
 * Report parameters about logged hours.
 ****************************************************************************************************
 */

class TimeLogParamsDialog extends FilterDialog
{
 private DateField startDate,endDate,reportDate;
 private TextField operatorField,operatorSearch;
 private CheckBox observationsCheck;
 private ChoiceField destinationCombo;
 final TimeLogReport owner;

 TimeLogParamsDialog(TimeLogReport parent)
 { super(parent);
   owner=parent;
   startDate=new DateField();
   endDate=new DateField();
   reportDate=new DateField();
   // The operator code field's width comes from the session's code length.
   operatorField=new NumberField(owner.appContext.getCodeLength());
   operatorSearch=new TextField(40);
   observationsCheck=new CheckBox("Detallar observaciones");
   destinationCombo=owner.getDestinationField(true);
   initData();
   buildLayout();
 }

 private void initData()
 { FieldMap g=getFields();
   g.put("FECHAINI",startDate);
   g.put("FECHAFIN",endDate);
   g.put("FECHAINF",reportDate);
   g.put("OPERARIO",operatorField);
   g.put("OBSERV",observationsCheck);
   // Binds the code field to a lookup on OPERARIOS, with operatorSearch as its name-search
   // companion.
   BindingHelper.bindLookup(this,operatorField,operatorSearch,"OPERARIOS","Operario");
   setLabel(startDate ,"Fecha inicio"); setLabel(endDate,"Fecha fin");
   // Only the report date gets a default, the current date; the start and end dates get labels but
   // no default.
   setDefault(reportDate,XDate.CURRENT);
 }

 private void buildLayout()
 { FormPanel2 formPanel=new FormPanel2();
   formPanel.addLine ( "Fecha inicio:"  ,startDate);
   formPanel.append (" Fin:"         ,endDate);
   formPanel.addDoubleField ( "Operario:",operatorField,operatorSearch);
   formPanel.addLine ( "Fecha informe:",reportDate);
   formPanel.addSpace(4);
   formPanel.addLine ( "",observationsCheck);
   formPanel.addSpace(4);
   formPanel.addLine ( "Destino:",destinationCombo);
   getContentPane().add(formPanel);
 }
}

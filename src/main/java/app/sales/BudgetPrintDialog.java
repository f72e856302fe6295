/*
 * Collects the parameters for printing one budget: the year, series and number keys, a copy count,
 * a format code with its looked-up name, and a valuation check box. The constructor points the
 * owner's destination at "Impresora" and registers every field in the dialog's field map before
 * laying them out. Later, loadValues fills the budget keys from a caller's map and confirms the
 * dialog.
 */
package app.sales;

import lib.util.ObjectHolder;

/**
 ****************************************************************************************************
 * Dialog to print a budget.
 ****************************************************************************************************
 */

class BudgetPrintDialog extends BaseDialog2
{
 private TextField copies,format,formatName;
 private CheckBox valueCheck;
 final BudgetReport3 owner;

 /***************************************************************************************************
  * Basic constructor.
  * Default parameters for the next printing session are set.
  * @param parent Monitor for the active application.
  ***************************************************************************************************
  */

 BudgetPrintDialog(BudgetReport3 parent)
 { super(parent);
   owner=parent;
   setTitle("Presupuestos - Imprimir");
   // Runs before buildLayout adds the owner's destination choice to the form.
   parent.selectDestination("Impresora");
   copies    =new NumberField(2);
   format    =new NumberField(2);
   formatName=new TextField(40);
   valueCheck=new CheckBox("Valorar presupuesto");
   initFields();
   buildLayout();
 }

 /***************************************************************************************************
  * Define initial values for dialog fields.
  ***************************************************************************************************
  */

 private void initFields()
 { FieldMap g=getFields();
   // The three budget keys go in by name only, with no input component, and loadValues fills them
   // later.
   g.add("ANYO");
   g.add("SERIE");
   g.add("NUMERO");
   g.put("NUMCOPIAS",copies);
   g.put("FORMATO",format);
   g.put("VALORAR",valueCheck);
   // The lookup on FORPRESUP is keyed by CODIGO through the format field. It also maps NOMBRE to
   // the name field and IMPRESORA to the owner's printer field.
   FieldMap m=new FieldMap();
   m.put("CODIGO",format);
   m.put("NOMBRE",formatName);
   m.put("IMPRESORA",owner.getPrinterField());
   addLookup("CODIGO",m,"FORPRESUP","Formato");
   setDefault(copies,Integer.valueOf(0));
   setDefault(format,Integer.valueOf(1));
   setDefaultSelected(valueCheck,Boolean.valueOf(true));
   require("ANYO"); require("SERIE"); require("NUMERO");
   // The casts select the require overload that takes a field holder rather than a key name.
   require((ObjectHolder)copies);
   require((ObjectHolder)format);
 }

 /***************************************************************************************************
  * Set up the graphic layout of the dialog.
  ***************************************************************************************************
  */

 private void buildLayout()
 { FormPanel2 formPanel=new FormPanel2();
   formPanel.setBorder(new FormBorder());
   formPanel.addLine("Nº copias:",copies);
   formPanel.addDoubleField("Formato:",format,formatName);
   formPanel.addLine("",valueCheck);
   formPanel.addLine("Destino:",owner.getDestinationChoice());
   getContentPane().add(formPanel);
 }

 /***************************************************************************************************
  * Initialize some fields with the values in another field map.
  * @param v Initial user decisions are loaded from this field map.
  ***************************************************************************************************
  */

 void loadValues(FieldMap v)
 { getFields().put("ANYO",  v.get("ANYO"));
   getFields().put("SERIE", v.get("SERIE"));
   getFields().put("NUMERO",v.get("NUMERO"));
   // A null FORMATO in the source map leaves the format field as it is, which is 1 unless it was
   // changed.
   if (!v.isNull("FORMATO"))
     format.setContent(v.get("FORMATO"));
   // Runs last, once the keys and format are in place, and calls the base class version directly.
   super.confirmDialog();
 }
}

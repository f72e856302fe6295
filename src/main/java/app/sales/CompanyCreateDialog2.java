/*
 * Builds a resizable window for entering a new managed company: identity and address fields,
 * letterhead phones, period controls and a demo-data check box. initData registers each input in
 * the field map under its column key and sets defaults, and buildLayout then arranges the same
 * components. Both methods branch on the owner's withDefaults flag. When it is set they use a
 * movement level and an opening and maximum date range; otherwise they use only a year. accept
 * asks for confirmation before handing the window to a BudgetProcedureCall and closing it.
 */
package app.sales;

import java.awt.BorderLayout;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;

/**
 ****************************************************************************************************
 * Window for creating a managed company.
 ****************************************************************************************************
 */

class CompanyCreateDialog2 extends BaseWindow2
{
 TextField companyName,dniField,countryCode,address,address2,postalCode,city,province;
 TextAreaPanel phones;
 NumberField movementLevel,year;
 DateField openDate,maxDate;
 /**
  * Created here only to be passed to CreateYearDialog.setupDateRange along with the two date
  * fields.
  */
 private MutableValueHolder demoLoader;
 String pendingName;
 CheckBox demoCheck;
 final CompanyCreateDialog owner;

 CompanyCreateDialog2(CompanyCreateDialog parent)
 { super(parent);
   owner=parent;
   companyName=new TextField(40);
   dniField=new NifField();
   countryCode=new TextField(2,true);
   address=new TextField(40);
   address2=new TextField(40);
   postalCode=new TextField(8,true);
   city=new TextField(40);
   province=new TextField(40);
   phones=new TextAreaPanel(2,2);
   movementLevel=new NumberField(2);
   year=new NumberField(4);
   openDate=new DateField();
   maxDate=new DateField();
   demoLoader=new MutableValueHolder();
   demoCheck=new CheckBox("Crear empresa con datos de demostración.");
   setResizable(true);
   initData();
   buildLayout();
 }

 private void initData()
 { FieldMap g=getFields();
   g.put("EMPRESA",companyName);
   g.put("DNICIF",dniField);
   g.put("CODPAIS",countryCode);
   g.put("DOMICILIO",address);
   g.put("DOMICILIO2",address2);
   g.put("CPOSTAL",postalCode);
   g.put("POBLACION",city);
   g.put("PROVINCIA",province);
   g.put("TELEFONOS",phones);
   g.put("NIVMOV",movementLevel);
   g.put("FECHAINI",openDate);
   g.put("FECHAFIN",maxDate);
   g.put("ANYO",year);
   // Only the company name is marked required in this method, while country and movement level get
   // defaults of "ES" and 10.
   setRequired(companyName ,"Empresa");
   setDefault((ObjectHolder)countryCode ,(Object)"ES"); setDefault(movementLevel,Integer.valueOf(10));
   // Uses the same test as buildLayout, so the inputs given date ranges and level checks here are
   // the ones displayed there.
   if (owner.withDefaults)
   { CreateYearDialog.setupDateRange(this,openDate,maxDate,demoLoader);
     CreateYearDialog.validateLevel(this,movementLevel);
   }
   else
   { GregorianCalendar time=new GregorianCalendar();
     // Defaults the year to the current calendar year from the system clock and gives it the label
     // Año.
     setDefaultAndLabel(year,Integer.valueOf(time.get(GregorianCalendar.YEAR)),"Año");
   }
   // The demo option starts checked, so accept asks for the extra demo confirmation unless the
   // user clears it.
   demoCheck.setSelected(true);
 }

 private void buildLayout()
 { FormPanel2 headerPanel=new FormPanel2();
   headerPanel.setBorder(new FormBorder());
   headerPanel.addLine ( "Empresa:" ,companyName);
   headerPanel.addLine ( "DNI o CIF:",dniField);
   headerPanel.appendLabel(" País:");
   headerPanel.appendField(countryCode);
   headerPanel.appendLabel(" C. postal:");
   headerPanel.appendField(postalCode);
   headerPanel.addLine ( "Domicilio:" ,address);
   headerPanel.addLine ( "'' :" ,address2);
   headerPanel.addLine ( "Población:"   ,city);
   headerPanel.addLine ( "Provincia:"  ,province);
   FormPanel2 controlsPanel=new FormPanel2();
   controlsPanel.setBorder(new FormBorder());
   if (owner.withDefaults)
   { controlsPanel.addLine("Nivel de movimiento:",movementLevel);
     controlsPanel.addLine("Fecha de apertura:",openDate);
     controlsPanel.addLine("Fecha máxima:",maxDate);
   }
   else controlsPanel.addLine("Año:",year);
   // The phone area is placed with the CENTER constraint, between the header added to the north,
   // the controls to the west and the demo check to the south.
   JPanel phonePanel=new JPanel(new BorderLayout());
   phonePanel.add(new JLabel(" Teléfonos en membrete:"),BorderLayout.NORTH);
   phonePanel.add(phones,BorderLayout.CENTER);
   FormPanel2 creationPanel=new FormPanel2();
   creationPanel.setBorder(new FormBorder());
   creationPanel.addComponentLine(demoCheck);
   getContentPane().add(headerPanel,BorderLayout.NORTH);
   getContentPane().add(controlsPanel,BorderLayout.WEST);
   getContentPane().add(phonePanel,BorderLayout.CENTER);
   getContentPane().add(creationPanel,BorderLayout.SOUTH);
 }

 /**
  ***************************************************************************************************
  * Start the creation of the company once the opening date is confirmed.
  * It requires final confirmation if demo data are requested.
  ***************************************************************************************************
  */

 @Override
 public void accept()
 { if (demoCheck.isSelected() && !Dialogs.confirm(this,"Datos de demostración","Ha seleccionado la opción de crear la nueva empresa con datos de demostración.\n\n¿Desea continuar?","Sí","No",Dialogs.QUESTION)) return;
   if (!CreateYearDialog.confirmOpeningDate(this,openDate.getDate())) return;
   new BudgetProcedureCall(this);
   closeWindow();
 }
}

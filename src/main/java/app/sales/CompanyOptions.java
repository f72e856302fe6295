/*
 * Dialog that collects a company code and then, depending on the parent's autoOpen flag, either a
 * movement level with an opening date range or a single year. On accept it creates a ProcedureCall
 * with this dialog and closes. The constructor binds fields to parameter keys before building the
 * layout. Both steps branch on the same parent.autoOpen flag, so the fields that get defaults and
 * the fields that are shown stay in step.
 */
package app.sales;

import lib.util.MutableValueHolder;

import java.awt.BorderLayout;
import java.util.Calendar;
import java.util.GregorianCalendar;

class CompanyOptions extends BaseWindow2 {

TextField companyCode = new NumberField(4);
private TextField companyName = new TextField(40);
NumberField levelCode = new NumberField(2);
NumberField yearCode = new NumberField(4);
DateField dateFrom = new DateField(), dateTo = new DateField();

private MutableValueHolder
    companyLookup = new MutableValueHolder();

/**
 * Assigned right after super(parent) and before bindParams and buildLayout, since both read
 * parent.autoOpen.
 */
final CreateYearDialog parent;

CompanyOptions (CreateYearDialog parent) {
    super(parent);
    this.parent = parent;
    bindParams();
    buildLayout();
    }


private void bindParams () {
    FieldMap p = createParams();
    p.put ("EMPRESA", companyCode);
    p.put ("NIVMOV", levelCode);
    p.put ("FECHAINI", dateFrom);
    p.put ("FECHAFIN", dateTo);
    
    // A second map, separate from the params map, ties the lookup's CODIGO and NOMBRE columns to
    // the code and name fields for the lookup over EMPRESAS.
    FieldMap pf = new FieldMap();
    pf.put ("CODIGO", companyCode);
    pf.put ("NOMBRE", companyName);
    addLookup ("CODIGO", pf, "EMPRESAS", "Empresa");
    
    setLabel (companyCode, "Empresa");
    setDefault (levelCode, 10);
    
    if (parent.autoOpen) {
        CreateYearDialog.setupDateRange (this, dateFrom, dateTo, companyLookup);
        CreateYearDialog.validateLevel (this, levelCode);
        }
    else {
        // Without autoOpen the year field defaults to the current year from the system clock,
        // while the level and dates get no defaults here.
        GregorianCalendar c = new GregorianCalendar();
        int y = c.get(Calendar.YEAR);
        setDefault (yearCode, y, "Año");
        }
    }


private void buildLayout () {
    FormPanel2 p = new FormPanel2();
    p.setBorder (new FormBorder());
    p.add ("Empresa:", companyCode, companyName);
    this.getContentPane().add (p, BorderLayout.NORTH);
    
    if (parent.autoOpen) {
        FormPanel2 p1 = new FormPanel2();
        p1.setBorder (new FormBorder());
        p1.addField ("Nivel de movimiento:", levelCode);
        
        FormPanel2 p2 = new FormPanel2();
        p2.setBorder (new FormBorder());
        p2.addField ("Fecha de apertura:", dateFrom);
        p2.addField ("Fecha máxima:", dateTo);
        
        this.getContentPane().add (p2, BorderLayout.CENTER);
        this.getContentPane().add (p1, BorderLayout.WEST);
        }
    else p.addField ("Año:", yearCode);
    }


public @Override void accept () {
    // Returns without creating the call or closing when the opening date is not confirmed.
    // dateFrom is read even when autoOpen is false and the date fields are not on screen.
    if (CreateYearDialog.confirmOpeningDate (this, dateFrom.getDate()) == false) return;
    new ProcedureCall (this);
    this.close();
    }


} // class CompanyOptions

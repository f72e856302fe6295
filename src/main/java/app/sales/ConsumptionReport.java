/*
 * Report of article consumption, grouped either by article or by party, where the party kind is
 * CLIENTE or PROVEEDOR. The constructor derives the key and column names, labels and class-filter
 * tables from the subject and party types. The options dialog, page and export all read these, and
 * the dialog is opened last. runQuery passes the chosen filters to a single stored procedure,
 * whose result rows both output paths walk. isValued decides from user rights whether amounts may
 * be shown.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

public class ConsumptionReport extends ReportBase {             // informe de consumos
    
ManagementParams schema;
TypeFilter articleClasses, partyClasses;        // tipos de artículos y de clientes o proveedores

String subjectType;
String nameColumn;
String title;

/**
 * partyType selects the party kind only for ARTICULO subjects. For party subjects, partyKind comes
 * from the subject, and partyType is still passed to the procedure unchanged.
 */
private String partyType;
String partyKind;               // "CLIENTE" o "PROVEEDOR"
String partyTable;              // "CLIENTES" o "PROVEEDORES"
String partyLabel;              // "Cliente" o "Proveedor"
String partyLabelPlural;        // "Clientes" o "Proveedores"


public ConsumptionReport (AppContext app, ManagementParams schema, String subjectType, String partyType) {
    super (app, reportTitle(subjectType,partyType));
    this.schema = schema;
    this.subjectType = subjectType; // "CLIENTE", "PROVEEDOR" o "ARTICULO"
    this.partyType = partyType; // "CLIENTE" o "PROVEEDOR"
    // Example: subject ARTICULO with partyType PROVEEDOR gives title Artículo, nameColumn
    // T.NOMBRE, partyKind PROVEEDOR, and then table PROVEEDORES with label Proveedor.
    if (subjectType.equals("ARTICULO")) {
        title = "Artículo";
        nameColumn = "T.NOMBRE";
        if (partyType.equals("CLIENTE"))        // show/print (groups or rows ) = "Consumo de clientes por artículo"
            partyKind = "CLIENTE";
        else if (partyType.equals("PROVEEDOR"))
            partyKind = "PROVEEDOR";
        else throw new AssertionError();
        }
    else if (subjectType.equals("CLIENTE")) {   // show/print rows = "Consumo de artículos por cliente"
        title = "Cliente";
        nameColumn = "C.NOMBREF";
        partyKind = "CLIENTE";
        }
    else if (subjectType.equals("PROVEEDOR")) { // show/print rows = "Consumo de artículos por proveedor"
        title = "Proveedor";
        nameColumn = "C.NOMBREF";
        partyKind = "PROVEEDOR";
        }
    else throw new AssertionError();
    
    if (partyKind.equals("CLIENTE")) {
        partyTable = "CLIENTES";
        partyLabel = "Cliente";
        partyLabelPlural = "Clientes";
        }
    else if (partyKind.equals("PROVEEDOR")) {
        partyTable = "PROVEEDORES";
        partyLabel = "Proveedor";
        partyLabelPlural = "Proveedores";
        }
    else throw new AssertionError();

    articleClasses = new TypeFilter(app);
    articleClasses.setWidth(10);
    articleClasses.setTable("TIPOSART");
    partyClasses = new TypeFilter(app);
    partyClasses.setWidth(10);
    // The party class table is TIPOS plus the first three letters of partyKind: CLIENTE gives
    // TIPOSCLI, PROVEEDOR gives TIPOSPRO.
    partyClasses.setTable("TIPOS" + partyKind.substring(0,3));

    // Created only after every field the dialog reads has been set.
    new ConsumptionOptions(this);
    }
    
/**
 * Static because it is evaluated as the argument to super(), before the instance exists. An
 * ARTICULO subject with an unknown party type falls through to the AssertionError.
 */
private static String reportTitle (String subjectType, String partyType) {
    if (subjectType.equals("ARTICULO")) {
        if (partyType.equals("CLIENTE"))
            return("Consumo de clientes por artículo");
        if (partyType.equals("PROVEEDOR"))
            return("Consumo de proveedores por artículo");
        } 
    else if (subjectType.equals("CLIENTE"))
        return ("Consumo de artículos por cliente");
    else if (subjectType.equals("PROVEEDOR"))
        return ("Consumo de artículos por proveedor");
    
    throw new AssertionError();
    }
    
@Override
public PageSource createPage (Rectangle pageArea, Connection con, FieldMap params) {
    return new ConsumptionPage (this, pageArea, con, params);
    }
    
@Override
public ReportRows createExport (ReportOutput out, Connection con, FieldMap params) throws IOException {
    return new ConsumptionExport (this, out, con, params);
    }
    
SQLQuery runQuery (Connection con, FieldMap p) {
    // Seventeen placeholders, filled in order through the post-incremented index f. Adding a
    // parameter means changing both the placeholder list and the set sequence.
    SQLQuery q = new SQLQuery (con, "CALL INF_ART_CONSUMOS (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    int f = 1;
    q.set(f++, subjectType);
    q.set(f++, partyType);
    q.set(f++, p.get("ARTINI"));
    q.set(f++, p.get("ARTFIN"));
    q.set(f++, p.get("FAMILIA"));
    q.set(f++, p.get("FECHAINI"));
    q.set(f++, p.get("FECHAFIN"));
    q.set(f++, p.get(partyKind));
    q.set(f++, p.get("REPRESENTANTE"));
    q.set(f++, p.get("PROYECTO"));
    q.set(f++, p.get("IMPBRUTOS"));
    // DETALLAR is passed as TRUE, FALSE or null, the three choices from the options dialog.
    q.set(f++, p.get("DETALLAR"));
    q.set(f++, p.get("SUREFERENCIA"));
    q.set(f++, articleClasses.getFlag());
    q.set(f++, articleClasses.getValue());
    q.set(f++, partyClasses.getFlag());
    q.set(f++, partyClasses.getValue());
    q.run();
    return q;
    }
    
/**
 * Checks the valuation right chosen by partyKind. Any other kind throws AssertionError, which the
 * constructor already rules out.
 */
final boolean isValued () {
    UserRights r = frame().getRights();
    if (partyKind.equals("CLIENTE")) return r.hasRight("VALORAR_INF_VENTAS"); else
    if (partyKind.equals("PROVEEDOR")) return r.hasRight("VALORAR_INF_COMPRAS"); else throw new AssertionError();
    }
    
    
} // public class ConsumptionReport

package app.sales;

import java.awt.Rectangle;
import java.sql.SQLException;

import lib.util.XMap;

/**
 ****************************************************************************************************
 * Implementation of ExportFormat for document reporting.
 ****************************************************************************************************
 */

public class DocumentReportModule extends ExportFormat
{
 /** Field names of a document header. */
 FieldMap documentFields=new FieldMap(
   "DOCUMENTO",
   "FECHA",
   "CLIENTE",
   "NOMBREF",
   "NOMBREC",
   "DOMICILIO",
   "DOMICILIO2",
   "CPOSTAL",
   "POBLACION",
   "PROVINCIA",
   "PAIS",
   "TELEFONO",
   "DNICIF",
   "REFERENCIA",
   "FORMAPAGO",
   "FPOBSERV",
   "F.TIPO",
   "F.DIASVEN",
   "VACINID1",
   "VACINIM1",
   "VACFIND1",
   "VACFINM1",
   "VACINID2",
   "VACINIM2",
   "VACFIND2",
   "VACFINM2",
   "DFPAGO1",
   "DFPAGO2",
   "DTOCOM",
   "DTOESP",
   "DTOPPAG",
   "PORTES",
   "EMBALAJES",
   "IVA",
   "REQUIV",
   "MONEDA",
   "REPRESENTANTE",
   "OBSERV",
   "IVAPOR1",
   "IVAPOR2",
   "IVAPOR3",
   "IVAPOR4",
   "RETBASE",
   "RETPOR",
   "RETIMP");

 /** Field names of a document line. */
 FieldMap lineFields=new FieldMap(
   "TITULO",
   "ARTICULO",
   "NOMBRE",
   "CAJAS",
   "UNICAJA",
   "UNIDADES",
   "MEDIDA",
   "PRECIO",
   "DESCUENTO",
   "NETO",
   "FECHA",
   "IMPORTE",
   "IVAPOR");

 DocumentReport documentConfig;
 /**
  * No page break by default, so every page prints as an original.
  */
 int pageBreak=Integer.MAX_VALUE;
 /**
  * Indexes of sheets that are skipped when printing.
  */
 lib.util.IntSparseSet rowFilter=new lib.util.IntSparseSet();

  // Management parameters.
 ManagementParams connectionInfo;
 private Session appContext;
 Settings reportConfig;
 lib.util.SmtpMailer printerSetup;

 /**
  * With no parameters, database setup is postponed to createPage.
  */
 public DocumentReportModule()
 { this(null);
 }

 /**
  ***************************************************************************************************
  * Basic constructor.
  * @param g Information about the database connection and printing system available.
  ***************************************************************************************************
  */

 DocumentReportModule(ManagementParams g)
 { initialize();
   // Null parameters leave connection and settings unset until createPage.
   if (g!=null)
   { connectionInfo=g;
     appContext=connectionInfo.getSession();
     reportConfig=appContext.getSettings();
   }
 }

 /***************************************************************************************************
  * Set up a source page for a complete document.
  * Database parameters are set up here if they were not given before.
  ***************************************************************************************************
	*/

 @Override
 public PageSource createPage(Rectangle bounds,XMap configData) throws SQLException
 { if (connectionInfo==null)
   { connectionInfo=new ManagementParams(getSource());
     appContext=connectionInfo.getSession();
     reportConfig=appContext.getSettings();
   }
	 // Every call returns a new page source for the whole document.
	 return(new BudgetReport2(this,bounds,configData));
 }

 /***************************************************************************************************
  * Obtain a page source that prints the body of a document.
  * @param bounds Area available for printing the document.
  * @param context Field map with source page parameters.
  ***************************************************************************************************
	*/

	@Override
	public PageSource createSubPage(Rectangle bounds,XMap context)
	{ return(new DocumentPage(this,bounds));
	}

 /**
  ***************************************************************************************************
  * Obtain the printer setup.
  * @return Printer setup, if any.
  ***************************************************************************************************
  */

 @Override
 public lib.util.SmtpMailer getPrinterSetup()
 { return(printerSetup);
 }
}

/*
 * Prepares a job for billing. It refuses a job that is already invoiced or has a pre-invoice. It
 * then sets the given warehouse on every material line of the job that sits in another warehouse.
 * checkJob must pass first, because its exception ends run before any line is touched.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import data.jdbc.ConnectionBase;
import lib.util.XArray;

public class JobBillingCheck extends ConnectionBase {
    private PreparedStatement  jobStatement;
    private PreparedStatement  materialStatement;
    private WorkMaterialTable  jobLineWriter;

    @Override
    public void run(XArray args) throws SQLException
	 {
	// The arguments are year, department, job number and target warehouse, in that order.
	Iterator it = args.iterator();
	Integer year	 = (Integer) it.next();
	String department = (String) it.next();
	Integer number	  = (Integer) it.next();
	Integer  warehouse = (Integer) it.next();
		 assert !it.hasNext();

	checkJob(year, department, number);
	copyMaterials(year, department, number, warehouse); }

    private ResultSet checkJob(Integer year, String department, Integer  number)
		throws SQLException
	 {
	// Reads the job's invoice and pre-invoice references; a non-null value in either one throws.
	if (jobStatement == null)
	    jobStatement = prepareStatement2
		("SELECT EXCLUSIVE FACANYO,PREFACTURA FROM TRABAJOS" +
		 " WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");

	int i = 1;
	jobStatement.setObject(i++, year);
	jobStatement.setObject(i++, department);
	jobStatement.setObject(i++,  number);

	ResultSet rset = jobStatement.executeQuery();
	rset.next();
	if (rset.getObject("FACANYO") != null)
	    throw new SQLException("El trabajo está facturado.");
	if (rset.getObject("PREFACTURA") != null)
	    throw new SQLException("El trabajo tiene prefactura.");
	return rset; }

    private void copyMaterials(Integer year, String department,
			       Integer  number, Integer  warehouse)
		 throws SQLException
	 {
	if (materialStatement == null)
	    materialStatement = prepareStatement2
		("SELECT LINEA FROM TRABAMAT WHERE ALMACEN<>?" +
		 " ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA" +
		 " INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");
	// The writer is created once, but loadMaterialLines and setEnabled(false) run on every call.
	if (jobLineWriter == null)
	   (jobLineWriter = new WorkMaterialTable()).copyFrom(this);
					jobLineWriter.loadMaterialLines();
					// The writer is loaded and then disabled before the loop; the loop only
					// updates ALMACEN through seek and update.
					jobLineWriter.setEnabled(false);
	// Parameters follow the query text: the warehouse for ALMACEN<> comes first, then the job key
	// for the INDEX clause. Example: warehouse 2 with lines stored in warehouses 1, 2 and 3
	// returns the lines in 1 and 3, which are then set to 2.
	int i = 1;
	    materialStatement.setObject(i++, warehouse);
	    materialStatement.setObject(i++, year);
	    materialStatement.setObject(i++, department);
	    materialStatement.setObject(i++,  number );

	ResultSet rset = materialStatement.executeQuery();
	while (rset.next())
	    {
	    // Each returned line is found by the full job key plus LINEA before ALMACEN is
	    // overwritten.
	    Integer lineNumber = Integer.class.cast(rset.getObject("LINEA"));
	    jobLineWriter.seek(year, department, number, lineNumber);
	    jobLineWriter.getRow().set("ALMACEN", warehouse);
	    jobLineWriter.update();
	    }
	}

    @Override
    public void close() throws SQLException
	 {
	closeResource(jobStatement  );
	      jobStatement	 = null;
	closeResource(materialStatement  );
	      materialStatement  = null;
	closeResource(jobLineWriter    ); }
}

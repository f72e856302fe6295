/*
 * Exports Model 200 as a background task. It calls the MODELO_200 stored procedure with the
 * balance type, the year and two month dates, then writes the TEXTO column of the first result row
 * to the chosen file after an XML declaration.
 */
package app.sales;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class Model200XmlTask extends BackgroundTask {
	
	private Integer balanceType;
	private File targetFile;

	final Model200Window owner;
	
	Model200XmlTask(Model200Window owner, Integer balanceType, File targetFile) {
		super(owner);
		
		this.owner = owner;
		this.balanceType = balanceType;
		this.targetFile = targetFile;
	}
	
	@Override
	public void execute() throws IOException, SQLException {
		
		try (PreparedStatement p = getConnection().prepareStatement(
				"CALL MODELO_200 (?,?,?,?)")) {
			
			// Parameters follow the procedure's order: balance type, year, and the month dates at
			// 0 and 12.
			int j = 1;
			p.setObject(j++, balanceType);
			p.setObject(j++, owner.company.getYear());        
			p.setObject(j++, owner.company.getMonthDate(0));
			p.setObject(j++, owner.company.getMonthDate(12));
			
			ResultSet set = p.executeQuery();
			
			// Only the first row is used; its TEXTO column holds the whole XML body.
			set.next();
			writeXml(set);
		}
	}
	
	private void writeXml(ResultSet set) throws IOException, SQLException {
		
		String message = set.getString("TEXTO");
		// The same encoding name is used both for the writer and in the declaration, so the file's
		// bytes match what it declares.
		String encoding = "ISO-8859-1";
		
		// Try-with-resources closes the writer even if a write fails. FileOutputStream overwrites
		// any existing file.
		try (Writer w = new OutputStreamWriter(new FileOutputStream(
				targetFile), encoding)) {
			w.write("<?xml version=\"1.0\" ");
			w.write("encoding=\"" + encoding + "\"?>");
			w.write(message);
		}
	}
}

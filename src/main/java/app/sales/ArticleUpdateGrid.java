/*
 * Grid whose record updates go through the FRM_ARTICULOS procedure, on a second connection kept
 * apart from the one given to the base grid. updateRecord sends one map holding CODIGO and only
 * the listed tariff fields, and checked SQL errors are rethrown without being declared.
 */
package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;

import lib.util.XMap;
import lombok.SneakyThrows;

class ArticleUpdateGrid extends FormGrid {
	
	final ManualPriceUpdateWindow owner;
	final Connection connection;
	
	ArticleUpdateGrid(
		ManualPriceUpdateWindow owner,
		int toolBar,
		Connection connection1,
		String table,
		String sortBy,
		int autoNumber,
		Connection connection2
	) {
		super(toolBar, connection1, table, sortBy, autoNumber);
		this.owner = owner;
		this.connection = connection2;
	}
	
	@Override @SneakyThrows protected void updateRecord(FieldMap map, ArrayList tariffFields) {
		
		try (
			PreparedStatement st = connection.prepareStatement(
				"CALL FRM_ARTICULOS ('UPDATE',?)"
			)
		) {
			XMap article = new XMap();
			article.put("CODIGO",map.getValue("CODIGO"));
			for (String key : (ArrayList<String>) tariffFields) {
				article.put(key,map.getValue(key));
			}
			st.setObject(1,article);
			st.executeUpdate();
		}
	}
}

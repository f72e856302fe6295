/*
 * Imports articles into ARTICULOS from a batch of lines passed to run, and offers addArticle for a
 * single article. run reads two flags and a list of line arrays, locks ARTICULOS once, then for
 * each line looks the article up by code. A missing code is inserted with defaults taken from its
 * FAMILIAS row. An existing one is updated only when a flag asks for gross cost or prices, and any
 * column left null keeps its stored value. The four prepared statements are created on first use,
 * reused for every line, and released and cleared by close.
 */
package app.sales;

import data.jdbc.ConnectionBase;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.XArray;

public class ArticleImporter extends ConnectionBase {
	/**
	 * Each statement is prepared on first use and reused afterwards; close nulls them so a later
	 * run prepares them again.
	 */
	private PreparedStatement familyQuery;
	private PreparedStatement articleQuery;
	private PreparedStatement articleInsert;
	private PreparedStatement articleUpdate;

	@Override
	public void run(XArray array) throws SQLException {
		// The payload holds whether to overwrite the stored gross cost, whether to overwrite the
		// stored prices, and then the list of lines; the assert checks that nothing follows.
		int i=0;
		boolean costeBruto=(Boolean)array.get(i++);
		boolean precios=(Boolean)array.get(i++);
		XArray lines=(XArray)array.get(i++);
		assert array.size()==i;
		// The lock is taken once, before the loop, so the table is locked for the whole batch of
		// lookups and writes.
		lockArticles();
		for (Object object:lines) {
			int j=0;
			XArray line=(XArray)object;
			// Each line holds code, name, family, barcode, VAT type and gross cost at positions 0
			// to 5, then up to six optional prices.
			String codigo=(String)line.get(j++);
			String nombre=(String)line.get(j++);
			String familia=(String)line.get(j++);
			String cbarras=(String)line.get(j++);
			Integer tipoIva=(Integer)line.get(j++);
			BigDecimal costeBrutoVal=(BigDecimal)line.get(j++);
			// priceAt yields null past the end of the line, so an eight-value line sets pventa1
			// and pventaIva and leaves the other four null.
			BigDecimal pventa1=priceAt(line,j++);
			BigDecimal pventaIva=priceAt(line,j++);
			BigDecimal pventa2=priceAt(line,j++);
			BigDecimal pventa3=priceAt(line,j++);
			BigDecimal pventa4=priceAt(line,j++);
			BigDecimal pventa5=priceAt(line,j++);
			// The two batch flags are passed through, so they decide whether existing articles
			// change.
			upsertArticle(codigo,nombre,familia,cbarras,tipoIva,
				costeBruto,costeBrutoVal,precios,
				pventa1,pventaIva,pventa2,pventa3,pventa4,pventa5);
		}
	}

	/**
	 * With both flags false, an existing code is left untouched and only a missing one is
	 * inserted, with all prices zero.
	 */
	public void addArticle(String codigo,String nombre,String familia,String cbarras,
			Integer tipoIva,BigDecimal costeBruto) throws SQLException {
		upsertArticle(codigo,nombre,familia,cbarras,tipoIva,
			false,costeBruto,false,null,null,null,null,null,null);
	}

	private void upsertArticle(String codigo,String nombre,String familia,String cbarras,
			Integer tipoIva,boolean costeBruto,BigDecimal costeBrutoArticulo,boolean precios,
			BigDecimal pventa1Articulo,BigDecimal pventaIvaArticulo,BigDecimal pventa2Articulo,
			BigDecimal pventa3Articulo,BigDecimal pventa4Articulo,BigDecimal pventa5Articulo) throws SQLException {
		ResultSet rs=queryArticle(codigo);
		// The article result set is unadvanced, so next() both tests for existence and positions
		// it for updateArticle to read stored values.
		if (!rs.next()) insertArticle(codigo,nombre,familia,cbarras,tipoIva,
			costeBrutoArticulo,pventa1Articulo,pventaIvaArticulo,pventa2Articulo,pventa3Articulo,pventa4Articulo,pventa5Articulo);
		else if (costeBruto||precios) {
			// A null here makes valueOrStored write back the stored column. For example,
			// costeBruto true and precios false changes only COSTEBRUTO.
			if (!costeBruto) costeBrutoArticulo=null;
			if (!precios) pventa1Articulo=pventaIvaArticulo=pventa2Articulo=pventa3Articulo=pventa4Articulo=pventa5Articulo=null;
			updateArticle(codigo,rs,
				costeBrutoArticulo,pventa1Articulo,pventaIvaArticulo,pventa2Articulo,pventa3Articulo,pventa4Articulo,pventa5Articulo);
		}
	}

	private void lockArticles() throws SQLException {
		try (Statement statement=createStatement2()) {
			statement.executeUpdate("LOCK TABLE ARTICULOS IN EXCLUSIVE MODE");
		}
	}

	/**
	 * Executing articleQuery again closes the previous result set, so each result must be used
	 * before the next lookup.
	 */
	private ResultSet queryArticle(String codigo) throws SQLException {
		if (articleQuery==null)
			articleQuery=prepareStatement2("SELECT EXCLUSIVE COSTEBRUTO,PVENTA1,PVENTAIVA,PVENTA2,PVENTA3,PVENTA4,PVENTA5 FROM ARTICULOS WHERE CODIGO=?");
		articleQuery.setObject(1,codigo);
		return articleQuery.executeQuery();
	}

	void insertArticle(String codigo,String nombre,String familia,String cbarras,
			Integer tipoIva,BigDecimal costeBruto,
			BigDecimal pventa1,BigDecimal pventaIva,BigDecimal pventa2,BigDecimal pventa3,BigDecimal pventa4,BigDecimal pventa5) throws SQLException {
		// There are 38 columns, and the setObject calls below bind them in exactly this order, so
		// adding or moving a column means changing both lists.
		if (articleInsert==null) articleInsert=prepareInsert("ARTICULOS",
				"CODIGO","NOMBRE","FAMILIA","TIPOIVA","COSTEBRUTO","COSTEFIJO","COSTEMANUAL","ESCALAC","ESCALAV","MARGENV",
				"MARGEN1","MARGEN2","MARGEN3","MARGEN4","MARGEN5",
				"PVENTA1","PVENTA2","PVENTA3","PVENTA4","PVENTA5","PVENTAIVA","MEDIDA","FORARTICETIQ","FETIQN","FETIQD","FETIQT",
				"PESO","VOLUMEN","REQUIV","PSTOCKN","CBARRAS",
				"PDTRECUNI","PDTSERUNI","SERTIP","CADUCIDAD",
				"DESCRIP","WSTOCK","OCULTO");
		// An unknown family throws before anything is bound, so no row is written for it.
		ResultSet rsFam=queryFamily(familia);
		String descrip=null;
		// For example, a 60-character name keeps all 60 characters in DESCRIP and the first 45,
		// trimmed, in NOMBRE. Shorter names leave DESCRIP null.
		if (nombre!=null && nombre.length()>45) {
			// a big article description goes in the description column, we copy the beginning into the name
			descrip=nombre;
			nombre=nombre.substring(0,45).trim();
		}
		int i=1;
		articleInsert.setObject(i++,codigo);
		articleInsert.setObject(i++,nombre);
		articleInsert.setObject(i++,familia);
		articleInsert.setObject(i++,tipoIva);
		articleInsert.setObject(i++,costeBruto);
		articleInsert.setObject(i++,Numbers.ZERO); // COSTEFIJO
		articleInsert.setObject(i++,rsFam.getObject("COSTEMANUAL"));
		articleInsert.setObject(i++,rsFam.getObject("ESCALAC"));
		articleInsert.setObject(i++,rsFam.getObject("ESCALAV"));
		articleInsert.setObject(i++,rsFam.getObject("MARGENV"));
		for (int j=1;j<=5;j++) articleInsert.setObject(i++,rsFam.getObject("MARGEN"+j));
		// Prices missing from the input are stored as zero rather than null.
		articleInsert.setObject(i++,orZero(pventa1));
		articleInsert.setObject(i++,orZero(pventa2));
		articleInsert.setObject(i++,orZero(pventa3));
		articleInsert.setObject(i++,orZero(pventa4));
		articleInsert.setObject(i++,orZero(pventa5));
		articleInsert.setObject(i++,orZero(pventaIva));
		articleInsert.setObject(i++,rsFam.getObject("MEDIDA"));
		articleInsert.setObject(i++,rsFam.getObject("FORARTICETIQ"));
		articleInsert.setObject(i++,rsFam.getObject("FETIQN"));
		articleInsert.setObject(i++,rsFam.getObject("FETIQD"));
		articleInsert.setObject(i++,rsFam.getObject("FETIQT"));
		// These set PESO and VOLUMEN.
		articleInsert.setObject(i++,Numbers.ZERO);
		articleInsert.setObject(i++,Numbers.ZERO);
		articleInsert.setObject(i++,rsFam.getObject("REQUIV"));
		articleInsert.setObject(i++,rsFam.getObject("PSTOCKN"));
		articleInsert.setObject(i++,cbarras);
		// These set PDTRECUNI and PDTSERUNI.
		articleInsert.setObject(i++,Numbers.ZERO);
		articleInsert.setObject(i++,Numbers.ZERO);
		articleInsert.setObject(i++,rsFam.getObject("SERTIP"));
		articleInsert.setObject(i++,rsFam.getObject("CADUCIDAD"));
		articleInsert.setObject(i++,descrip);
		// WSTOCK and OCULTO.
		articleInsert.setObject(i++,false);
		articleInsert.setObject(i++,false);
		articleInsert.executeUpdate();
	}

	/**
	 * Returns the result set already on the family row, and throws an SQLException naming the code
	 * when there is none.
	 */
	private ResultSet queryFamily(String familia) throws SQLException {
		if (familyQuery==null) {
			StringBuilder where=new StringBuilder();
			where.append("SELECT COSTEMANUAL,ESCALAC,ESCALAV,MARGENV,");
			for (int i=1;i<=5;i++) where.append("MARGEN"+i+",");
			where.append("MEDIDA,PSTOCKN,SERTIP,CADUCIDAD,");
			where.append("FORARTICETIQ,FETIQN,FETIQD,FETIQT,REQUIV ");
			where.append("FROM FAMILIAS WHERE CODIGO=?");
			familyQuery=prepareStatement2(where.toString());
		}
		familyQuery.setObject(1,familia);
		ResultSet rs=familyQuery.executeQuery();
		if (!rs.next()) throw new SQLException("No existe la familia "+familia+".");
		return rs;
	}

	private void updateArticle(String codigo,ResultSet rsArticulo,
			BigDecimal costeBruto,
			BigDecimal pventa1,BigDecimal pventaIva,BigDecimal pventa2,BigDecimal pventa3,BigDecimal pventa4,BigDecimal pventa5) throws SQLException {
		// All seven columns are rewritten each time, and valueOrStored fills any null argument
		// from the row read by queryArticle.
		if (articleUpdate==null) articleUpdate=prepareStatement2("UPDATE ARTICULOS SET COSTEBRUTO=?,PVENTA1=?,PVENTAIVA=?,PVENTA2=?,PVENTA3=?,PVENTA4=?,PVENTA5=? WHERE CODIGO=?");
		int i=1;
		articleUpdate.setObject(i++,valueOrStored(costeBruto,rsArticulo,"COSTEBRUTO"));
		articleUpdate.setObject(i++,valueOrStored(pventa1,rsArticulo,"PVENTA1"));
		articleUpdate.setObject(i++,valueOrStored(pventaIva,rsArticulo,"PVENTAIVA"));
		articleUpdate.setObject(i++,valueOrStored(pventa2,rsArticulo,"PVENTA2"));
		articleUpdate.setObject(i++,valueOrStored(pventa3,rsArticulo,"PVENTA3"));
		articleUpdate.setObject(i++,valueOrStored(pventa4,rsArticulo,"PVENTA4"));
		articleUpdate.setObject(i++,valueOrStored(pventa5,rsArticulo,"PVENTA5"));
		articleUpdate.setObject(i++,codigo);
		// The select has just found this code, so zero updated rows is treated as an
		// AssertionError, not as an SQLException.
		if (articleUpdate.executeUpdate()==0) throw new AssertionError();
	}

	/**
	 * An index within the line whose value is null also yields null, which is treated like an
	 * absent price.
	 */
	private BigDecimal priceAt(XArray linea,int index) {
		return (index<linea.size())?(BigDecimal)linea.get(index):null;
	}

	private BigDecimal orZero(BigDecimal price) {
		return (price==null)?Numbers.ZERO:price;
	}

	private BigDecimal valueOrStored(BigDecimal value,ResultSet rsArticulo,String column) throws SQLException {
		return (value==null)?rsArticulo.getBigDecimal(column):value;
	}

	/**
	 * Clearing the fields lets this object run again, with the statements prepared afresh.
	 */
	@Override
	public void close() throws SQLException {
		closeResource(familyQuery); familyQuery=null;
		closeResource(articleQuery); articleQuery=null;
		closeResource(articleInsert); articleInsert=null;
		closeResource(articleUpdate); articleUpdate=null;
	}
}

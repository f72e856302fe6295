/*
 * Copies every article reference row of one client onto another. run reads the two client codes
 * and selects the old client's ARTICULO, REFERENCIA and CBARRAS rows. For each row it first tries
 * an update keyed on the new client and article, and inserts only when that update touched no row.
 * The three prepared statements are created on first use and reused across calls until close
 * releases them and sets them back to null, so a later run prepares them again.
 */
package app.sales;

import data.jdbc.ConnectionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

/** Copies the article references (CLIREFART) of one client to another client,
  * updating the references the new client already has and inserting the rest. */
  
public class ClientArticleRefSync extends ConnectionBase {
	/**
	 * Kept across runs; executing it again closes the ResultSet from the previous call, so a run
	 * must finish its loop before queryArticleRefs is called again.
	 */
	private PreparedStatement selectRefsStmt;
	private PreparedStatement updateRefStmt;
	private PreparedStatement insertRefStmt;

// ------------------------------------------------------------------------------------------------

	/** @param array  Two elements:
	  *   <ol>
	  *     <li> The old client code.
	  *     <li> The new client code
	  *          </ol> */
	
	@Override public void run (XArray array) throws SQLException {
		// The two codes are read by position and cast to Integer. Fewer than two elements fail in
		// next(), a non-Integer fails in the cast, and extra elements are caught only when
		// assertions are enabled.
		Iterator iter = array.iterator();
		Integer oldClient = (Integer) iter.next();
		Integer newClient = (Integer) iter.next();
		assert (iter.hasNext() == false);

		ResultSet rs = queryArticleRefs (oldClient);

		while (rs.next()) {
			String articleCode = rs.getString ("ARTICULO");
			String refCode = rs.getString ("REFERENCIA");
			String barcode = rs.getString ("CBARRAS");
			// Update first, insert as fallback, so an article the new client already has keeps one
			// row carrying the copied values. For example, old (A1, R9) over new (A1, R2) leaves
			// (A1, R9).
			if (!updateArticleRef (newClient, articleCode, refCode, barcode))
				insertArticleRef (newClient, articleCode, refCode, barcode);
			}
		}

// ------------------------------------------------------------------------------------------------

	private ResultSet queryArticleRefs (Integer oldClient) throws SQLException {
		if (selectRefsStmt == null)
			selectRefsStmt = prepareStatement2 (
				"SELECT ARTICULO,REFERENCIA,CBARRAS " +
				"FROM CLIREFART " +
				"ORDER BY CLIENTE INDEX CLIENTE=?");

		selectRefsStmt.setObject (1, oldClient);
		return selectRefsStmt.executeQuery();
		}

// ------------------------------------------------------------------------------------------------

	/** @return Whether we found and updated the reference. */
	
	private boolean updateArticleRef
		(Integer newClient, String articleCode, String refCode, String barcode)
		throws SQLException {

		if (updateRefStmt == null)
			updateRefStmt = prepareStatement2 (
				"UPDATE CLIREFART " +
				"SET REFERENCIA=?,CBARRAS=? " +
				"WHERE CLIENTE=? AND ARTICULO=?");

		int i = 1;
		updateRefStmt.setObject (i++, refCode);
		updateRefStmt.setObject (i++, barcode);
		updateRefStmt.setObject (i++, newClient);
		updateRefStmt.setObject (i++, articleCode);
		// Any positive count counts as found, even when more than one row of the new client
		// matched the article; zero makes run insert instead.
		return updateRefStmt.executeUpdate() != 0;
		}

// ------------------------------------------------------------------------------------------------
	
	private void insertArticleRef
		(Integer newClient, String articleCode, String refCode, String barcode)
		throws SQLException {

		if (insertRefStmt == null)
			insertRefStmt = prepareStatement2 (
				"INSERT INTO CLIREFART (CLIENTE,ARTICULO,REFERENCIA,CBARRAS) VALUES (?,?,?,?)");

		int i = 1;
		insertRefStmt.setObject (i++, newClient);
		insertRefStmt.setObject (i++, articleCode);
		insertRefStmt.setObject (i++, refCode);
		insertRefStmt.setObject (i++, barcode);
		insertRefStmt.executeUpdate();
		}

// ------------------------------------------------------------------------------------------------

	@Override public void close() throws SQLException {
		closeResource (selectRefsStmt);
		// Setting the fields to null after closing lets the lazy checks in the query, update and
		// insert methods prepare fresh statements if the object is used again.
		selectRefsStmt = null;
		closeResource (updateRefStmt);
		updateRefStmt = null;
		closeResource (insertRefStmt);
		insertRefStmt = null;
		}

// ------------------------------------------------------------------------------------------------
	}

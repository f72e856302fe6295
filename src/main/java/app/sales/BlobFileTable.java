/*
 * Lets a record form's rows point to stored files through a FILE code, while the file contents
 * live in a FileStore that is created on first use. Inserts store the file first and put the
 * returned code in the row. Updates replace the stored content only when a file name is given.
 * Deletes remove the row and then its file. Any action other than INSERT, UPDATE or DELETE reads a
 * file back by code. removeMatching deletes index rows and returns their codes, a list that
 * deleteFiles accepts. Prepared statements are cached in fields and released by close.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lib.util.TextUtils;
import lib.util.XArray;
import lib.util.XMap;

public class BlobFileTable extends RecordForm {

    private PreparedStatement nameStatement;
    private PreparedStatement listStatement;
    private PreparedStatement deleteStatement;
    private FileStore fileStore;
    private String queryTable;
    private String queryOrder;

    @Override
    public void execute(XArray params) throws SQLException {
	// Element 0 is the action. For read actions, element 1 is the integer code and an optional
	// Boolean at element 2 picks path mode, so ("GET", 7) streams file 7 and ("GET", 7, true)
	// returns its path.
	String sqlAction = (String) params.get(0);
	if (!"INSERT".equals(sqlAction)
		&& !"UPDATE".equals(sqlAction)
		&& !"DELETE".equals(sqlAction)) {

	    // Any other action reads a stored file by code; the optional flag
	    // returns its path instead of its contents.
	    String action = sqlAction;
	    int index = 1;
	    int code = (Integer) params.get(index++);
	    boolean check = index < params.size()
		    ? (Boolean) params.get(index++)
		    : false;

	    // Only checked when assertions are enabled; otherwise extra parameters are silently
	    // ignored.
	    assert index == params.size();
	    insertStoredFile(action, code, check);

	} else {
	    super.execute(params);
	}
    }

    @Override
    protected void defineRowType(SQLRowType theRowType) {
	super.defineRowType(theRowType);
	theRowType.add("FILENAME", Types.CHAR);
	theRowType.add("FILESIZE", Types.INTEGER);
	theRowType.add("FILEBLOB", Types.BLOB);
	// FILEPATH is filled only by read actions in path mode.
	theRowType.add("FILEPATH", Types.CHAR);
    }

    public void insertFile(XMap map,
	    String fileName, int fileLen, InputStream fileData)
	    throws SQLException {
	// The code comes from the store, so the file must exist before the row that references it is
	// inserted.
	int code = storeFile(fileName, fileLen, fileData);
	SQLRow row = getValueRow();
	// Clears values left from earlier calls before the map's entries are applied.
	row.setNulls();
	row.set(map);
	row.set("FILE", code);
	super.insert();

	// The caller gets back only the new file code.
	SQLRow rowType = getResultRow();
	rowType.setNulls();
	rowType.set("FILE", code);

	writeResult(true);
    }

    private int storeFile(String fileName, int fileLen, InputStream fileData)
	    throws SQLException {

	// Every file operation below creates the store in the same way if it is still missing.
	if (fileStore == null) {
	    fileStore = new FileStore();
	    fileStore.copyFrom(this);
	}

	return fileStore.store(fileName, fileLen, fileData);
    }

    @Override
    public void insert() throws SQLException {
	String fileName = (String) getValue("FILENAME");
	int fileLen = (Integer) getValue("FILESIZE");
	InputStream fileData = (InputStream) getValue("FILEBLOB");
	int code = storeFile(fileName, fileLen, fileData);
	SQLRow row = getValueRow();
	row.set("FILE", code);

	super.insert();
    }

    @Override
    public void update() throws SQLException {
	if (fileStore == null) {
	    fileStore = new FileStore();
	    fileStore.copyFrom(this);
	}

	String fileName = (String) getValue("FILENAME");
	// A null name leaves the stored file alone and updates only the row. Otherwise the content is
	// replaced under the row's existing code.
	if (fileName != null) {
	    int fileLen = (Integer) getValue("FILESIZE");
	    InputStream fileData = (InputStream) getValue("FILEBLOB");
	    int code = getValueRow().getInteger("FILE");
	    fileStore.replace(code, fileName, fileLen, fileData);
	}

	super.update();
    }

    @Override
    public void delete() throws SQLException {
	if (fileStore == null) {
	    fileStore = new FileStore();
	    fileStore.copyFrom(this);
	}

	int files = getKeyRow().getInt("FILE");
	// The row goes first, so if the delete throws, the file is kept.
	super.delete();
	fileStore.remove(files);
    }

    private void insertStoredFile(String action, int files, boolean toPath)
	    throws SQLException {

	beginAction(action, "FILE");

	if (fileStore == null) {
	    fileStore = new FileStore();
	    fileStore.copyFrom(this);
	}

	String fileName = lookupFileName(files);
	// The size is taken from the store, not from the table.
	int fileLen = fileStore.getSize(files, fileName);
	SQLRow row = getResultRow();
	row.setNulls();
	row.set("FILENAME", fileName);
	row.set("FILESIZE", fileLen);
	// Exactly one of FILEBLOB and FILEPATH is non-null. With toPath true, FILEBLOB is null and
	// FILEPATH holds the absolute path.
	row.set("FILEBLOB", toPath
		? null
		: fileStore.openStream(files, fileName));
	row.set("FILEPATH", toPath
		? getFilePath(files, fileName)
		: null);

	writeResult(true);
    }

    private String lookupFileName(int files) throws SQLException {
	if (nameStatement == null) {
	    StringBuilder sb = new StringBuilder();
	    // The join limits the lookup to codes referenced by this form's table. A code missing
	    // there throws instead of returning a name.
	    sb.append("SELECT F.NAME")
		    .append(" FROM ").append(getTableName()).append(",FILES F")
		    .append(" WHERE FILE=? AND FILE=F.CODE");
	    nameStatement = prepareStatement2(sb.toString());
	}

	nameStatement.setObject(1, files);
	ResultSet rs = nameStatement.executeQuery();
	try {
	    if (!rs.next())
		throw new SQLException("No se ha encontrado el documento.");
	    return rs.getString(1);
	} finally {
	    // Runs on both the return and the not-found throw.
	    rs.close();
	}
    }

    private String getFilePath(int files, String fileName) throws SQLException {
	return fileStore
		.getFile(files, fileName)
		.getAbsolutePath();
    }

    public List removeMatching(String queryTable, String queryOrder,
	    Object... index) throws SQLException {

	// Statements are cached per table and order; drop them when either changes
	if (!queryTable.equals(this.queryTable)
		|| !queryOrder.equals(this.queryOrder)) {
	    closeResource(listStatement);
	    listStatement = null;
	    closeResource(deleteStatement);
	    deleteStatement = null;
	}

	if (deleteStatement == null) {
	    StringBuilder sb = new StringBuilder();
	    sb.append("DELETE FROM DOC").append(queryTable)
		    .append(" WHERE FILE=?");
	    deleteStatement = prepareStatement2(sb.toString());
	}

	if (listStatement == null) {
	    StringBuilder sb = new StringBuilder();
	    sb.append("SELECT FILE")
		    .append(" FROM DOC").append(queryTable);

	    // FILE is added as a final sort key so rows with equal order values come back in a fixed
	    // sequence.
	    sb.append(" ORDER BY ").append(queryOrder).append(",FILE");

	    // For order "YEAR,NUM" this yields "... ORDER BY YEAR,NUM,FILE INDEX YEAR=?,NUM=?". Each
	    // index argument binds to the column in the same position.
	    String[] col = TextUtils.splitCsv(queryOrder);
	    sb.append(" INDEX ").append(col[0]).append("=?");
	    for (int i = 1; i < col.length; i++) {
		sb.append(",").append(col[i]).append("=?");
	    }

	    listStatement = prepareStatement2(sb.toString());
	    this.queryTable = queryTable;
	    this.queryOrder = queryOrder;
	}

	for (int i = 0; i < index.length; i++) {
	    listStatement.setObject(i + 1, index[i]);
	}

	ResultSet rsList = listStatement.executeQuery();
	ArrayList list = new ArrayList();

	// Rows are deleted one at a time while the list is read. If a delete affects nothing, it
	// throws, and the deletions already made stay done.
	while (rsList.next()) {
	    Integer fileCode = (Integer) rsList.getObject(1);
	    list.add(fileCode);

	    deleteStatement.setObject(1, fileCode);
	    if (deleteStatement.executeUpdate() == 0) {
		throw new SQLException("No se ha podido borrar un documento.");
	    }
	}

	return list;
    }

    public void deleteFiles(List fileList) throws SQLException {
	if (fileStore == null) {
	    fileStore = new FileStore();
	    fileStore.copyFrom(this);
	}

	// The list must hold Integer codes, as removeMatching returns.
	for (Iterator it = fileList.iterator(); it.hasNext();) {
	    Integer fileCode = (Integer) it.next();
	    fileStore.remove(fileCode.intValue());
	}
    }

    @Override
    public void close() throws SQLException {
	super.close();

	// Nulling each statement makes later use prepare it again.
	closeResource(nameStatement);
	nameStatement = null;

	closeResource(listStatement);
	listStatement = null;

	closeResource(deleteStatement);
	deleteStatement = null;

	closeQuietly(fileStore);
    }
}

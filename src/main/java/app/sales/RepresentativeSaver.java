/*
 * Saves sales representatives with extra steps around the parent's insert, update and delete.
 * After an insert or update it refuses a representative who has a zone chief while other
 * representatives name him as their zone chief, and it stores the MD5 digest of a supplied web
 * password. On delete it collects his matching document rows before the parent delete and removes
 * their files only after that delete returns.
 */
package app.sales;

import data.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import lib.util.Md5Util;

public class RepresentativeSaver extends BaseDocument {

    private PreparedStatement zoneChiefQuery;
    private PreparedStatement webPassQuery;
    private BlobFileTable documents;

    @Override
    public void insert() throws SQLException {
        super.insert();
        checkZoneChief();
        updateWebPassword();
    }

    @Override
    public void update() throws SQLException {
        super.update();
        checkZoneChief();
        updateWebPassword();
    }

    @Override
    public void delete() throws SQLException {
        // Collected before the parent delete, because loadDocuments keys the lookup on the
        // original row's CODIGO.
        List files = loadDocuments();
        super.delete();
        documents.deleteFiles(files);
    }

    /** The seller's documents (DOCCONTACTOS), deleted with him; their files go once he is gone. */
    private List loadDocuments() throws SQLException {
        // The document table is created on first use and attached to this saver; close releases it
        // and resets it.
        if (documents == null) {
            documents = new BlobFileTable();
            documents.attach(this);
        }
        return documents.removeMatching("CONTACTOS", "TIPO,CODIGO", new Object[] { "R", getOriginalRow().get("CODIGO") });
    }

    private void checkZoneChief() throws SQLException {
        SQLRow row;
        row = getTableRow("REPRESENTANTES");
        // A representative with no zone chief of his own needs no check.
        if (row.isNull("JEFEZONA")) {
            return;
        }
        if (zoneChiefQuery == null) {
            String sql
                    = "SELECT CODIGO FROM REPRESENTANTES "
                    + "ORDER BY JEFEZONA INDEX JEFEZONA=?";
            zoneChiefQuery = prepareStatement2(sql);
            // Only whether any row exists matters, so a fetch size of one is enough.
            zoneChiefQuery.setFetchSize(1);
        }
        zoneChiefQuery.setObject(1, row.get("CODIGO"));
        if (zoneChiefQuery.executeQuery().next()) {
            throw new SQLException("El representante actual está definido "
                    + "como jefe de zona en otros representantes.");
        }
    }

    private void updateWebPassword() throws SQLException {
        // With no new web password given, the stored one is left unchanged.
        if (!hasValue("WEBPASS")) {
            return;
        }
        if (webPassQuery == null) {
            String sql
                    = "UPDATE REPRESENTANTES SET WEBPASS=? WHERE CODIGO=?";
            webPassQuery = prepareStatement2(sql);
        }
        String webPass = (String) getValue("WEBPASS");
        SQLRow row = getTableRow("REPRESENTANTES");
        // The MD5 digest is stored, not the plain text.
        webPassQuery.setObject(1, Md5Util.digestString(webPass));
        webPassQuery.setObject(2, row.get("CODIGO"));
        // Zero updated rows means no representative has this code, which is raised as an error.
        if (webPassQuery.executeUpdate() == 0) {
            throw new SQLException();
        }
    }

    @Override
    public void close() throws SQLException {
        super.close();
        closeResource(zoneChiefQuery);
        zoneChiefQuery = null;
        closeResource(webPassQuery);
        webPassQuery = null;
        closeResource(documents);
        documents = null;
    }

}

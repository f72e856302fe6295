/*
 * Deletes an operator record together with related OPERCLIENTES entries keyed by its CODIGO. The
 * BlobFileTable collects those entries before the base delete, then is handed them to delete after
 * the row is gone.
 */
package app.sales;

import java.sql.SQLException;
import java.util.List;

public class OperatorClientForm extends RecordForm {
	private BlobFileTable clientManager;

	@Override
	public void delete() throws SQLException {
		List clients = loadClients();
		super.delete();
		clientManager.deleteFiles(clients);
	}

	private List loadClients() throws SQLException {
		if (clientManager == null) {
			clientManager = new BlobFileTable();
			clientManager.setOwner(this);
		}
		// The lookup has to run before super.delete() so that it can still read CODIGO from the
		// current row.
		return clientManager.removeMatching("OPERCLIENTES", "CODIGO", new Object[] { getCurrentRow().get("CODIGO") });
	}

	@Override
	public void close() throws SQLException {
		super.close();
		closeResource(clientManager);
	}
}

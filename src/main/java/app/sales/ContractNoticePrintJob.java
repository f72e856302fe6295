package app.sales;

import java.util.Set;
import java.util.TreeSet;

import lib.util.XArray;

/**
 * Emision de avisos de contratos.
 *
 */
public class ContractNoticePrintJob extends NoticePrintReport {
	
	// Avisos pendientes, cada uno como dos enteros separados por coma: "1234,56"
	private final Set pendingNotices = new TreeSet();

	
	public ContractNoticePrintJob(AppContext model) {
		
		super(model, false);
		setTitle("Contratos - Impresión de avisos");

		new InvoiceNoticePrintDialog(this);
	}
	

	/**
	 * The query is built from the pending notices set.
	 */
	@Override
	public ExportFormat createSpec() {
		return new PendingNoticeQuery(pendingNotices);
	}

	/**
	 * Informa si existen avisos pendientes.
	 */
	final boolean hasPendingNotices() {
		synchronized (pendingNotices) {
			return ! pendingNotices.isEmpty();
		}
	}

	/**
	 * Devuelve los avisos pendientes como pares de enteros.
	 */
	final XArray pendingNoticeKeys() {
		
		XArray list;
		synchronized (pendingNotices) {
			list = new XArray(pendingNotices.size());
			for (Object obj : pendingNotices) {
				String spec = (String) obj;
				String[] fields = spec.split(",");
				assert fields.length == 2;

				XArray key = new XArray(2);
				key.add(Integer.parseInt(fields[0]));
				key.add(Integer.parseInt(fields[1]));
				
				list.add(key);
			}
		}

		return list;
	}

	/**
	 * Elimina todos los avisos pendientes.
	 */
	final void clearPendingNotices() {
		synchronized (pendingNotices) {
			pendingNotices.clear();
		}
	}
}

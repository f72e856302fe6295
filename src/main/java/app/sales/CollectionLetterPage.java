package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * The letters: one for each client row of the letter query (the client's address and total),
 * listing the due items that follow it (rows without CLIENTE). A letter whose items do not fit
 * goes on over the next pages; those pages are recorded in the report's dataStore.
 */
class CollectionLetterPage extends PageSource {
	static final int ADDRESS_HEIGHT = 160;
	final CollectionLetterReport owner;
	private final SQLQuery query;
	private boolean inLetter;

	CollectionLetterPage(CollectionLetterReport owner, Rectangle bounds, Connection con, FieldMap parm) {
		super(bounds);
		this.owner = owner;
		query = owner.owner.buildLetterQuery(con, parm);
	}

	@Override
	public PageBox pageAt(int page) {
		if (!query.hasNext()) return null;
		PageBox box = toPageBox();
		Rectangle r = getBounds();
		int top = 0;
		if (inLetter)
			owner.dataStore.add(page);
		else {
			StringBuilder address = new StringBuilder();
			for (String c : new String[] { "NOMBREF", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION", "PROVINCIA", "PAIS" }) {
				String s = query.getString(c);
				if (s != null && !s.trim().isEmpty())
					address.append(address.length() == 0 || c.equals("POBLACION") ? "" : "\n").append(s.trim()).append(c.equals("CPOSTAL") ? " " : "");
			}
			box.add(new TextBlock(r.width / 2, 0, r.width / 2, ADDRESS_HEIGHT, address.toString(), FontStyle.DEFAULT));
			top = ADDRESS_HEIGHT;
			inLetter = true;
			query.next();
		}
		ReportTable table = new ReportTable(new Rectangle(0, top, r.width, r.height - top), FontStyle.DEFAULT);
		table.addColumn("FECHAVEN", FontStyle.DEFAULT, "Vencimiento", r.width / 6);
		table.addColumn("DOCUMENTO", FontStyle.DEFAULT, "Factura", r.width / 4);
		table.addColumn("FECHADOC", FontStyle.DEFAULT, "Fecha factura", r.width / 6);
		table.addColumn("IMPORTE", FontStyle.DEFAULT, "Importe", r.width / 6);
		table.addColumn("MONEDA", FontStyle.DEFAULT, "Moneda", -1);
		table.emitTitles(table.getColumns());
		while (query.hasNext() && query.get("CLIENTE") == null && table.getRemainingLines() > 0) {
			for (String c : new String[] { "FECHAVEN", "DOCUMENTO", "FECHADOC", "IMPORTE", "MONEDA" })
				table.set(c, query.get(c));
			table.emit();
			query.next();
		}
		// The next client row starts a new letter.
		if (!query.hasNext() || query.get("CLIENTE") != null)
			inLetter = false;
		box.addTable(table);
		return box;
	}
}

/*
 * Lays out collection letters one page at a time from the letter query, whose cursor is shared by
 * all calls. A client row opens a letter on a new page: the address, town and date, the text, the
 * footers and the first items. Item rows then fill a table until the page runs out. The fields
 * inLetter, total and letterPage carry an unfinished letter over to the next page, so pageAt must
 * be called for consecutive pages in order. It returns null once no rows remain.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * The letters: one for each client row of the letter query (the client's address and total),
 * listing the due items that follow it (rows without CLIENTE), in the letter format chosen
 * (FORCOBROSCARTA: town and date, text, captions, date patterns, decimal comma, footers). A letter
 * whose items do not fit goes on over the next pages; those pages are recorded in the report's
 * dataStore.
 */
class CollectionLetterPage extends PageSource {
	/**
	 * Height of the address block at the top right of a letter's first page.
	 */
	static final int ADDRESS_HEIGHT = 160;
	/**
	 * Height of one text line; every vertical position is a multiple of it.
	 */
	static final int LINE = 16;
	final CollectionLetterReport owner;
	private final SQLQuery query;
	private final Map<String, String> format = new HashMap<>();
	private final String date;
	private final DateFormatter dates;
	private final AmountFormatter amounts = new AmountFormatter(10, 2);
	/**
	 * True from a letter's client row until its total is printed; the next page is then a
	 * continuation page of the same letter.
	 */
	private boolean inLetter;
	/**
	 * The client row's summed IMPORTE, printed as the letter's total after its last item.
	 */
	private BigDecimal total;
	/**
	 * Page number within the current letter: 1 on its first page, raised on each continuation
	 * page.
	 */
	private int letterPage;

	CollectionLetterPage(CollectionLetterReport owner, Rectangle bounds, Connection con, FieldMap parm) {
		super(bounds);
		this.owner = owner;
		SQLQuery form = new SQLQuery(con, "SELECT * FROM FORCOBROSCARTA WHERE CODIGO=?");
		form.set(1, parm.get("FORMATO"));
		form.run();
		// With no format row the map stays empty, so every caption falls back to its default and
		// the town, text and footers are left out.
		if (form.hasNext())
			for (String c : new String[] { "FECHA", "LOCALIDAD", "TOTAL", "PAGINA", "DOCUMENTO", "FECHADOC", "FECHAVEN",
					"IMPORTE", "SITUACION", "TEXTO", "LENGUAJE", "FFECHA", "FFECHAEF", "PIE1", "PIE2" })
				format.put(c, form.getString(c));
		// The decimal comma is on unless the format row sets COMADECIMAL to false, and it is also
		// on when there is no format row.
		amounts.setDecimalComma(!form.hasNext() || !Boolean.FALSE.equals(form.get("COMADECIMAL")));
		form.close();
		// The letter date is formatted once, because every letter carries the same FECHA
		// parameter.
		date = new DateFormatter(format.get("FFECHA"), format.get("LENGUAJE")).format(parm.get("FECHA"));
		dates = new DateFormatter(format.get("FFECHAEF"), format.get("LENGUAJE"));
		// The query runs here, so its cursor stands on the first client row when the first page is
		// asked for.
		query = owner.owner.buildLetterQuery(con, parm);
	}

	private String caption(String column, String otherwise) {
		String s = format.get(column);
		// A blank caption counts as missing: a FECHAVEN caption of spaces gives "Vencimiento".
		return s == null || s.trim().isEmpty() ? otherwise : s.trim();
	}

	private void text(PageBox box, int x, int y, int width, int height, String text, FontStyle style, Alignment alignment) {
		TextBlock block = new TextBlock(x, y, width, height, text, style);
		block.setAlignment(alignment, VerticalAlignment.TOP);
		box.add(block);
	}

	@Override
	public PageBox pageAt(int page) {
		if (!query.hasNext()) {
			query.close();
			return null;
		}
		PageBox box = toPageBox();
		Rectangle r = getBounds();
		int top = 0;
		int bottom = r.height - 3 * LINE;
		if (inLetter) {
			// Recording the page makes the back page leave the letterhead off continuation pages.
			owner.dataStore.add(page);
			text(box, 0, 0, r.width, LINE, caption("PAGINA", "Página") + " " + ++letterPage, FontStyle.DEFAULT, Alignment.RIGHT);
			top = 2 * LINE;
		} else {
			StringBuilder address = new StringBuilder();
			for (String c : new String[] { "NOMBREF", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION", "PROVINCIA", "PAIS" }) {
				String s = query.getString(c);
				// A CPOSTAL value gets a trailing space, so POBLACION goes on the same line:
				// "28001" and "Madrid" give "28001 Madrid". Every other value starts a new line.
				if (s != null && !s.trim().isEmpty())
					address.append(address.length() == 0 || c.equals("POBLACION") && address.charAt(address.length() - 1) == ' ' ? "" : "\n").append(s.trim()).append(c.equals("CPOSTAL") ? " " : "");
			}
			box.add(new TextBlock(r.width / 2, 0, r.width / 2, ADDRESS_HEIGHT, address.toString(), FontStyle.DEFAULT));
			top = ADDRESS_HEIGHT;
			String town = format.get("LOCALIDAD");
			text(box, 0, top, r.width, LINE, (town == null ? "" : town.trim() + ", ") + date, FontStyle.DEFAULT, Alignment.RIGHT);
			top += 2 * LINE;
			String body = format.get("TEXTO");
			// Estimated line count: one per newline-separated line plus one per 90 characters. A
			// 200-character text in two lines reserves 2 + 2 = 4 lines.
			int lines = body == null ? 0 : body.split("\n", -1).length + body.length() / 90;
			if (lines > 0)
				text(box, 0, top, r.width, lines * LINE, body, FontStyle.DEFAULT, Alignment.LEFT);
			top += (lines + 1) * LINE;
			// The cursor still stands on the client row here, whose IMPORTE is the sum of the
			// letter's items.
			total = query.getBigDecimal("IMPORTE");
			letterPage = 1;
			for (String c : new String[] { "PIE1", "PIE2" }) {
				String s = format.get(c);
				// PIE1 sits at bottom, three lines above the page end, and PIE2 one and a half
				// lines below it.
				if (s != null && !s.trim().isEmpty())
					text(box, 0, c.equals("PIE1") ? bottom : bottom + LINE + LINE / 2, r.width, LINE + LINE / 2, s.trim(), FontStyle.DEFAULT, Alignment.LEFT);
			}
			inLetter = true;
			// Moves past the client row to its first item.
			query.next();
		}
		// The table ends one line above bottom, so it stays clear of the footers.
		ReportTable table = new ReportTable(new Rectangle(0, top, r.width, bottom - top - LINE), FontStyle.DEFAULT);
		table.addColumn("FECHAVEN", FontStyle.DEFAULT, caption("FECHAVEN", "Vencimiento"), r.width / 5);
		table.addColumn("DOCUMENTO", FontStyle.DEFAULT, caption("DOCUMENTO", "Documento"), r.width / 5);
		table.addColumn("FECHADOC", FontStyle.DEFAULT, caption("FECHADOC", "Fecha de documento"), r.width / 5);
		table.addColumn("IMPORTE", FontStyle.DEFAULT, caption("IMPORTE", "Importe"), r.width / 5);
		table.addColumn("SITUACION", FontStyle.DEFAULT, caption("SITUACION", "Situación"), -1);
		table.emitTitles(table.getColumns());
		// Two lines are kept free so the blank line and the total fit on the page that ends the
		// letter. An item that does not fit waits for the continuation page.
		while (query.hasNext() && query.get("CLIENTE") == null && table.getRemainingLines() > 2) {
			table.set("FECHAVEN", dates.format(query.get("FECHAVEN")));
			table.set("DOCUMENTO", query.get("DOCUMENTO"));
			table.set("FECHADOC", dates.format(query.get("FECHADOC")));
			table.set("IMPORTE", amounts.format(query.getBigDecimal("IMPORTE")));
			// SITUACION '1' means remitted. Otherwise a set IMPAGADO means unpaid, and anything
			// else means pending, the same three situations the query selects.
			table.set("SITUACION", "1".equals(query.getString("SITUACION")) ? "Remesado"
				: query.get("IMPAGADO") != null ? "Impagado" : "Pendiente");
			table.emit();
			query.next();
		}
		// The next client row starts a new letter; the letter's total (the two lines kept) ends this one.
		if (!query.hasNext() || query.get("CLIENTE") != null) {
			// Clearing the flag makes the next page start the next client's letter.
			inLetter = false;
			table.emit();
			table.set("FECHADOC", caption("TOTAL", "Total"));
			table.set("IMPORTE", amounts.format(total));
			table.emit();
		}
		box.addTable(table);
		return box;
	}
}

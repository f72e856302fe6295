package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import data.jdbc.SQLRow;
import lib.util.XArray;
import lib.util.XDate;

/**
 * The VAT books: IVAREP (VAT charged, sales) and IVASOP (VAT borne, purchases), one row per
 * invoice keyed by year, series and number. Writing a row gives it the next number of its series
 * when it has none and, as the options ask, posts its journal entry and its due collection or
 * payments. The options are positional: post the entry, register the dues, a flag not used here,
 * the counterpart lines (account, imputation, amount) and the dues the user confirmed ({date,
 * amount} pairs; none: those of the payment form).
 */
public class IvaRegister extends Table
{
	private XArray options = new XArray();
	private String dateError;
	private BlobFileTable documents;

	/** Chooses the book and starts a new row in it. */
	public void setTable(String book) throws SQLException
	{
		setTable(book, "ANYO,SERIE,NUMERO");
		newRow();
	}

	public void setOptions(XArray options)
	{
		this.options = options;
	}

	private Object option(int i)
	{
		return options != null && options.size() > i ? options.get(i) : null;
	}

	/** Whether the book holds a row with the key of the current row; if so it is read into it. */
	public boolean exists() throws SQLException
	{
		SQLRow row = currentRow();
		if (!seek(keyOf(row)))
			return false;
		row.set(current);
		current = row;
		return true;
	}

	/** "S" when the last row written breaks the date order of its series, else null. */
	public String getDateError()
	{
		return dateError;
	}

	/** Writes the current row (over the row read, if any) with its entry and due as asked. */
	public void write() throws SQLException
	{
		SQLRow row = currentRow();
		if (row.get("NUMERO") == null)
			row.set("NUMERO", AsientoReverser.nextCode(getConnection(), "SELECT MAX(NUMERO) FROM " + getTableName()
				+ " WHERE ANYO=? AND SERIE=?", row.get("ANYO"), row.get("SERIE")));
		// A row given without its document is the series and number it gets.
		if (row.get("DOCUMENTO") == null)
			row.set("DOCUMENTO", row.get("SERIE") + "." + row.get("NUMERO"));
		dateError = outOfOrder(row) ? "S" : null;
		if (Boolean.TRUE.equals(option(0)) && option(3) != null)
		{
			row.set("ASIENTO", postEntry(row, (XArray) option(3)));
		}
		save();
		if (Boolean.TRUE.equals(option(1)))
			registerDue(row);
	}

	/** Deletes the row with that key from the current book, its documents (DOCIVAREP, DOCIVASOP) and its journal entry. */
	public void remove(Object... key) throws SQLException
	{
		if (!seek(key))
			throw new SQLException("No existe el registro de IVA " + key[0] + "-" + key[1] + "." + key[2] + ".");
		Integer entry = previousRow().getInteger("ASIENTO");
		if (documents == null)
		{
			documents = new BlobFileTable();
			documents.attach(this);
		}
		List files = documents.removeMatching(getTableName(), getKeyColumns(), key);
		delete();
		documents.deleteFiles(files);
		if (entry != null)
		{
			try (AsientoReverser reverser = new AsientoReverser())
			{
				reverser.attach(this);
				reverser.reverse(entry);
			}
		}
	}

	/** A lower number registered on a later date, or a higher one on an earlier date. */
	private boolean outOfOrder(SQLRow row) throws SQLException
	{
		try (PreparedStatement ps = prepare("SELECT NUMERO FROM " + getTableName() + " WHERE ANYO=? AND SERIE=?"
			+ " AND ((NUMERO<? AND FECHAREG>?) OR (NUMERO>? AND FECHAREG<?))"))
		{
			Object[] p = { row.get("ANYO"), row.get("SERIE"), row.get("NUMERO"), row.get("FECHAREG"),
				row.get("NUMERO"), row.get("FECHAREG") };
			for (int i = 0; i < p.length; i++)
				ps.setObject(i + 1, p[i]);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next();
			}
		}
	}

	/** The amount the party owes (sales) or is owed (purchases): bases, VAT, surcharge and
	 * financial charges, less the withholding. */
	static BigDecimal total(SQLRow row)
	{
		BigDecimal total = nz(row.getBigDecimal("BASEEX")).add(nz(row.getBigDecimal("GASTOSF")))
			.subtract(nz(row.getBigDecimal("IMPRET")));
		for (int i = 1; i <= 4; i++)
			total = total.add(nz(row.getBigDecimal("IVABIM" + i))).add(nz(row.getBigDecimal("IVAIMP" + i)))
				.add(nz(row.getBigDecimal("RECIMP" + i)));
		return total;
	}

	private static BigDecimal nz(BigDecimal value)
	{
		return value == null ? BigDecimal.ZERO : value;
	}

	private boolean sales()
	{
		return "IVAREP".equals(getTableName());
	}

	/**
	 * Posts the entry of the row: the counterparts and the VAT (to the book's VAT account of
	 * PARIVA) on one side, the party's account (CONTACTOS) with the sum on the other, so the
	 * entry balances. Sales credit the counterparts; purchases debit them.
	 */
	private Integer postEntry(SQLRow row, XArray counterparts) throws SQLException
	{
		Integer diary;
		String vatAccount;
		try (PreparedStatement ps = prepare("SELECT DIARIOR,CUENTAREP,CUENTASOP FROM PARIVA WHERE CODIGO=1");
			ResultSet rs = ps.executeQuery())
		{
			rs.next();
			diary = (Integer) rs.getObject("DIARIOR");
			vatAccount = rs.getString(sales() ? "CUENTAREP" : "CUENTASOP");
		}
		String partyAccount;
		try (PreparedStatement ps = prepare("SELECT CUENTA FROM CONTACTOS WHERE TIPO=? AND CODIGO=?"))
		{
			ps.setObject(1, row.get("CONTIP"));
			ps.setObject(2, row.get("CONCOD"));
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next() || rs.getString("CUENTA") == null)
					throw new SQLException("El sujeto pasivo " + row.get("CONTIP") + "-" + row.get("CONCOD") + " no tiene cuenta contable.");
				partyAccount = rs.getString("CUENTA");
			}
		}
		try (AsientoReverser entry = new AsientoReverser(); LedgerLineWriter lines = new LedgerLineWriter())
		{
			entry.attach(this);
			lines.attach(this);
			SQLRow head = entry.newRow();
			head.set("FECHA", row.get("FECHAREG"));
			head.set("DIARIO", diary);
			entry.insert();
			Integer code = head.getInteger("CODIGO");
			String document = row.getString("DOCUMENTO");
			BigDecimal sum = BigDecimal.ZERO;
			for (Object o : counterparts)
			{
				XArray c = (XArray) o;
				sum = sum.add(line(lines, code, row, (String) c.get(0), partyAccount, (String) c.get(1), (BigDecimal) c.get(2), !sales(), document));
			}
			BigDecimal vat = BigDecimal.ZERO;
			for (int i = 1; i <= 4; i++)
				vat = vat.add(nz(row.getBigDecimal("IVAIMP" + i))).add(nz(row.getBigDecimal("RECIMP" + i)));
			sum = sum.add(line(lines, code, row, vatAccount, partyAccount, null, vat, !sales(), document));
			line(lines, code, row, partyAccount, null, null, sum, sales(), document);
			return code;
		}
	}

	/** Writes one line unless its amount is zero; gives the amount written. */
	private static BigDecimal line(LedgerLineWriter lines, Integer entry, SQLRow row, String account, String counterpart,
		String imputation, BigDecimal value, boolean debit, String document) throws SQLException
	{
		if (value.signum() == 0)
			return value;
		SQLRow l = lines.newRow();
		l.set("ASIENTO", entry);
		l.set("FECHA", row.get("FECHAREG"));
		l.set("CUENTA", account);
		l.set("CONTRAP", counterpart);
		l.set("IMPUTACION", imputation);
		l.set("DOCUM", document);
		l.set("ESDEBE", debit);
		l.set("VALOR", value);
		lines.insert();
		return value;
	}

	/** A collection (COBROS) for sales, a payment (PAGOS) for purchases, for each due: those
	 * confirmed, else the payment form's days (FORMASPAGO.DIASVEN) from the document date. */
	private void registerDue(SQLRow row) throws SQLException
	{
		XArray dues = option(4) instanceof XArray ? (XArray) option(4) : null;
		if (dues == null)
		{
			try (PreparedStatement ps = prepare("SELECT TIPO,DIASVEN FROM FORMASPAGO WHERE CODIGO=?"))
			{
				ps.setObject(1, row.get("FORMAPAGO"));
				try (ResultSet rs = ps.executeQuery())
				{
					boolean form = rs.next();
					dues = DueDateCalculator.calculate(XDate.get(row.get("FECHADOC")), total(row),
						form && rs.getObject("TIPO") != null ? rs.getInt("TIPO") : 0, form ? rs.getString("DIASVEN") : null,
						null, null, null, null, null, null, null, null, row.getInteger("DFPAGO1"), row.getInteger("DFPAGO2"));
				}
			}
		}
		for (Object due : dues)
			registerDue(row, XDate.get(((XArray) due).get(0)), (BigDecimal) ((XArray) due).get(1));
	}

	private void registerDue(SQLRow row, XDate date, BigDecimal amount) throws SQLException
	{
		String sql = sales()
			? "INSERT INTO COBROS (CODIGO,CLIENTE,FECHAVEN,FECHADOC,DOCUMENTO,FORMAPAGO,IMPORTE,CAMBIO,IMPAGASTO,SITUACION) VALUES (?,?,?,?,?,?,?,?,FALSE,'0')"
			: "INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,DOCUMENTO,FORMAPAGO,IMPORTE,SITUACION) VALUES (?,?,?,?,?,?,?,'0')";
		Object[] p = sales()
			? new Object[] { AsientoReverser.nextCode(getConnection(), "SELECT MAX(CODIGO) FROM COBROS"), row.get("CONCOD"),
				date, row.get("FECHADOC"), row.get("DOCUMENTO"), row.get("FORMAPAGO"), amount, row.get("CAMBIO") }
			: new Object[] { AsientoReverser.nextCode(getConnection(), "SELECT MAX(CODIGO) FROM PAGOS"), row.get("CONTIP"),
				row.get("CONCOD"), date, row.get("DOCUMENTO"), row.get("FORMAPAGO"), amount };
		try (PreparedStatement ps = prepare(sql))
		{
			for (int i = 0; i < p.length; i++)
				ps.setObject(i + 1, p[i]);
			ps.executeUpdate();
		}
		// The due is linked to its VAT record, as the readers of collections and payments join them.
		try (PreparedStatement ps = prepare(sales() ? "INSERT INTO COBROSIVA (ANYO,SERIE,NUMERO,COBRO) VALUES (?,?,?,?)"
			: "INSERT INTO PAGOSIVA (ANYO,SERIE,NUMERO,PAGO) VALUES (?,?,?,?)"))
		{
			Object[] k = { row.get("ANYO"), row.get("SERIE"), row.get("NUMERO"), p[0] };
			for (int i = 0; i < k.length; i++)
				ps.setObject(i + 1, k[i]);
			ps.executeUpdate();
		}
	}

	@Override
	public void close() throws SQLException
	{
		super.close();
		closeResource(documents);
		documents = null;
	}
}

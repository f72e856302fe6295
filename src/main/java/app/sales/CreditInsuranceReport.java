package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XArray;
import lib.util.XDate;

/** Informe de los clientes de una aseguradora con el total de sus registros de IVA. */
public class CreditInsuranceReport extends TypedConnection
{
	/**
	 * Shared column layout for both the client total rows and the per-document detail rows. Detail
	 * rows leave the client columns unset.
	 */
	private static final SQLRowType ROW_TYPE = new SQLRowType();

	static
	{
		ROW_TYPE.add ("SEGUROCLI", Types.CHAR);
		ROW_TYPE.add ("DNICIF", Types.CHAR);
		ROW_TYPE.add ("CLIENTE", Types.INTEGER);
		ROW_TYPE.add ("NOMBREF", Types.CHAR);
		ROW_TYPE.add ("NOMBREC", Types.CHAR);
		ROW_TYPE.add ("TOTAL", Types.DECIMAL);
		ROW_TYPE.add ("DOCUMENTO", Types.CHAR);
		ROW_TYPE.add ("ANYO", Types.INTEGER);
		ROW_TYPE.add ("SERIE", Types.CHAR);
		ROW_TYPE.add ("NUMERO", Types.INTEGER);
		ROW_TYPE.add ("FECHA", Types.DATE);
		ROW_TYPE.add ("FECHAVEN", Types.DATE);
		ROW_TYPE.add ("IMPORTE", Types.DECIMAL);
		ROW_TYPE.add ("FORMAPAGO", Types.CHAR);
		ROW_TYPE.add ("RLIMITE", Types.DECIMAL);
	}

	private final SQLRow resultRow;
	/**
	 * Detail rows produced for the last client. Null when payments are not listed; nextRow drains
	 * it before advancing to another client.
	 */
	private LinkedList pendingRows;

	private SQLQuery clientQuery;
	private SQLQuery vatQuery;
	private SQLQuery collectionQuery;

	private ArticleTypeFilter clientFilter;
	private boolean invertFilter;
	private XArray clientIds;

	public CreditInsuranceReport()
	{
		resultRow = newRowOf (ROW_TYPE);
	}

	@Override
	public void run (XArray parameters)
		throws SQLException
	{
		// Parameters are read by position: date from, date to, insurance company, client code,
		// include payments, invert filter, client id list.
		Iterator itor = parameters.iterator();
		XDate dateFrom = XDate.get (itor.next());
		XDate dateTo = XDate.get (itor.next());
		Integer insuranceCompany = (Integer) itor.next();
		Integer clientCode = (Integer) itor.next();
		boolean includePayments = (Boolean) itor.next();
		invertFilter = (Boolean) itor.next();
		clientIds = (XArray) itor.next();
		assert !itor.hasNext();

		close(); // Parar cualquier consulta anterior
		// A specific client code overrides the client id list, so isClientIncluded accepts every
		// row the index returns.
		if (clientCode != null) clientIds = null; // Usar el codigo

		// Lista para los resultados cuando se listan los pagos
		pendingRows = (includePayments ? new LinkedList() : null);

		// Consulta que recupera los clientes de la aseguradora
		StringBuilder builder = new StringBuilder();
		builder.append ("SELECT CODIGO,SEGUROCLI,RLIMITE,");
		builder.append ("C.NOMBREF,C.NOMBREC,C.DNICIF ");
		builder.append ("FROM CLIENTES,CONTACTOS C ");
		builder.append ("WHERE TIPO=C.TIPO AND CODIGO=C.CODIGO ");
		builder.append ("ORDER BY SEGUROCOD,CODIGO ");
		builder.append ("INDEX SEGUROCOD=" + insuranceCompany);
		if (clientCode != null) builder.append(",CODIGO=" + clientCode);
		clientQuery = newQuery (builder.toString());

		// Consulta que recupera todos los registros de IVA de un cliente
		StringBuilder ivaBuilder = new StringBuilder();
		ivaBuilder.append ("SELECT ANYO,SERIE,NUMERO,FECHAREG,CAMBIO,");
		ivaBuilder.append ("BASERET,PORRET,IMPRET,BASEEX,GASTOSF");
		for (int i = 1; i <= 4; i++)
		{
			ivaBuilder.append (",IVABIM" + i + ",IVAPOR" + i + ",IVAIMP" + i);
			ivaBuilder.append (",RECBIM" + i + ",RECPOR" + i + ",RECIMP" + i);
		}
		ivaBuilder.append (" FROM IVAREP");
		ArrayList filters = new ArrayList();
		if (dateFrom != null) filters.add ("FECHAREG>='" + dateFrom + "'");
		if (dateTo != null) filters.add ("FECHAREG<='" + dateTo + "'");
		if (filters.size() > 0)
		{
			ivaBuilder.append (" WHERE " + filters.get(0));
			for (int i = 1; i < filters.size(); i++)
				ivaBuilder.append (" AND " + filters.get(i));
		}
		ivaBuilder.append (" ORDER BY CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO");
		// Only the client code is bound per client in nextRow; CONTIP is fixed to clients.
		ivaBuilder.append (" INDEX CONTIP='C',CONCOD=?");
		vatQuery = newQuery (ivaBuilder.toString());

		// Consulta que obtiene los cobros de cada factura, si se listan
		if (includePayments)
		{
			StringBuilder collectionBuilder = new StringBuilder();
			collectionBuilder.append ("SELECT C.FECHAVEN,C.CAMBIO,C.IMPORTE,F.NOMBRE ");
			collectionBuilder.append ("FROM COBROSIVA,COBROS C,FORMASPAGO F ");
			collectionBuilder.append ("WHERE COBRO=C.CODIGO AND C.FORMAPAGO=F.CODIGO ");
			collectionBuilder.append ("ORDER BY ANYO,SERIE,NUMERO,COBRO ");
			// Bound per invoice from the current VAT record's ANYO, SERIE and NUMERO.
			collectionBuilder.append ("INDEX ANYO=?,SERIE=?,NUMERO=?");
			collectionQuery = newQuery (collectionBuilder.toString());
		}

		clientQuery.run();
	}

	@Override
	public SQLRow nextRow()
		throws SQLException
	{
		// Pending detail rows are emitted before moving on. The total row for their client has
		// already been returned, so totals come first.
		if (pendingRows != null && !pendingRows.isEmpty())
			return (SQLRow) pendingRows.removeFirst();

		// Recuperar la ficha de cada cliente
		while (clientQuery.hasNext())
		{
			Integer clientCode = (Integer) clientQuery.get ("CODIGO");
			if (!isClientIncluded (clientCode))
			{
				clientQuery.next();
				continue;
			}

			// Recuperar todos los registros de IVA del cliente calculando
			// el total, incluyendo recargos y retenciones
			vatQuery.set (1, clientCode);
			vatQuery.run();
			// Clients without VAT records in the date range produce no row at all.
			if (!vatQuery.hasNext())
			{
				// El cliente no tiene ninguna factura, pasar al siguiente
				clientQuery.next();
				continue;
			}

			BigDecimal totalAmount = Numbers.ZERO;
			while (vatQuery.hasNext())
			{
				// Calcular el importe de la factura aplicando el cambio
				BigDecimal baseAmount = convertedAmount ("BASEEX");
				BigDecimal exportsAmount = convertedAmount ("GASTOSF");
				BigDecimal retentionAmount = retentionAmount();
				// Document amount is exempt base plus GASTOSF minus retention, plus each of the
				// four VAT bases with their VAT and surcharge.
				BigDecimal lineAmount = baseAmount.add(exportsAmount)
					.subtract (retentionAmount);
				for (int i = 1; i <= 4; i++)
					lineAmount = lineAmount.add (convertedAmount ("IVABIM" + i))
						.add (vatAmount ("IVA", i)).add (vatAmount ("REC", i));

				// Si se piden los pagos, generar una linea por cada cobro
				// de COBROSIVA y restar sus importes de la factura. Si
				// queda saldo, generar una linea con los datos del
				// documento sin pago asociado
				if (pendingRows != null)
				{
					// Each payment reduces this balance. Any remainder, positive or negative,
					// becomes a separate detail row.
					BigDecimal unpaidAmount = lineAmount;
					StringBuilder number = new StringBuilder();
					number.append (vatQuery.get ("ANYO") + ".");
					number.append (vatQuery.get ("SERIE") + ".");
					number.append (vatQuery.get ("NUMERO"));
					collectionQuery.set (1, vatQuery.get ("ANYO"));
					collectionQuery.set (2, vatQuery.get ("SERIE"));
					collectionQuery.set (3, vatQuery.get ("NUMERO"));
					collectionQuery.run();
					while (collectionQuery.hasNext())
					{
						BigDecimal paymentAmount = collectionAmount();
						unpaidAmount = unpaidAmount.subtract (paymentAmount);
						SQLRow row = newRow();
						row.set ("DOCUMENTO", number.toString());
						row.set ("ANYO", vatQuery);
						row.set ("SERIE", vatQuery);
						row.set ("NUMERO", vatQuery);
						row.set ("FECHA", vatQuery, "FECHAREG");
						row.set ("FECHAVEN", collectionQuery, "C.FECHAVEN");
						row.set ("IMPORTE", paymentAmount);
						row.set ("FORMAPAGO", collectionQuery, "F.NOMBRE");
						pendingRows.add (row);
						collectionQuery.next();
					}
					if (unpaidAmount.signum() != 0)
					{
						SQLRow row = newRow();
						row.set ("DOCUMENTO", number.toString());
						row.set ("ANYO", vatQuery);
						row.set ("SERIE", vatQuery);
						row.set ("NUMERO", vatQuery);
						row.set ("FECHA", vatQuery, "FECHAREG");
						row.set ("IMPORTE", unpaidAmount);
						pendingRows.add (row);
					}
				}

				// Sumar el documento al total por cliente
				totalAmount = totalAmount.add (lineAmount);
				vatQuery.next();
			}

			// resultRow is one reused instance, so the caller must consume it before the next call
			// to nextRow overwrites it.
			resultRow.set ("SEGUROCLI", clientQuery);
			resultRow.set ("RLIMITE", clientQuery);
			resultRow.set ("DNICIF", clientQuery, "C.DNICIF");
			resultRow.set ("CLIENTE", clientCode);
			resultRow.set ("NOMBREF", clientQuery, "C.NOMBREF");
			resultRow.set ("NOMBREC", clientQuery, "C.NOMBREC");
			resultRow.set ("TOTAL", totalAmount);
			// Advance only after copying the client fields, because they are read from the current
			// clientQuery row.
			clientQuery.next();
			return resultRow;
		}

		return null;
	}

	boolean isClientIncluded (Integer clientCode)
		throws SQLException
	{
		// Aceptar todos los codigos si no hay clientIds
		if (clientIds == null) return true;

		// Usar ArticleTypeFilter para filtrar por tipos
		if (clientFilter == null)
		{
			clientFilter = new ArticleTypeFilter();
			clientFilter.bind (this);
		}

		// Realizar el filtrado, que es identico al de tipos
		return clientFilter.check ("CLITIPOS", "CLIENTE", clientCode,
			invertFilter, clientIds);
	}

	/**
	 * Converts a VAT record field with the record's exchange rate, scaled to 2 decimals.
	 */
	private BigDecimal convertedAmount (String field)
	{
		return ArticlePricing.scalePrice (vatQuery.getBigDecimal(field),
			vatQuery.getBigDecimal("CAMBIO"), 2);
	}

	/**
	 * At exchange rate 1 the stored amount is used as is. Otherwise it is recomputed from the
	 * converted base, for example 100.00 base at 21 gives 21.00.
	 */
	private BigDecimal vatAmount (String type, int index)
	{
		if (vatQuery.getBigDecimal("CAMBIO").compareTo (Numbers.ONE) == 0)
			return vatQuery.getBigDecimal (type + "IMP" + index);

		return convertedAmount (type + "BIM" + index)
			.multiply (vatQuery.getBigDecimal (type + "POR" + index))
			.divide (Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
	}

	/**
	 * Same rule as vatAmount, applied to the retention base and percentage.
	 */
	private BigDecimal retentionAmount()
	{
		if (vatQuery.getBigDecimal("CAMBIO").compareTo (Numbers.ONE) == 0)
			return vatQuery.getBigDecimal ("IMPRET");

		return convertedAmount ("BASERET")
			.multiply (vatQuery.getBigDecimal ("PORRET"))
			.divide (Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
	}

	private BigDecimal collectionAmount()
	{
		// Convertir el importe del cobro con su cambio antes de
		// hacer los calculos
		return ArticlePricing.scalePrice
			(collectionQuery.getBigDecimal ("C.IMPORTE"),
				collectionQuery.getBigDecimal ("C.CAMBIO"), 2);
	}

	@Override
	public void close()
		throws SQLException
	{
		// Fields are nulled so a later close(), such as the one at the start of run, skips
		// resources already released.
		closeResource (clientQuery);
		clientQuery = null;
		closeResource (vatQuery);
		vatQuery = null;
		closeResource (collectionQuery);
		collectionQuery = null;
		// clientFilter is nulled, so a later run creates a new filter instance.
		closeResource (clientFilter);
		clientFilter = null;
	}
}

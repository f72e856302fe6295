/*
 * Lists delivery notes whose package labels are pending and sends them either to a print job or to
 * a CSV export followed by an external command. The label format is read by code from FORATBULTOS,
 * and its CSVFILE and CSVEXEC columns choose the path. Notes are fetched by runQuery and copied
 * into a fixed record layout by fillRecord. Their keys are kept in a synchronized set until
 * markPrinted calls a stored procedure and clearPending empties it. Constructing the panel also
 * creates its setup dialog.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import lib.util.SystemUtil;
import lib.util.XArray;

import lombok.SneakyThrows;

public
class PendingLabelsPanel
	extends ReportBase
{
	Session service;
	PendingPackagesWindow printTask;
	// keys of the delivery notes whose labels were generated, as "year,series,number"
	private final Set pendingKeys = new TreeSet();

	public
	PendingLabelsPanel(AppContext context, Session service)
	{
		super(context,"Etiquetas de bultos pendientes");
		this.service = service;
		new LabelSetupPanel(this);
	}

	@Override
	public void
	executeAction(FieldMap request)
		throws ValidationException, EOFException,
			FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException,
			SocketException
	{
		// Formats with both a CSV file and a command export instead of printing.
		FieldMap format = this.loadFormat(request.getInteger("FORMATO"));
		// formats with both a CSV file and a command export instead of printing
		if (!format.isNull("CSVFILE") && !format.isNull("CSVEXEC"))
		{
			this.exportCsv(request,format);
		}
		else
		{
			this.buildJob(request,format).start();
		}
	}

	@Override
	public PageSource
	createPrintable(Rectangle bounds, Connection c, FieldMap request)
	{
		return null;
	}

	@Override
	public BaseDocument2
	createJob(FieldMap request)
		throws ValidationException, EOFException,
			FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException,
			SocketException
	{
		return this.buildJob(request,this.loadFormat(request.getInteger("FORMATO")));
	}

	private BaseDocument2
	buildJob(FieldMap request, FieldMap format)
	{
		Dimension paper = new Dimension(
			Fonts.scale(format.getInt("PAGANCHURA")),
			Fonts.scale(format.getInt("PAGALTURA")));
		// Insets takes top, left, bottom, right, matching the SUP, IZQ, INF and DER columns in
		// that order.
		Insets margin = new Insets(
			Fonts.scale(format.getInt("PAGMARSUP")),
			Fonts.scale(format.getInt("PAGMARIZQ")),
			Fonts.scale(format.getInt("PAGMARINF")),
			Fonts.scale(format.getInt("PAGMARDER")));
		return new LabelPrintJob(this,request,paper,margin,format);
	}

	private void
	exportCsv(final FieldMap request, final FieldMap format)
		throws ValidationException, EOFException,
			FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException,
			SocketException
	{
		final String csvFile = format.getString("CSVFILE");
		final String command = format.getString("CSVEXEC");

		runTask(() ->
			{
				try (CsvFile out = new CsvFile(csvFile))
				{
					// The export writes a single record built from the request fields, not from a
					// database query.
					FieldMap sample = newRecordTemplate();
					fillFromRecord(sample,request,null,null);
					int n = sample.getFieldCount();
					int c;
					for (c = 1; c <= n; ++c)
					{
						out.write(sample.getName(c));
					}
					out.newLine();
					for (c = 0; c < sample.getInt("BULTOS"); ++c)
					{
						for (int k = 1; k <= n; ++k)
						{
							out.write(sample.getValue(k));
						}
						out.newLine();
					}
				}
				runCommand(command);
			});
	}

	private FieldMap
	loadFormat(Integer code)
		throws ValidationException, EOFException,
			FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException,
			SocketException
	{
		// A one-element array lets the lambda hand its result back, since lambdas can capture only
		// effectively final locals.
		final FieldMap[] result = new FieldMap[]{null};
		final Connection c = getContext().getConnection();
		runTask(() -> result[0] = queryFormat(c,code));
		return result[0];
	}

	@SneakyThrows
	private FieldMap
	queryFormat(Connection c, Integer code)
	{
		try (PreparedStatement getFormat = c.prepareStatement(
			"SELECT * FROM FORATBULTOS WHERE CODIGO=?"))
		{
			getFormat.setObject(1,code);
			ResultSet res = getFormat.executeQuery();
			res.next();
			ResultSetMetaData meta = res.getMetaData();
			int n = meta.getColumnCount();
			FieldMap fields = new FieldMap();
			int i;
			FieldMap result;
			// Column names from the metadata become the field names, and values are then set by
			// the same column index.
			for (i = 1; i <= n; ++i)
			{
				fields.addField(meta.getColumnName(i));
			}
			result = fields;
			for (i = 1; i <= n; ++i)
			{
				result.setValue(i,res.getObject(i));
			}
			return result;
		}
	}

	@SneakyThrows
	void
	runCommand(String command)
	{
		// Output on standard error is what counts as failure: any text there is thrown as an
		// SQLException once the process has ended.
		Process proc = SystemUtil.exec(command);
		try (InputStream in = proc.getInputStream())
		{
			try (InputStream err = proc.getErrorStream())
			{
				int c;
				StringBuilder errors = new StringBuilder();
				// Standard error is read on a thread of its own while standard output is read to
				// the end, so that a full pipe of either does not stop the process.
				Thread errReader = new Thread(() -> {
					try
					{
						for (int e; (e = err.read()) != -1;)
							errors.append((char)e);
					}
					catch (java.io.IOException e)
					{
						// The error output is closed: what was read stands.
					}
				});
				errReader.start();
				while ((c = in.read()) != -1)
				{
					// The process's standard output is copied byte by byte to this program's
					// standard output.
					System.out.write(c);
				}
				// Joining the reader before the check ensures all error text has been collected.
				errReader.join();
				proc.waitFor();
				if (errors.length() > 0)
				{
					throw new SQLException(errors.toString());
				}
			}
		}
	}

	void
	recordPending(FieldMap fields)
	{
		// The set is locked because export jobs record keys while the dialog thread reads and
		// clears them.
		synchronized (pendingKeys)
		{
			Object year = fields.get("ANYO");
			Object series = fields.get("SERIE");
			Object number = fields.get("NUMERO");
			// A note missing any of the three key parts is not recorded, so it can never be marked
			// printed.
			if (year != null && series != null && number != null)
			{
				// Year 1, series A, number 15 becomes the key "1,A,15".
				StringBuilder key = new StringBuilder(14);
				key.append(year);
				key.append(',');
				key.append(series);
				key.append(',');
				key.append(number);
				pendingKeys.add(key.toString());
			}
		}
	}

	final boolean
	hasPending()
	{
		boolean result;
		synchronized (pendingKeys)
		{
			result = !pendingKeys.isEmpty();
		}
		return result;
	}

	final XArray
	pendingEntries()
	{
		synchronized (pendingKeys)
		{
			XArray pending = new XArray(pendingKeys.size());
			for (Iterator i = pendingKeys.iterator(); i.hasNext();)
			{
				StringTokenizer fields
					= new StringTokenizer((String)i.next(),",");
				XArray key = new XArray(3);
				pending.add(key);
				// Year and number are turned back into Integers and the series stays a String,
				// matching the parameters markPrinted sends.
				key.add(Integer.valueOf(fields.nextToken()));
				key.add(fields.nextToken());
				key.add(Integer.valueOf(fields.nextToken()));
				// A key with more than three comma-separated parts throws AssertionError, which
				// confirmClose catches and shows.
				if (fields.hasMoreTokens())
				{
					throw new AssertionError();
				}
			}
			return pending;
		}
	}

	final void
	clearPending()
	{
		synchronized (pendingKeys)
		{
			pendingKeys.clear();
		}
	}

	protected StringBuilder
	baseQuery()
	{
		StringBuilder q = new StringBuilder();
		q.append("SELECT ANYO,SERIE,NUMERO,C.NOMBREF,");
		q.append("V.FECHA,V.BULTOS,V.PESO,V.VOLUMEN,V.REFERENCIA,");
		q.append("V.ENOMBREF,V.ENOMBREC,V.EDOMICILIO,V.EDOMICILIO2,");
		q.append("V.ECPOSTAL,V.EPOBLACION,V.EPROVINCIA,V.EPAIS,V.ETELEFONO,");
		q.append("V.TNOMBREF,V.TNOMBREC,V.TDOMICILIO,V.TDOMICILIO2,");
		q.append("V.TCPOSTAL,V.TPOBLACION,V.TPROVINCIA,V.TPAIS,V.TTELEFONO,");
		q.append("D.TNOMBREF,D.TNOMBREC,D.TDOMICILIO,D.TDOMICILIO2,");
		// Each fragment ends in a space so the next appended clause joins cleanly.
		q.append("D.TCPOSTAL,D.TPOBLACION,D.TPROVINCIA,D.TPAIS,D.TTELEFONO ");
		q.append("FROM VENALBATPRN,VENALBARANES V,ATRANSPORTES T,");
		q.append("ACREEDORES A,CONTACTOS C,CLIENTES D ");
		q.append("WHERE IMPBUL=TRUE AND ANYO=V.ANYO ");
		q.append("AND SERIE=V.SERIE AND NUMERO=V.NUMERO ");
		q.append("AND V.ATRANSPORTE=T.CODIGO AND T.CODIGO=A.CODIGO ");
		q.append("AND A.TIPO=C.TIPO AND A.CODIGO=C.CODIGO ");
		q.append("AND V.CLIENTE=D.CODIGO ");
		// The format code is always parameter 1, so the agency filter added later becomes
		// parameter 2.
		q.append("AND T.FORATBUL=? ");
		return q;
	}

	SQLQuery
	runQuery(Connection c, FieldMap request)
	{
		StringBuilder q = baseQuery();
		Object agency = request.get("ATRANSPORTE");
		if (agency != null)
		{
			q.append("AND V.ATRANSPORTE=? ");
		}
		// Rows come out ordered by year, series and number.
		q.append("ORDER BY ANYO,SERIE,NUMERO");

		SQLQuery query = new SQLQuery(c,q.toString());
		query.set(1,request.get("FORMATO"));
		if (agency != null)
		{
			query.set(2,agency);
		}
		query.run();
		return query;
	}

	protected FieldMap
	newRecordTemplate()
	{
		return new FieldMap(
			new String[]
			{
				"ANYO",
				"SERIE",
				"NUMERO",
				"FECHA",
				"NOMBREF",
				"NOMBREC",
				"DOMICILIO",
				"DOMICILIO2",
				"CPOSTAL",
				"POBLACION",
				"PROVINCIA",
				"PAIS",
				"BULTOS",
				"PESO",
				"VOLUMEN",
				"REFERENCIA",
				"AGENCIA",
			});
	}

	/**
	 * The record's fields follow newRecordTemplate, and any formatter left null writes the raw
	 * value.
	 */
	protected void
	fillRecord(FieldMap record,
		SQLQuery query, DateFormatter dateFormat, AmountFormatter numberFormat)
	{
		Object date = query.get("V.FECHA");
		Object weight = query.get("V.PESO");
		record.put("ANYO",query.get("ANYO"));
		record.put("SERIE",query.get("SERIE"));
		record.put("NUMERO",query.get("NUMERO"));
		record.put("FECHA",dateFormat == null ? date : dateFormat.format(date));
		record.put("BULTOS",query.get("V.BULTOS"));
		record.put("PESO",numberFormat == null ? weight : numberFormat.format(weight));
		record.put("VOLUMEN",query.get("V.VOLUMEN"));
		record.put("REFERENCIA",query.get("V.REFERENCIA"));
		record.put("AGENCIA",query.get("C.NOMBREF"));
		// address source: the note's delivery address, else its alternate one, else the customer's
		String base, country, phone;
		// With a delivery name, base "V.T" makes the country column "V.TPAIS".
		if (query.get("V.TNOMBREF") != null)
		{
			base = "V.T";
		}
		else
		{
			if (query.get("V.ENOMBREF") != null)
			{
				base = "V.E";
			}
			else
			{
				base = "D.T";
			}
		}
		country = query.getString(base + "PAIS");
		phone = query.getString(base + "TELEFONO");
		// Country "ES" with phone "555" gives "ES   Tel: 555"; without a phone the country is kept
		// as it is.
		if (phone != null)
		{
			StringBuilder display = new StringBuilder();
			if (country != null)
			{
				display.append(country + "   ");
			}
			display.append("Tel: " + phone);
			country = display.toString();
		}
		record.put("NOMBREF",query.get(base + "NOMBREF"));
		record.put("NOMBREC",query.get(base + "NOMBREC"));
		record.put("DOMICILIO",query.get(base + "DOMICILIO"));
		record.put("DOMICILIO2",query.get(base + "DOMICILIO2"));
		record.put("CPOSTAL",query.get(base + "CPOSTAL"));
		record.put("POBLACION",query.get(base + "POBLACION"));
		record.put("PROVINCIA",query.get(base + "PROVINCIA"));
		record.put("PAIS",country);
	}

	void
	fillFromRecord(
		FieldMap record,
		FieldMap request,
		DateFormatter dateFormat,
		AmountFormatter numberFormat
	)
	{
		// Works like fillRecord but takes every value from the request's own field names, with no
		// fallback between address sources.
		Object date = request.get("FECHA");
		Object weight = request.get("PESO");
		String country = request.getString("PAIS");
		String phone = request.getString("TELEFONO");
		String display;
		if (phone != null)
		{
			StringBuilder address = new StringBuilder();
			if (country != null)
			{
				address.append(country + "   ");
			}
			address.append("Tel: " + phone);
			display = address.toString();
		}
		else
		{
			display = country;
		}
		record.put("FECHA",dateFormat == null ? date : dateFormat.format(date));
		record.put("NOMBREF",request.get("NOMBREF"));
		record.put("NOMBREC",request.get("NOMBREC"));
		record.put("DOMICILIO",request.get("DOMICILIO"));
		record.put("DOMICILIO2",request.get("DOMICILIO2"));
		record.put("CPOSTAL",request.get("CPOSTAL"));
		record.put("POBLACION",request.get("POBLACION"));
		record.put("PROVINCIA",request.get("PROVINCIA"));
		record.put("PAIS",display);
		record.put("BULTOS",request.get("BULTOS"));
		record.put("PESO",numberFormat == null ? weight : numberFormat.format(weight));
		record.put("VOLUMEN",request.get("VOLUMEN"));
		record.put("REFERENCIA",request.get("REFERENCIA"));
		record.put("AGENCIA",request.get("AGENCIA"));
	}

	/**
	 * Postal code and town share the POBLACION field, separated by three spaces, and the recipient
	 * map has no CPOSTAL field. If both are null, POBLACION is an empty string.
	 */
	protected FieldMap
	buildRecipient(FieldMap params, FieldMap record)
	{
		FieldMap recipient = new FieldMap(
			"NOMBREF","NOMBREC","DOMICILIO","DOMICILIO2",
			"POBLACION","PROVINCIA","PAIS");
		recipient.put("NOMBREF",params.getString("RNOMBREF"));
		recipient.put("NOMBREC",params.getString("RNOMBREC"));
		recipient.put("DOMICILIO",params.getString("RDOMICILIO"));
		recipient.put("DOMICILIO2",params.getString("RDOMICILIO2"));
		StringBuilder display = new StringBuilder();
		if (!params.isNull("RCPOSTAL"))
		{
			display.append(params.getString("RCPOSTAL") + "   ");
		}
		if (!params.isNull("RPOBLACION"))
		{
			display.append(params.getString("RPOBLACION"));
		}
		recipient.put("POBLACION",display.toString());
		recipient.put("PROVINCIA",params.getString("RPROVINCIA"));
		recipient.put("PAIS",params.getString("RPAIS"));
		return recipient;
	}

	@SneakyThrows
	public void
	markPrinted(XArray entries, Connection c)
	{
		// The procedure receives the column name IMPBUL and the array of year, series and number
		// keys, and the connection is committed right after the update.
		try (PreparedStatement update = c.prepareStatement(
			"CALL VENALBATPRN_ACTUALIZAR (?,?)"))
		{
			update.setObject(1,"IMPBUL");
			update.setObject(2,entries);
			update.executeUpdate();
			c.commit();
		}
	}
}

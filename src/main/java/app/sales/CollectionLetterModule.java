package app.sales;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import data.jdbc.SQLQuery;
import lib.util.XArray;

/**
 * Cartas de cobro: una carta por cliente con sus vencimientos (COBROS) que cumplen el filtro,
 * impresa en el formato elegido o exportada en una fila por cliente.
 */
public class CollectionLetterModule extends ReportBase {

	/** General parameters of the company. */
	final Session context;
	/** The classification of the clients that get a letter. */
	final TypeFilter clientPanel;

	public CollectionLetterModule(AppContext app, Session session) {
		super(app, "Cartas de cobro");
		context = session;
		clientPanel = new TypeFilter(app);
		clientPanel.setTable("TIPOSCLI");
		new CollectionLetterWindow2(this);
	}

	/** The printer of the letters, which the format gives. */
	ChoiceField getPrinterName() {
		return getPrinterField();
	}

	@Override
	BaseDocument2 createDocument(FieldMap params) {
		return new CollectionLetterReport(this, params);
	}

	@Override
	ReportRows createExporter(ReportOutput out, Connection con, FieldMap params) throws IOException {
		return new CollectionLetterRows(this, out, con, params);
	}

	/**
	 * The due items of the letters, by client and due date, with the client's contact data: those
	 * of the client, due dates, document dates, payment method and collection manager asked, in
	 * the situations asked (pending, remitted, unpaid) and of the clients of the classification.
	 */
	SQLQuery buildLetterQuery(Connection con, FieldMap parm) {
		StringBuilder sql = new StringBuilder("SELECT CLIENTE,X.NOMBREF,X.NOMBREC,X.DOMICILIO,X.DOMICILIO2,X.CPOSTAL,"
				+ "X.POBLACION,X.PROVINCIA,X.PAIS,DOCUMENTO,FECHADOC,FECHAVEN,IMPORTE,C.MONEDA,SITUACION,IMPAGADO"
				+ " FROM COBROS,CLIENTES C,CONTACTOS X WHERE CLIENTE=C.CODIGO AND C.TIPO=X.TIPO AND C.CODIGO=X.CODIGO");
		List<Object> values = new ArrayList<>();
		condition(sql, values, "CLIENTE=?", parm.get("CLIENTE"));
		condition(sql, values, "FECHAVEN>=?", parm.get("FVENINI"));
		condition(sql, values, "FECHAVEN<=?", parm.get("FVENFIN"));
		condition(sql, values, "FECHADOC>=?", parm.get("FDOCINI"));
		condition(sql, values, "FECHADOC<=?", parm.get("FDOCFIN"));
		condition(sql, values, "FORMAPAGO=?", parm.get("FORMAPAGO"));
		condition(sql, values, "GESTIPO=?", parm.get("GESTIPO"));
		condition(sql, values, "GESCODIGO=?", parm.get("GESCODIGO"));
		List<String> states = new ArrayList<>();
		if (Boolean.TRUE.equals(parm.get("PENDIENTE")))
			states.add("(SITUACION='0' AND IMPAGADO<>TRUE)");
		if (Boolean.TRUE.equals(parm.get("REMESADO")))
			states.add("SITUACION='1'");
		if (Boolean.TRUE.equals(parm.get("IMPAGADO")))
			states.add("IMPAGADO=TRUE");
		sql.append(states.isEmpty() ? " AND SITUACION<>'2'" : " AND (" + String.join(" OR ", states) + ")");
		XArray types = clientPanel.getSelected();
		if (types != null && !types.isEmpty()) {
			sql.append(clientPanel.getIncluded() ? " AND" : " AND NOT");
			sql.append(" EXISTS (SELECT * FROM CLITIPOS T WHERE T.CLIENTE=COBROS.CLIENTE AND T.TIPO IN (");
			for (int i = 0; i < types.size(); i++) {
				sql.append(i == 0 ? "?" : ",?");
				values.add(types.get(i));
			}
			sql.append("))");
		}
		sql.append(" ORDER BY CLIENTE,FECHAVEN,CODIGO");
		SQLQuery q = new SQLQuery(con, sql.toString());
		for (int i = 0; i < values.size(); i++)
			q.set(i + 1, values.get(i));
		q.run();
		return q;
	}

	private static void condition(StringBuilder sql, List<Object> values, String test, Object value) {
		if (value == null)
			return;
		sql.append(" AND ").append(test);
		values.add(value);
	}
}

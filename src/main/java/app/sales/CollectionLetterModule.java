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
	 * The letters: for each client with due items (COBROS) that meet the filter, a row with the
	 * client, its contact data and the total of the items (IMPORTE), then a row for each item, with
	 * no CLIENTE, by due date: those of the client, due dates, document dates, payment method and
	 * collection manager asked ("#" is the cash desk, no manager), in the situations asked
	 * (pending, unpaid, remitted; any but paid when none) and of the clients of the classification.
	 */
	SQLQuery buildLetterQuery(Connection con, FieldMap parm) {
		StringBuilder where = new StringBuilder(" FROM COBROS,CLIENTES C,CONTACTOS X"
				+ " WHERE CLIENTE=C.CODIGO AND C.TIPO=X.TIPO AND C.CODIGO=X.CODIGO");
		List<Object> values = new ArrayList<>();
		condition(where, values, "CLIENTE=?", parm.get("CLIENTE"));
		condition(where, values, "FECHAVEN>=?", parm.get("FVENINI"));
		condition(where, values, "FECHAVEN<=?", parm.get("FVENFIN"));
		condition(where, values, "FECHADOC>=?", parm.get("FDOCINI"));
		condition(where, values, "FECHADOC<=?", parm.get("FDOCFIN"));
		condition(where, values, "FORMAPAGO=?", parm.get("FORMAPAGO"));
		if ("#".equals(parm.get("GESTIPO")))
			where.append(" AND GESTIPO IS NULL");
		else
			condition(where, values, "GESTIPO=?", parm.get("GESTIPO"));
		condition(where, values, "GESCODIGO=?", parm.get("GESCODIGO"));
		// The ticked types (FPAGT1 to FPAGT5) are the codes 1 to 5 of the payment methods' types (FORMASPAGOT).
		List<String> paymentTypes = new ArrayList<>();
		for (int i = 1; i <= 5; i++)
			if (Boolean.TRUE.equals(parm.get("FPAGT" + i))) {
				paymentTypes.add("?");
				values.add(i);
			}
		if (!paymentTypes.isEmpty())
			where.append(" AND FORMAPAGO IN (SELECT CODIGO FROM FORMASPAGO WHERE TIPO IN (" + String.join(",", paymentTypes) + "))");
		List<String> states = new ArrayList<>();
		if (Boolean.TRUE.equals(parm.get("PENDIENTE")))
			states.add("(SITUACION='0' AND IMPAGADO IS NULL)");
		if (Boolean.TRUE.equals(parm.get("IMPAGADO")))
			states.add("(SITUACION='0' AND IMPAGADO IS NOT NULL)");
		if (Boolean.TRUE.equals(parm.get("REMESADO")))
			states.add("SITUACION='1'");
		where.append(states.isEmpty() ? " AND SITUACION IN ('0','1')" : " AND (" + String.join(" OR ", states) + ")");
		XArray types = clientPanel.getSelected();
		if (types != null && !types.isEmpty()) {
			where.append(clientPanel.getIncluded() ? " AND" : " AND NOT");
			where.append(" EXISTS (SELECT * FROM CLITIPOS T WHERE T.CLIENTE=COBROS.CLIENTE AND T.TIPO IN (");
			for (int i = 0; i < types.size(); i++) {
				where.append(i == 0 ? "?" : ",?");
				values.add(types.get(i));
			}
			where.append("))");
		}
		String sql = "SELECT CLIENTE,X.NOMBREF AS NOMBREF,X.NOMBREC AS NOMBREC,X.DOMICILIO AS DOMICILIO,"
				+ "X.DOMICILIO2 AS DOMICILIO2,X.CPOSTAL AS CPOSTAL,X.POBLACION AS POBLACION,X.PROVINCIA AS PROVINCIA,"
				+ "X.PAIS AS PAIS,NULL AS DOCUMENTO,NULL AS FECHADOC,NULL AS FECHAVEN,SUM(IMPORTE) AS IMPORTE,"
				+ "C.MONEDA AS MONEDA,NULL AS SITUACION,NULL AS IMPAGADO,CLIENTE AS CLAVE,0 AS ORDEN,0 AS NUMERO" + where
				+ " GROUP BY CLIENTE,X.NOMBREF,X.NOMBREC,X.DOMICILIO,X.DOMICILIO2,X.CPOSTAL,X.POBLACION,X.PROVINCIA,X.PAIS,C.MONEDA"
				+ " UNION ALL SELECT NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,DOCUMENTO,FECHADOC,FECHAVEN,IMPORTE,"
				+ "C.MONEDA,SITUACION,IMPAGADO,CLIENTE,1,COBROS.CODIGO" + where + " ORDER BY CLAVE,ORDEN,FECHAVEN,NUMERO";
		SQLQuery q = new SQLQuery(con, sql);
		for (int i = 0; i < 2 * values.size(); i++)
			q.set(i + 1, values.get(i % values.size()));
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

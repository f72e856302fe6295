/*
 * Supplies the delivery-note line query for a sales summary. It joins COMALBLIN to its
 * COMALBARANES header and can narrow the result to uninvoiced or invoiced notes. Rows are ordered
 * by article, or by warehouse and then article, with the article placeholder left for the caller.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.sql.SQLException;
import java.util.ArrayList;

public class PurchaseDeliveryLineQuery extends SalesSummaryQuery
{
	@Override
	protected SQLQuery deliveryQueryFactory() throws SQLException
	{
		StringBuilder queryText = new StringBuilder();
		ArrayList<String> joinConditions = new ArrayList<>();

		queryText.append("SELECT ARTSERIE,UNIDADES,CAJAS,PRECIO,DESCUENTO,");
		queryText.append("A.CAMBIO,A.DTOCOM,A.DTOESP,A.DTOPPAG ");
		queryText.append("FROM COMALBLIN,COMALBARANES A");

		joinConditions.add("PROVEEDOR=A.PROVEEDOR");
		joinConditions.add("FECHA=A.FECHA AND NUMERO=A.NUMERO");

		// The invoice table is joined only for invoiced notes with a date bound; its join
		// condition keeps only notes whose invoice row exists.
		if ("F".equals(filterText) && (reportDateFrom != null
				|| reportDateTo != null))
		{
			queryText.append(",COMFACTURAS F");

			joinConditions.add("A.PROVEEDOR=F.PROVEEDOR AND "
					+ "A.FACFECHA=F.FECHA AND A.FACNUMERO=F.NUMERO");
		}

		if (filterText != null)
		{
			// P keeps notes with no invoice date; F keeps invoiced notes within inclusive date
			// bounds; any other value throws SQLException.
			if (filterText.equals("P"))
			{
				joinConditions.add("A.FACFECHA=NULL");
			}

			else if (filterText.equals("F"))
			{
				joinConditions.add("A.FACFECHA<>NULL");

				if (reportDateFrom != null)
				{
					joinConditions.add("A.FACFECHA>='" + reportDateFrom + "'");
				}

				if (reportDateTo != null)
				{
					joinConditions.add("A.FACFECHA<='" + reportDateTo + "'");
				}
			}

			else
			{
				throw new SQLException();
			}
		}

		// The two join conditions are always present, so WHERE is always written once.
		for (int i = 0; i < joinConditions.size(); ++i)
		{
			queryText.append(i == 0 ? " WHERE " : " AND ");
			queryText.append(joinConditions.get(i));
		}

		if (groupLevel == null)
		{
			queryText.append(" ORDER BY ARTICULO,FECHA "
					+ "INDEX ARTICULO=?");
		}

		else
		{
			queryText.append(" ORDER BY ALMACEN,ARTICULO,FECHA");
			queryText.append(" INDEX ALMACEN=" + groupLevel +
					",ARTICULO=?");
		}

		// These range terms extend the INDEX clause with a comma, and that clause is always
		// present by this point.
		if (periodStart != null)
		{
			queryText.append(",FECHA>'" + periodStart + "'");
		}

		if (periodEnd != null)
		{
			queryText.append(",FECHA<'" + periodEnd + "'");
		}

		return newQuery(queryText.toString());
	}
}

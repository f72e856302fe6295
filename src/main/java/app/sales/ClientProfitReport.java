/*
 * Defines the client profit report. It creates five type filters and its parameter window, builds
 * the stored procedure call for the main listing, offers a shorter call to the same procedure for
 * detail output, and supplies the page, header and export sections. The filters are shared with
 * ClientProfitParams, which displays and binds them, while createQuery reads them directly.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

public class ClientProfitReport extends BaseReport {
	/**
	 * settings and every filter must be set before ClientProfitParams is created on the last line,
	 * because its constructor reads owner.settings and the filters. The window is not kept in a
	 * field here.
	 */
	public ClientProfitReport(AppContext context, ManagementParams settings) {
		super(context, "Beneficios de artículos por cliente");
		this.settings = settings;
		clientTypes = new TypeFilter(context);
		clientTypes.setKey("TIPOSCLI");
		articleTypes = new TypeFilter(context);
		articleTypes.setKey("TIPOSART");
		saleSeries = new TypeFilter(context, "Series de albaranes\n", 2,
				15, "Incluir", "Excluir");
		saleSeries.setKey("VENSERIES");
		departments = new TypeFilter(context, "Departamentos\n", 2, 15,
				"Incluir", "Excluir");
		departments.setKey("DEPARTAMENTOS");
		invoiceSeries = new TypeFilter(context, "Series de facturas\n",
				2, 15, "Incluir", "Excluir");
		invoiceSeries.setKey("IVASREP");
		new ClientProfitParams(this);
	}
    @Override
    public SQLQuery createQuery(Connection connection, FieldMap params) {
        XArray paramList = new XArray();
        // The values bound up to TRABAJOS are passed by position, before the filter bits and codes.
        int vendorCount = params.indexOf("TRABAJOS");
        // In ClientProfitParams nineteen names are bound before TRABAJOS; when indexOf counts from
        // one, this loop copies twenty values and ten filter values follow.
        for (int i = 1; i <= vendorCount; i++) {
            paramList.add(params.getValue(i));
        }
        paramList.add(clientTypes.bitsValue());
        paramList.add(clientTypes.codesValue());
        paramList.add(articleTypes.bitsValue());
        paramList.add(articleTypes.codesValue());
        paramList.add(saleSeries.bitsValue());
        paramList.add(saleSeries.codesValue());
        paramList.add(departments.bitsValue());
        paramList.add(departments.codesValue());
        paramList.add(invoiceSeries.bitsValue());
        paramList.add(invoiceSeries.codesValue());
        SQLQuery query = new SQLQuery(connection, "CALL INF_BENEFICIOS_CLIENTES (?)");
        query.set(1, paramList);
        return query;
    }
	/**
	 * Used by the pages and the export; unlike createQuery, this runs the query before returning it.
	 */
	SQLQuery runDetailQuery(Connection connection,
			FieldMap params) {
		// Same procedure, but its array carries only three values: the detail level and the client
		// and article orders.
		XArray paramList = new XArray();
		paramList.add(params.getString("DETALLAR"));
		paramList.add(params.getString("ORDENCP"));
		paramList.add(params.getString("ORDENAF"));
		SQLQuery query = new SQLQuery(connection,
				"CALL INF_BENEFICIOS_CLIENTES (?)");
		query.set(1, paramList);
		query.run();
		return query;
	}
    @Override
    public PageSource createDetailSection(Rectangle pageSize, Connection connection, FieldMap params) {
        return new ProfitByClientPage(this, pageSize, connection, params);
    }
    @Override
    public PageSource createHeader(Rectangle pageSize, 
            Connection connection, FieldMap params) {
        // The title may be absent, so it is read with the nullable getter and passed on with the
        // subtitle.
        return new TitleBlock(pageSize, getSubtitle(), params.getNullableString("TITULO"));
    }
    @Override
    public ReportRows createExport(ReportOutput output, Connection connection, 
            FieldMap params) throws IOException {
        return new ClientProfitRows(this, output, connection, params);
    }
	/**
	 * Package-private so ClientProfitParams can bind and display these filters and read settings.
	 */
	TypeFilter clientTypes;
	TypeFilter articleTypes;
	ManagementParams settings;
	TypeFilter saleSeries;
	TypeFilter departments;
	TypeFilter invoiceSeries;
}

package app.sales;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Generación de previsiones de compra (COMPREVISION_GENERAR): the articles below their stock
 * needs, of a family and of the article types chosen, become purchase forecasts.
 */
public class PurchaseForecastFrame extends BaseDialog3 {

	final Options options;

	public PurchaseForecastFrame(AppContext context) {
		super(context, "Compras - Generar previsiones");
		options = new Options();
	}

	final class Options extends BaseWindow2 {

		private final TextField family = new TextField(10), familyName = new TextField(30);
		private final TypeFilter types;

		Options() {
			super(PurchaseForecastFrame.this);
			types = new TypeFilter(getAppContext());
			types.setTable("TIPOSART");
			bindLookup(family, familyName, "FAMILIAS", "Familia");
			FormPanel2 form = new FormPanel2();
			form.setBorder(new FormBorder());
			form.addRow("Familia:", family, familyName);
			TabbedPane tabs = new TabbedPane();
			tabs.addTab("Datos", form);
			tabs.addTab("Clasificación de artículos", types);
			getContentPane().add(tabs, BorderLayout.CENTER);
		}

		@Override
		public void execute() throws java.sql.SQLException {
			// The procedure's rows are only notes of progress: the forecasts made are the rows it added.
			int count = -forecasts();
			try (PreparedStatement st = getConnection().prepareStatement("CALL COMPREVISION_GENERAR (?,?,?)")) {
				st.setObject(1, family.getObject());
				st.setObject(2, types.getMode());
				st.setObject(3, types.getSelected());
				ResultSet rs = st.executeQuery();
				while (rs.next())
					;
			}
			count += forecasts();
			Dialogs.showMessage(this, getTitle(), count == 0 ? "No se ha generado ninguna previsión."
					: "Se han generado " + count + " previsiones de compra.", "Aceptar", Dialogs.MESSAGE);
		}

		private int forecasts() throws java.sql.SQLException {
			try (PreparedStatement st = getConnection().prepareStatement("SELECT COUNT(*) FROM COMPREVISION");
					ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		}
	}
}

/*
 * Edits the lines of the order open in OrderPanel, stored in COMANLIN and keyed by warehouse,
 * zone, table and line number, shown as a table above an edit form. Leaving the article field runs
 * onArticleEntered, which calls loadArticle. That method uses the CBARTICULO procedure to fill the
 * real code, name and a VAT-inclusive price, taken from either the public tariff or the customer's
 * tariff. lastCode holds the code last loaded or edited, so leaving the field with the same code
 * skips the query and keeps the stored price. A line has either an article or a free-text
 * description, which is editable only when there is no article.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import data.jdbc.ConnectionHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lombok.SneakyThrows;

/**
 * Mantenimiento de líneas de comanda.
 */
class OrderLinesPanel extends BaseAccessPanel {

	private NumberField line = new NumberField(4);
	private NumberField units = new NumberField(4, false);
	TextField article = new TextField(15, true);
	/**
	 * Holds the article name from the lookup or the procedure, kept apart from description so a
	 * line without an article can carry free text.
	 */
	private MutableValueHolder articleName = new MutableValueHolder();
	private TextField description = new DeferredEnableField(45, article);
	private DecimalField price = new DecimalField(5, 2, false);

	private String lastCode;

	final OrderWindow frame;

	OrderLinesPanel(OrderWindow frame) {
		super(frame, "COMANLIN", "Líneas");
		this.frame = frame;
		setFormName("FRM_COMANLIN");
		setSelectable(true);
		buildFields();
		buildTable();
	}

	private void buildFields() {
		FieldMap fields1 = getFieldMap();
		fields1.add("ALMACEN");
		fields1.add("ZONA");
		fields1.add("MESA");
		fields1.add("UNIDADES", units);
		fields1.add("LINEA", line);
		fields1.add("ARTICULO", article);
		fields1.add("NOMBRE", description);
		fields1.add("PRECIO", price);
		// The first three key fields match the master OrderPanel's key ALMACEN,ZONA,MESA, and
		// LINEA tells the lines of one order apart.
		setDetailKeyFields("ALMACEN,ZONA,MESA,LINEA");
		setMaster(frame.mainPanel);

		FieldMap fields2 = new FieldMap();
		fields2.add("CODIGO", article);
		fields2.add("NOMBRE", articleName);
		addLookup("CODIGO", fields2, "ARTICULOS", "Artículo");

		setDefaultValue(units, 1);
		setLabel(price, "Precio");
		// A line must have either an article or a description. With both empty, validation fails
		// on "Descripción".
		setValidator(description, () -> {
			if (article.getObject() == null && description.getObject() == null)
				throw new ValidationException("Descripción");
		});
		onChange(article, () -> setEditable(description, article.getObject() == null));
		addAction(article, this::fillDescription);
		article.setUppercase(false);
		// Returns true without loading while focus stays in the field. When focus is lost, the
		// result of onArticleEntered decides whether focus may leave.
		article.setValidator(focusLost -> !focusLost || onArticleEntered(focusLost));
	}

	/** Carga el nombre del artículo en su descripción. */
	protected void fillDescription() {
		if (articleName.getObject() != null)
			description.setValue(articleName.getObject());
	}

	/** Muestra las líneas en una tabla. */
	private void buildTable() {
		ColumnSet cols = getTable();
		cols.addColumn("LINEA", " Línea ", 4, "ALMACEN,ZONA,MESA,LINEA");
		cols.addCodeColumn("ARTICULO", "Artículo", 15, "ALMACEN,ZONA,MESA,ARTICULO,LINEA");
		String nameField = columnKey(articleName);
		// Prefers the article name from the lookup and falls back to the line's stored NOMBRE,
		// which is the free text of lines without an article.
		cols.addComputed("Descripción", 30, g -> {
			Object name = g.get(nameField);
			return name == null ? g.get("NOMBRE") : name;
		});
		cols.addColumn("UNIDADES", "  Unidades  ", 5);
		// Units times price, rounded half-up to two decimals: 3 × 1.255 = 3.765 gives 3.77.
		cols.addComputedDecimal(" Total ", 6, 2, g -> {
			return BigDecimal.valueOf(g.getInt("UNIDADES")).multiply(g.getDecimal("PRECIO"))
					.setScale(2, RoundingMode.HALF_UP);
		});
	}

	/** Construye el panel de líneas con la tabla y el formulario de edición. */
	final JComponent buildPanel() {
		FormPanel f = new FormPanel();
		f.setBorder(new FormBorder());
		f.addLabeled("Línea:", line);
		f.addSpacer();
		f.addLabeled("Uds:", units);
		f.addLabeled("Artículo:", article);
		f.addLabeled("Descripción:", description);
		f.addLabeled("Precio:", price, new JLabel(AppIcons.ticketIcon));
		frame.setTabOrder(price);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(getTable(), BorderLayout.CENTER);
		panel.add(f, BorderLayout.SOUTH);
		return panel;
	}

	/** Se ejecuta cuando el usuario intenta salir del campo de código del artículo. */
	boolean onArticleEntered(boolean focusLost) {
		String code = article.getText();
		// The code matches the last one loaded, so nothing is queried and the current price and
		// description stay as they are.
		if (ObjectEquality.isEqual(code, lastCode)) {
			article.transferFocus();
			return true;
		}
		if (code != null) {
			try {
				// When loading fails, the error is shown and false is returned, so focus stays in
				// the field and lastCode is not updated; the next attempt queries again.
				runSafely(() -> loadArticle(article.getText()));
			} catch (AssertionError | Exception e) {
				showError(e);
				return false;
			}
			// After the load, if focus was lost and the panel is blank, the order panel's
			// warehouse field is clicked, and description and units are left untouched.
			if (focusLost && isBlank()) {
				frame.getOrderPanel().warehouse.doClick();
				return true;
			}
		}
		// An empty code makes this a free-text line. With a code, the description takes the
		// article name and units default to 1 when empty or zero.
		description.setEnabled(code == null);
		if (code != null) {
			description.setValue(articleName.getObject());
			Integer units = this.units.getValue();
			if (units == null || units.intValue() == 0)
				this.units.setValue((Object) Integer.valueOf(1));
		}
		lastCode = code;
		article.transferFocus();
		return true;
	}

	@SneakyThrows
	private void loadArticle(String code) {
		Integer customer = (Integer) frame.mainPanel.client.getObject();
		if (customer == null)
			customer = frame.mainPanel.clientId;
		// The public tariff applies only when tariffs are not per client and the customer is the
		// cash desk's default client. A zone without a client falls back to that default.
		boolean publicTariff = !frame.mainPanel.tariffByClient && customer.equals(frame.mainPanel.clientId);
		try (PreparedStatement stmt = getConnection().prepareStatement("CALL CBARTICULO (?,'TPV',?,?)")) {
			int p = 1;
			stmt.setObject(p++, code);
			// With the public tariff both tariff arguments are null; otherwise "C" and the
			// customer id are passed.
			stmt.setObject(p++, publicTariff ? null : "C");
			stmt.setObject(p++, publicTariff ? null : customer);
			ResultSet rs = stmt.executeQuery();
			// Having no row becomes an SQLException naming the code, which onArticleEntered shows
			// before keeping focus.
			if (!rs.next())
				throw new SQLException("No se ha encontrado el artículo '" + code + "'.");
			String actualCode = rs.getString("CODIGO");
			// The field is overwritten with the code the procedure returns, which can differ from
			// the text typed.
			article.setText(actualCode);
			articleName.setObject(rs.getObject("NOMBRE"));
			// PVENTAIVA is used as it is. On the other path, PRECIO has VAT added at the rate of
			// TIPOIVA, replaced by the cash desk's fixed VAT type when one is set, with two
			// decimals.
			if (publicTariff) {
				price.setValue(rs.getObject("PVENTAIVA"));
			} else {
				BigDecimal baseAmount = rs.getBigDecimal("PRECIO");
				Integer id = (Integer) rs.getObject("TIPOIVA");
				// With no TIPOIVA, the net price is kept without VAT.
				if (id != null) {
					if (frame.mainPanel.vatFixed != null)
						id = frame.mainPanel.vatFixed;
					baseAmount = ArticlePricing.addVat(baseAmount,
							frame.cashDesk.getSession().getTaxTable().getTaxType(id.intValue()).getRate(), 2);
				}
				price.setValue((Object) baseAmount);
			}
		}
	}

	/** Establece el estado de los botones. */
	@Override
	public void reload() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		super.reload();
		// OrderPanel.reload disables these buttons, and reloading the lines enables them again.
		frame.setButtonsEnabled(true);
	}

	/** Una línea guardada se lee de nuevo. */
	@Override
	@SneakyThrows
	public void afterSave() {
		// Reloads after each save so the table and the order total reflect the stored line.
		reload();
	}

	/** Actualiza el total de la comanda. */
	@Override
	protected void loadTotals(ResultSet rs, String tableName) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		super.loadTotals(rs, tableName);
		// The lines' TOTAL is copied into the order panel's total field and also stored under
		// TOTAL in its params.
		BigDecimal total = rs.getBigDecimal("TOTAL");
		frame.mainPanel.total.setValue(total);
		frame.mainPanel.getParams().add("TOTAL", total);
	}

	/** En modo edición, carga el nombre del artículo en su descripción y
		solo permite editar la descripción si no hay artículo. */
	@Override
	public void onEdit() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		runSafely(this::fillDescription);
		String code = article.getText();
		setEditable(description, code == null);
		// Marks the edited line's code as loaded, so leaving the article field unchanged does not
		// requery and overwrite the saved price or description.
		lastCode = code;
	}

	/** Olvida el último código de artículo cargado. */
	@Override
	public void onClear() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		super.onClear();
		// Reset so that whatever code is entered next is always loaded.
		lastCode = null;
	}

	/** Mantiene la conexión reservada mientras se abre. */
	@Override
	public void onOpen() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		try (ConnectionHolder conn = new ConnectionHolder(getConnection())) {
			super.onOpen();
		}
	}

	/** Mantiene la conexión reservada mientras se cierra. */
	@Override
	public void onClose() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		try (ConnectionHolder conn = new ConnectionHolder(getConnection())) {
			super.onClose();
		}
	}
}

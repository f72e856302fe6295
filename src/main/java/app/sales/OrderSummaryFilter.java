/*
 * Filter dialog of the order summary report. It collects order and service date ranges, a series,
 * client, family and article code, and a choice between summarising by client or by article. Each
 * field is registered under the key that the report's procedure call reads. The constructor builds
 * the fields, registers them with their lookups, and then lays them out. search() tells the report
 * which grouping was chosen before running the base search.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

class OrderSummaryFilter extends FilterDialog {

	final OrderSummaryReport owner;
	private DateField orderStart = new DateField();
	private DateField orderEnd = new DateField();
	private DateField serviceStart = new DateField();
	private DateField serviceEnd = new DateField();
	private TextField serie = new TextField(2);
	private TextField serieName = new TextField(30);
	private TextField client;
	private TextField clientName;
	private TextField family;
	private TextField familyName;
	private TextField article;
	private TextField articleName;
	/**
	 * Its values "CLIENTE" and "ARTICULO" go to the procedure as TIPO and are reused by the export
	 * as the name of its first result column.
	 */
	private ChoiceField typeSelector;

	OrderSummaryFilter(OrderSummaryReport report) {
		super(report);
		owner = report;

		client = new NumberField(owner.session.getCompanyCode());
		clientName = new TextField(40);
		family = new TextField(10);
		familyName = new TextField(30);
		article = new TextField(15);
		articleName = new TextField(45);

		typeSelector = new ChoiceField("Tipo");
		// Options are cleared first so the choice holds exactly these two entries.
		typeSelector.clearOptions();
		typeSelector.addOption("Clientes", "CLIENTE");
		typeSelector.addOption("Artículos", "ARTICULO");

		registerFields();
		buildLayout();
	}

	private void registerFields() {
		FieldMap fields = getFields();
		fields.put("PEDIDOINI", orderStart);
		fields.put("PEDIDOFIN", orderEnd);
		fields.put("SERVICIOINI", serviceStart);
		fields.put("SERVICIOFIN", serviceEnd);
		fields.put("SERIE", serie);
		fields.put("CLIENTE", client);
		fields.put("FAMILIA", family);
		// The family name is registered too, under F.NOMBRE; the other name fields are only lookup
		// displays.
		fields.put("F.NOMBRE", familyName);
		fields.put("ARTICULO", article);
		fields.put("TIPO", typeSelector);

		// The client lookup goes through BindingHelper; series, family and article use the
		// inherited bindLookup.
		BindingHelper.bindLookup(this, client, clientName, "CLIENTES", "Cliente");
		bindLookup(serie, serieName, "VENPEDSER", "Serie");
		bindLookup(family, familyName, "FAMILIAS", "Familia");
		bindLookup(article, articleName, "ARTICULOS", "Artículo");
	}

	private void buildLayout() {
		FormPanel2 orderPanel = new FormPanel2();
		orderPanel.setBorder(new FormBorder("Pedido"));
		orderPanel.addRow("Fecha inicio:", orderStart);
		orderPanel.addRow("Fin:", orderEnd);

		FormPanel2 servicePanel = new FormPanel2();
		servicePanel.setBorder(new FormBorder("Servicio"));
		servicePanel.addRow("Fecha inicio:", serviceStart);
		servicePanel.addRow("Fin:", serviceEnd);

		SplitPanel splitPanel = new SplitPanel(false);
		splitPanel.add(orderPanel);
		splitPanel.add(servicePanel);
		splitPanel.add(typeSelector, 1);

		FormPanel2 filterPanel = new FormPanel2();
		filterPanel.setBorder(new FormBorder());

		filterPanel.addPair("Serie:", serie, serieName);
		filterPanel.addPair("Cliente:", client, clientName);
		filterPanel.addPair("Familia:", family, familyName);
		filterPanel.addPair("Artículo:", article, articleName);
		filterPanel.addSpace(4);

		// The destination field is supplied by the report itself.
		filterPanel.addRow("Destino:", owner.createDestinationField(true));

		getContentPane().add(splitPanel, "North");
		getContentPane().add(filterPanel, "Center");
	}

	@Override
	public void search() throws EOFException,
			FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException,
			SQLException {
		// The grouping must reach the report before super.search() runs it; any value other than
		// "CLIENTE" counts as by article.
		owner.setByClient("CLIENTE".equals(typeSelector.getObject()));
		super.search();
	}

}

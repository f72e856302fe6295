package app.sales;

import java.awt.BorderLayout;

import lib.util.ObjectHolder;

/**
 * Formato de impresión de pedidos (FORCOMPED, FORVENPED): el texto que el pedido imprime ante
 * cada dato y si lo imprime, el logotipo, el membrete, la página y la impresora. Each kind of
 * order adds its own columns through the hooks.
 */
public class OrderForm extends BaseFormPanel {

	/** Header data: column, label, column of the "print it" check (or null). */
	private static final String[][] HEADER = { { "TITULO", "Título", "XTITULO" }, { "PEDIDO", "Pedido", null },
			{ "FECHAP", "Fecha", null }, { "FECHAS", "Fecha de servicio", "XFECHAS" }, { "DNICIF", "NIF", "XDNICIF" },
			{ "TELEFONO", "Teléfono", "XTELEFONO" }, { "FAX", "Fax", "XFAX" }, { "CONTACTO", "Contacto", "XCONTACTO" },
			{ "REFERENCIA", "Referencia", "XREFERENCIA" }, { "TPORTES", "Tipo de portes", "XTPORTES" },
			{ "FORMAPAGO", "Forma de pago", "XFORMAPAGO" }, { "REPRESENTANTE", "Representante", null },
			{ "PAGINA", "Página", null } };
	private static final String[][] LINES = { { "ARTICULO", "Artículo", "XARTICULO" },
			{ "ARTSERIE", "Serie", "XARTSERIE" }, { "CONCEPTO", "Concepto", null }, { "CAJAS", "Cajas", "XCAJAS" },
			{ "UNIDADES", "Unidades", "XUNIDADES" },
			{ "PRECIO", "Precio", "XPRECIO" }, { "DESCUENTO", "Descuento", "XDESCUENTO" },
			{ "IMPORTE", "Importe", "XIMPORTE" }, { "IVAPOR", "% IVA", "XIVAPOR" }, { "CBARRAS", "Código de barras", "XCBARRAS" },
			{ "MEDIDA", "Medida", "XMEDIDA" }, { "UBICACION", "Ubicación", "XUBICACION" } };
	private static final String[][] FOOT = { { "PORTES", "Portes", null }, { "EMBALAJES", "Embalajes", null },
			{ "DTOCOM", "Descuento comercial", "XDTOCOM" }, { "DTOESP", "Descuento especial", "XDTOESP" },
			{ "DTOPPAG", "Descuento pronto pago", "XDTOPPAG" }, { "SUMAYSIGUE", "Suma y sigue", null },
			{ "TOTAL", "Total", null }, { "TOTPEDIDO", "Total pedido", null }, { "FIRMA", "Firma", null },
			{ "OBSERV", "Observaciones", null }, { "PIE1", "Pie 1", null }, { "PIE2", "Pie 2", null } };

	/** Whether the party's reference of the order is printed. */
	protected CheckBox showYourReference = new CheckBox("Sí");
	/** Whether the party's reference and the article's serial print as a column of the lines. */
	private final CheckBox yourReferenceColumn = new CheckBox("Columna"), serialColumn = new CheckBox("Columna");
	private final CheckBox ruled = new CheckBox("Líneas pautadas"), saveInk = new CheckBox("Ahorrar tinta");
	private final CheckBox vatIncluded = new CheckBox("Pedido con IVA incluido");
	private final TextField yourReference = new TextField(30);
	private final TextField code = new NumberField(2), name = new TextField(40);
	private final TextField logo = new NumberField(2), logoName = new TextField(30);
	private final TextField letterhead = new NumberField(2), letterheadName = new TextField(30);
	private final TextField printer = new TextField(40), language = new TextField(2, true);
	private final TextField copy = new TextField(30), dateFormat = new TextField(20), serviceDateFormat = new TextField(20);
	private final TextField articleLanguage = new TextField(5), articleLanguageName = new TextField(30);
	private final FieldMap labels = new FieldMap();

	protected OrderForm(Object owner, String table) {
		super(owner, table);
	}

	/** Binds the columns, the lookups and the default texts, and lays out the form. */
	protected void initialize() {
		registerFields(getFieldMap());
		setPrimaryKey("CODIGO");
		setRequired(name, "Nombre");
		addLookups();
		applyLabels();
		FormPanel2 head = new FormPanel2();
		head.setBorder(new FormBorder());
		head.addRow("Código:", code);
		head.addRow("Nombre:", name);
		head.addRow("Impresora:", printer);
		FormPanel2 header = rows(HEADER);
		header.addFieldWith("Su referencia:", yourReference, showYourReference);
		header.addOption(yourReferenceColumn);
		addHeaderFields(header);
		FormPanel2 lines = new FormPanel2();
		lines.setBorder(new FormBorder());
		lines.addFieldWith("", ruled, saveInk);
		addLineFields(lines);
		FormPanel2 foot = rows(FOOT);
		foot.addRow("", vatIncluded);
		addShippingFields(foot);
		FormPanel2 page = new FormPanel2();
		page.setBorder(new FormBorder());
		page.addFieldWith("Logotipo:", logo, logoName);
		page.addFieldWith("Membrete:", letterhead, letterheadName);
		page.addField("Copia:", copy);
		page.addField("Formato de fecha:", dateFormat);
		page.addField("Formato de fecha de servicio:", serviceDateFormat);
		page.addField("Idioma:", language);
		page.addFieldWith("Idioma de artículos:", articleLanguage, articleLanguageName);
		for (String c : new String[] { "COMADECIMAL", "DUPLEX", "COLORORG", "COLORCOP" })
			page.addField(c.charAt(0) + c.substring(1).toLowerCase() + ":", (CheckBox) getFieldMap().getField(c));
		for (String m : new String[] { "FONTOBSERV", "PAGMARSUP", "PAGMARIZQ", "PAGMARINF", "PAGMARDER" })
			page.addField(m.charAt(0) + m.substring(1).toLowerCase() + ":", (TextField) getFieldMap().getField(m));
		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Cabecera", header);
		tabs.addTab("Líneas", lines);
		tabs.addTab("Pie", foot);
		tabs.addTab("Página", page);
		addExtraTabs(tabs);
		getContentPanel().add(head, BorderLayout.NORTH);
		getContentPanel().add(tabs, BorderLayout.CENTER);
	}

	private FormPanel2 rows(String[][] data) {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		for (String[] d : data)
			addRow(form, d);
		return form;
	}

	/** A caption's row, with the "print it" box that the form binds as X and its column, if any. */
	private void addRow(FormPanel2 form, String[] d) {
		TextField text = (TextField) labels.getField(d[0]);
		CheckBox check = (CheckBox) getFieldMap().getField("X" + d[0]);
		if (check == null)
			form.addField(d[1] + ":", text);
		else
			form.addFieldWith(d[1] + ":", text, check);
	}

	protected void registerFields(FieldMap fields) {
		fields.add("CODIGO", code);
		fields.add("NOMBRE", name);
		fields.add("IMPRESORA", printer);
		fields.add("LOGOTIPO", logo);
		fields.add("MEMBRETE", letterhead);
		fields.add("COPIA", copy);
		fields.add("FFECHAP", dateFormat);
		fields.add("FFECHAS", serviceDateFormat);
		// Date patterns are SimpleDateFormat's, where case counts (dd day, DD day of the year).
		dateFormat.setUppercase(false);
		serviceDateFormat.setUppercase(false);
		fields.add("LENGUAJE", language);
		fields.add("ARTIDIOMA", articleLanguage);
		fields.add("SUREFERENCIA", yourReference);
		fields.add("XSUREFERENCIA", showYourReference);
		fields.add("YSUREFERENCIA", yourReferenceColumn);
		fields.add("YARTSERIE", serialColumn);
		fields.add("PAUTADO", ruled);
		fields.add("AHORRAR", saveInk);
		fields.add("IVAINCL", vatIncluded);
		for (String[][] group : new String[][][] { HEADER, LINES, FOOT })
			for (String[] d : group) {
				TextField text = new TextField(30);
				labels.put(d[0], text);
				fields.add(d[0], text);
				if (d[2] != null) {
					CheckBox check = new CheckBox("Sí");
					labels.put(d[2], check);
					fields.add(d[2], check);
				}
			}
		for (String c : new String[] { "COMADECIMAL", "DUPLEX", "COLORORG", "COLORCOP" })
			fields.add(c, new CheckBox(""));
		for (String m : new String[] { "FONTOBSERV", "PAGMARSUP", "PAGMARIZQ", "PAGMARINF", "PAGMARDER" })
			fields.add(m, new NumberField(3));
	}

	protected void addLookups() {
		addLookup(logo, logoName, "LOGOTIPOS", "Logotipo");
		addLookup(letterhead, letterheadName, "MEMBRETES", "Membrete");
		addLookup(articleLanguage, articleLanguageName, "IDIOMAS", "Idioma de artículos");
	}

	/** The texts that a new format starts with: the names of the data. */
	protected void applyLabels() {
		for (String[][] group : new String[][][] { HEADER, LINES, FOOT })
			for (String[] d : group) {
				setDefaultValue(labels.getField(d[0]), d[1]);
				if (d[2] != null)
					setDefaultSelected((CheckBox) labels.getField(d[2]), true);
			}
		// Boxes and the lines' own column of the reference start as a purchase offer's format does.
		setDefaultSelected((CheckBox) labels.getField("XCAJAS"), false);
		setDefaultValue((ObjectHolder) yourReference, "Su referencia");
		setDefaultSelected(showYourReference, false);
		setDefaultSelected(yourReferenceColumn, true);
		setDefaultSelected(ruled, true);
	}

	/** Rows of the party's own data, after the header's. */
	protected void addHeaderFields(FormPanel2 form) {
	}

	protected void addLineFields(FormPanel2 form) {
		for (String[] d : LINES) {
			addRow(form, d);
			if (d[0].equals("ARTSERIE"))
				form.addOption(serialColumn);
		}
	}

	protected void addShippingFields(FormPanel2 form) {
	}

	protected void addExtraTabs(TabbedPane tabbedPane) {
	}
}

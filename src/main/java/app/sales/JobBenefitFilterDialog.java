/*
 * Builds the filter dialog for the job profit report. It creates the input widgets, binds each one
 * to a parameter name in the dialog's field map, attaches code lookups, defaults and a validator,
 * and lays everything out in two tabs. The report's profitMode flag decides which ordering options
 * and checkboxes appear, and its config sets the width of the code fields. JobBenefitReport reads
 * these bound names back when it builds its procedure call, so the bind order also fixes parameter
 * positions there.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.ObjectHolder;

class JobBenefitFilterDialog extends FilterDialog {
	
	/**
	 * Each code field is paired with a name field in the lookups and in the layout, for example
	 * c_cliente with c_nombre and c_resp with rs_nombre.
	 */
	private TextField c_cliente, c_nombre, c_proyecto, p_nombre, c_depto, d_nombre, c_resp, rs_nombre,
		c_avianyo, c_avinum, c_motivanul, m_nombre,	c_repre, rp_nombre;
	private TextField c_fechaini, c_fechafin, c_fechafiniini, c_fechafinfin, c_facfechaini, c_facfechafin;
	private TextField c_titulo;
	private ChoiceField c_orden, c_ordentipo;
	private CheckBox c_sitnofac, c_sitfac, c_situl, c_impbrutos, c_benefvent, c_detmatmob, c_detallobs, c_seleccion;
	
	final JobBenefitReport report;
	
	/**
	 * The constructor reads r.config and r.profitMode, and buildLayout reads r.filter, so the
	 * report must set all three before it constructs this dialog.
	 */
	JobBenefitFilterDialog(JobBenefitReport r) {
		
		super(r);
		this.report = r;

		c_cliente = new NumberField(r.config.getCodeLength());
		c_nombre = new TextField(40);
		c_proyecto = new NumberField(6);
		p_nombre = new TextField(40);
		c_depto = new TextField(2);
		d_nombre = new TextField(30);
		c_resp = new NumberField(r.config.getCodeLength());
		rs_nombre = new TextField(40);
		c_avianyo = new NumberField(4);
		c_avinum = new NumberField(6);
		c_motivanul = new NumberField(2);
		m_nombre = new TextField(30);
		c_repre = new NumberField(r.config.getCodeLength());
		rp_nombre = new TextField(40);
		c_fechaini = new DateField();
		c_fechafin = new DateField();
		c_fechafiniini = new DateField();
		c_fechafinfin = new DateField();
		c_facfechaini = new DateField();
		c_facfechafin = new DateField();
		c_titulo = new TextField(60);
		c_orden = new ChoiceField("Ordenación");
		c_ordentipo = new ChoiceField("Tipo de ordenación");
		c_sitnofac = new CheckBox("No facturados");
		c_sitfac = new CheckBox("Facturados");
		c_situl = new CheckBox("Anulados");
		c_impbrutos = new CheckBox("Calcular importes brutos");
		c_benefvent = new CheckBox("Beneficio sobre ventas");
		c_detallobs = new CheckBox("Detallar observaciones");
		c_detmatmob = new CheckBox("Detallar material y mano de obra");
		c_seleccion = new CheckBox("Incluir la selección en el listado");
		
		setResizable(true);
		
		// Options are filled before bindParameters so that the DEPARTAMENTO default given to
		// c_orden names an option that already exists.
		fillOrderOptions();
		bindParameters();
		buildLayout();
		
	}
	
	private void fillOrderOptions() {
		// Both lists are cleared first, so calling this method again does not add duplicate
		// options.
		c_orden.clear();
		c_orden.addOption("Cliente", "CLIENTE");
		c_orden.addOption("Departamento", "DEPARTAMENTO");
		
		c_ordentipo.clear();
		c_ordentipo.addOption("Código", "CODIGO");
		c_ordentipo.addOption("Nombre", "NOMBRE");
		c_ordentipo.addOption("ABC ventas", "IMPORTEFAC DESC");
		
		// The profit-based ABC orderings are offered only in profitMode, the only mode in which
		// JobBenefitRows reads BENEFICIO and PORCENT.
		if (report.profitMode) {
			c_ordentipo.addOption("ABC beneficios", "BENEFICIO DESC");
			c_ordentipo.addOption("ABC % beneficios", "PORCENT DESC"); 
		}
	}
	
	private void bindParameters() {
		FieldMap fields = getFields();

		// Bind order matters: buildQuery passes the values bound up to BENEFVENT by position, so
		// inserting or moving a bind before BENEFVENT shifts what the procedure receives.
		fields.bind("CLIENTE", c_cliente);
		fields.bind("PROYECTO", c_proyecto);
		fields.bind("DEPARTAMENTO", c_depto);
		fields.bind("RESPONSABLE", c_resp);
		fields.bind("REPRESENTANTE", c_repre);
		fields.bind("AVIANYO", c_avianyo);
		fields.bind("AVINUMERO", c_avinum);
		fields.bind("MOTIVANUL", c_motivanul);
		fields.bind("FECHAINI", c_fechaini);
		fields.bind("FECHAFIN", c_fechafin);
		fields.bind("FECHAFININI", c_fechafiniini);
		fields.bind("FECHAFINFIN", c_fechafinfin);
		fields.bind("FACFECHAINI", c_facfechaini);
		fields.bind("FACFECHAFIN", c_facfechafin);
		fields.bind("SITNOFAC", c_sitnofac);
		fields.bind("SITFAC", c_sitfac);
		fields.bind("SITANUL", c_situl);
		fields.bind("ORDEN", c_orden);
		fields.bind("ORDENTIPO", c_ordentipo);
		fields.bind("IMPBRUTOS", c_impbrutos);
		fields.bind("BENEFVENT", c_benefvent);
		// The fields bound from here on (the remaining checkboxes, the name fields and the title)
		// fall outside buildQuery's positional copy.
		fields.bind("DETMATMOB", c_detmatmob);
		fields.bind("DETALLOBS", c_detallobs);
		fields.bind("SELECCION", c_seleccion);
		fields.bind("C.NOMBRE", c_nombre);
		fields.bind("P.NOMBRE", p_nombre);
		fields.bind("D.NOMBRE", d_nombre);
		fields.bind("RS.NOMBRE", rs_nombre);
		fields.bind("RP.NOMBRE", rp_nombre);
		fields.bind("M.NOMBRE", m_nombre);
		fields.bind("TITULO", c_titulo);
	
		LookupHelper.addSearchLookup(this, c_cliente, c_nombre, "CLIENTES", "Cliente");
		addLookup(c_proyecto, p_nombre, "PROYECTOS", "Proyecto");
		LookupHelper.addSearchLookup(this, c_resp, rs_nombre, "OPERARIOS", "Responsable");
		LookupHelper.addSearchLookup(this, c_repre, rp_nombre, "REPRESENTANTES", "Representante");
		addLookup(c_depto, d_nombre, "DEPARTAMENTOS", "Departamento");
		addLookup(c_motivanul, m_nombre, "MOTIVANUL", "Motivo de anulación");

		// A separate map binds the two notice fields under the names ANYO and NUMERO, which the
		// composite key lookup on AVISOS uses in place of the report's own AVIANYO and AVINUMERO
		// names.
		FieldMap noticeKeys = new FieldMap();
		noticeKeys.bind("ANYO", c_avianyo);
		noticeKeys.bind("NUMERO", c_avinum);
		addKeyLookup("ANYO,NUMERO", noticeKeys, "AVISOS", "Aviso");

		setDefault(c_sitfac, true);
		setDefault(c_orden, "DEPARTAMENTO");
		// BENEFVENT defaults to true even outside profitMode, where its checkbox is not shown, so
		// that value is still sent.
		setDefault(c_benefvent, true);
		setDefault(c_seleccion, true);
		// The title field is seeded from getTitle(), and createHeader prints the TITULO value, so
		// the header shows this text unless the user edits it.
		setValue((ObjectHolder) c_titulo, (Object) getTitle());
		
		// Excel output cannot show the material and labour detail
		addValidator(() -> {
				// The field map is read again when validation runs, so the check sees the checkbox
				// as the user left it. The thrown exception blocks the Excel destination only
				// while DETMATMOB is on.
				FieldMap m = getFields();
				if (report.getDestination().equals("Excel") && m.getBoolean("DETMATMOB"))
					throw new SQLException("Cuando el destino es Excel, no se puede detallar el material ni la mano de obra.");
		});
	}
	
	/**
	 * The data tab stacks the party panel, then a row with the notice and the three date ranges,
	 * then a row with situation, ordering and options, and finally title and destination.
	 */
	private void buildLayout() {
		
		FormPanel2 p11 = new FormPanel2();
		p11.setBorder(new FormBorder());
		p11.addPair("Cliente:", c_cliente, c_nombre);
		p11.addPair("Proyecto:", c_proyecto, p_nombre);
		p11.addPair("Departamento:", c_depto, d_nombre);
		p11.addPair("Responsable:", c_resp, rs_nombre);
		p11.addPair("Representante:", c_repre, rp_nombre);
		p11.addPair("Motivo de anulación:", c_motivanul, m_nombre);

		FormPanel2 p21 = new FormPanel2();
		p21.setBorder(new FormBorder());
		p21.addPair("Aviso:", c_avianyo, c_avinum);
		
		FormPanel2 p22 = new FormPanel2();
		p22.setBorder(new FormBorder("Fecha trabajo"));
		p22.addField("Inicio:", c_fechaini);
		p22.addField("Fin:", c_fechafin);
	
		FormPanel2 p23 = new FormPanel2();
		p23.setBorder(new FormBorder("Fecha finalización"));
		p23.addField("Inicio:", c_fechafiniini);
		p23.addField("Fin:", c_fechafinfin);
		
		FormPanel2 p24 = new FormPanel2();
		p24.setBorder(new FormBorder("Fecha factura"));
		p24.addField("Inicio:", c_facfechaini);
		p24.addField("Fin:", c_facfechafin);
		
		FormPanel2 p25 = new FormPanel2();
		p25.setBorder(new FormBorder());
		p25.addItem(c_impbrutos);
		// Outside profitMode these two checkboxes are left out of the layout but remain bound.
		if (report.profitMode) {
			p25.addItem(c_benefvent);
			p25.addItem(c_detmatmob);
		}
		p25.addItem(c_detallobs);
		p25.addItem(c_seleccion);

		FormPanel2 p26 = new FormPanel2();
		p26.setBorder(new FormBorder("Situación"));
		p26.addItem(c_sitnofac);
		p26.addItem(c_sitfac);
		p26.addItem(c_situl);
		
		SplitPanel sp21 = new SplitPanel(false);
		sp21.add(p21);
		sp21.add(p22);
		sp21.add(p23);
		sp21.add(p24, 1);
		
		SplitPanel sp11 = new SplitPanel(false);
		sp11.add(p26);
		sp11.add(c_orden);
		sp11.add(c_ordentipo);
		sp11.add(p25, 1);
		
		SplitPanel s1 = new SplitPanel(true);
		s1.add(p11);
		s1.add(sp21);
		s1.add(sp11);
		
		FormPanel2 p2 = new FormPanel2();
		p2.setBorder(new FormBorder());
		p2.addField("Título:", c_titulo);
		p2.addField("Destino:", report.createDestinationSelector(true));
		
		s1.add(p2, 1);

		TabbedPane t = new TabbedPane();
		t.add(" Datos ", s1);
		// The second tab displays the report's customer-type filter, which prepare loads.
		t.addTab("Clasificación de clientes",report.filter);
		getContentPane().add(t);
		
	}
	
	@Override
	public void prepare() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		// The base preparation runs first, and only then is the customer-type filter loaded.
		super.prepare();
		report.filter.load();
	}
	
}

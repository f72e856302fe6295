/*
 * Produces a printable sheet for each prospective client: the filter dialog edits the package
 * fields, construirMapa turns the filter record into a map, and the anadir methods append detail
 * rows copied from the plantilla template to a list. disenarFicha lays out the cell grid those
 * rows fill and stores the follow-up table columns in columnas, which the follow-up methods need,
 * so it must run before them. printRecord reuses the normal print path by narrowing the start and
 * end range to one code.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import lib.util.XMap;

public class FichaPosibleCliente extends ReportBase {
	private Session	contexto;
	TextField		inicio;
	TextField		nombreInicio;
	TextField		fin;
	TextField		nombreFin;
	TextField		fechaSeguimiento	= new DateField();
	TextField		cpInicio			= new TextField(8, true);
	TextField		cpFin				= new TextField(8, true);
	TextField		codigoPais			= new TextField(2, true);
	TextField		operario;
	TextField		nombreOperario;
	CheckBox		datosGenerales		= new CheckBox("Datos generales");
	CheckBox		observaciones		= new CheckBox("Observaciones");
	CheckBox		clasificacion		= new CheckBox("Clasificación");
	CheckBox		seguimiento			= new CheckBox("Seguimiento");
	TypeFilter		tiposClientes;
	/**
	 * Template every detail row copies; registrarCampos fixes its field set once in the
	 * constructor.
	 */
	private final FieldMap	plantilla			= new FieldMap();
	/**
	 * Maps a value field to the field holding its label: Cab2 to Cab1, Cab4 to Cab3, Dir2 to Dir1,
	 * Dir4 to Dir3, while Clf0, Clf2, Clf3 and Clf5 map to themselves.
	 */
	final HashMap	etiquetas			= new HashMap();

	/**
	 * Columns of the follow-up header row, captured by disenarFicha; null until that method runs.
	 */
	private ArrayList columnas;

	public FichaPosibleCliente(AppContext perfil, Session c) {
		super(perfil, "Fichas de posibles clientes");

		contexto = c;
		tiposClientes = new TypeFilter(perfil);
		tiposClientes.setOption(7);
		tiposClientes.setTable("TIPOSCLI");
		// Start, end and operator codes all take their width from the session's code length.
		inicio = new NumberField(contexto.getCodeLength());
		nombreInicio = new TextField(40);
		fin = new NumberField(contexto.getCodeLength());
		nombreFin = new TextField(40);
		operario = new NumberField(contexto.getCodeLength());
		nombreOperario = new TextField(40);
		// The template must be complete before any row is created, and the code and name fields
		// above must exist before the dialog, which binds them in its constructor.
		registrarCampos(plantilla);
		// Crea el diálogo de filtro de este informe
		new DialogoFichaCliente(this);
	}

	private void registrarCampo(String campo) {
		registrarEtiqueta(campo, campo);
	}

	private void registrarEtiqueta(String etiqueta, String campo) {
		etiquetas.put(campo, etiqueta);
	}

	XMap construirMapa(FieldMap registro) {
		XMap map = new XMap();
		for (int i = 1; i <= registro.getFieldCount(); i++)
			map.put(registro.getNameAt(i), registro.getValueAt(i));

		map.put("TIPTODOS", tiposClientes.getAllTypes());
		map.put("TIPTIPOS", tiposClientes.getSelectedTypes());
		map.put("CLASIFICACION", registro.getValue("CLASIFICACION"));
		return map;
	}

	@Override
	public BaseDocument2 createDocument(FieldMap g) {
		return new DetailPageFactory(this, g);
	}

	// Imprime solo la ficha del registro indicado
	@Override
	public void printRecord(FieldMap registro) throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
		Consulta consulta = getConsulta();
		consulta.clear();
		// Start and end both take the record's code, so a record with CODIGO 42 prints the range
		// 42 to 42, that is, a single sheet.
		consulta.getParameters().setValue("INICIO", registro.getValue("CODIGO"));
		consulta.getParameters().setValue("FIN", registro.getValue("CODIGO"));
		super.print();
	}

	private FieldMap nuevoRegistro(LinkedList list) {
		FieldMap registro = new FieldMap(plantilla);
		list.add(registro);
		return registro;
	}

	private void registrarCampos(FieldMap registro) {
		// SECCION contendrá el nombre de una sección o vacío en el resto de campos de la misma línea
		registro.addField("SECCION");
		registro.addField("OBSERV");

		// Adds Cab and Dir in pairs, so the template order is Cab1, Dir1, Cab2, Dir2 and so on, 16
		// fields in all with SECCION, OBSERV and Clf0 to Clf5.
		for (int i = 1; i <= 4; i++) {
			registro.addField("Cab" + i);
			registro.addField("Dir" + i);
		}
		// Arguments go label first, then value field, so this records Cab1 as the label of Cab2.
		registrarEtiqueta("Cab1", "Cab2");
		registrarEtiqueta("Cab3", "Cab4");
		registrarEtiqueta("Dir1", "Dir2");
		registrarEtiqueta("Dir3", "Dir4");

		for (int i = 0; i <= 5; i++)
			registro.addField("Clf" + i);
		registrarCampo("Clf0");
		registrarCampo("Clf2");
		registrarCampo("Clf3");
		registrarCampo("Clf5");
	}

	void disenarFicha(ReportTable tabla) {
		tabla.addColumn("SECCION", FontStyle.NORMAL);
		tabla.newRow();

		// Fila 1
		tabla.nextCell();
		tabla.addColumn("OBSERV", FontStyle.TEXT);
		tabla.newRow();

		// Cab1 and Dir1 share the short-label format, so the left label column has one width on
		// both row kinds.
		TextFormat formatoCodigo = new TextFormat("123456_XXXX");
		TextFormat formatoNombre = new TextFormat("Nombre comercial:XXXX");
		TextFormat formatoNombreCorto = new TextFormat("Nombre comercial:X");
		TextFormat formatoTelefono = new TextFormat("Teléfono 1:X");

		// Fila 2
		tabla.addAlignedColumn("Cab1", FontStyle.LABEL, formatoNombreCorto, Alignment.RIGHT);
		tabla.nextCell();
		tabla.addFormattedColumn("Cab2", FontStyle.TITLE, formatoCodigo);
		tabla.nextCell();
		tabla.addAlignedColumn("Cab3", FontStyle.LABEL, formatoNombre, Alignment.RIGHT);
		tabla.nextCell();
		tabla.addColumn("Cab4", FontStyle.TITLE);
		tabla.newRow();

		// Fila 3
		tabla.addAlignedColumn("Dir1", FontStyle.LABEL, formatoNombreCorto, Alignment.RIGHT);
		tabla.nextCell();
		tabla.addColumn("Dir2", FontStyle.NORMAL);
		tabla.nextCell();
		tabla.addAlignedColumn("Dir3", FontStyle.LABEL, formatoTelefono, Alignment.RIGHT);
		tabla.nextCell();
		tabla.addColumn("Dir4", FontStyle.NORMAL);
		tabla.newRow();

		// Fila 4
		tabla.nextCell();
		tabla.addFormattedColumn("Clf0", FontStyle.DETAIL, new TextFormat(10));
		tabla.addAlignedColumn("Clf1", FontStyle.NORMAL, new TextFormat("  :  "), Alignment.CENTER);
		tabla.addColumn("Clf2", FontStyle.NORMAL);
		tabla.nextCell();
		tabla.nextCell();
		tabla.addFormattedColumn("Clf3", FontStyle.DETAIL, new TextFormat(10));
		tabla.addAlignedColumn("Clf4", FontStyle.NORMAL, new TextFormat("  :  "), Alignment.CENTER);
		tabla.addColumn("Clf5", FontStyle.NORMAL);
		tabla.newRow();

		// Fila tabla SEG
		tabla.addColumn("TABLA", FontStyle.NORMAL);
		tabla.newRow();

		tabla.addDateColumn("OPERCLISEG_FECHA", FontStyle.NORMAL, "Fecha", new DateFormatter());
		tabla.nextCell();
		tabla.addTitledColumn("OPERCLISEG_OPERARIO", FontStyle.NORMAL, "Operario", -4);
		tabla.nextCell();
		tabla.addTitledColumn("OPERCLISEG_CONCEPTO", FontStyle.NORMAL, "Concepto", -3);
		// Must be read before newRow, while the current row still holds the three follow-up
		// columns; the header and data rows of that table reuse this list.
		columnas = tabla.getRowColumns();
		tabla.newRow();

		// Fila observaciones de la tabla
		tabla.setIndent(tabla.getColumn("OPERCLISEG_OPERARIO").x);
		tabla.addColumn("TABLA_OBSERV", FontStyle.DETAIL);
		tabla.newRow();
	}

	void anadirCabecera(SQLQuery query, LinkedList list) {
		// Fila 1
		FieldMap registro = nuevoRegistro(list);
		// The second row reuses only the Cab3 and Cab4 cells for the commercial name, leaving Cab1
		// and Cab2 unset.
		registro.setValue("Cab1", "Código:");
		registro.setValue("Cab2", query.get("CODIGO"));
		registro.setValue("Cab3", "Nombre fiscal:");
		registro.setValue("Cab4", query.get("NOMBREF"));

		// Fila 2
		FieldMap registro1 = nuevoRegistro(list);
		registro1.setValue("Cab3", "Nombre comercial:");
		registro1.setValue("Cab4", query.get("NOMBREC"));
	}

	void anadirDatosGenerales(FieldMap registro, SQLQuery query, LinkedList list) {
		// When the GENERALES checkbox is cleared nothing is appended, not even the section
		// heading.
		if (!registro.isSelected("GENERALES"))
			return;

		nuevoRegistro(list).setValue("SECCION", "Datos generales");

		FieldMap registro1 = nuevoRegistro(list);
		registro1.setValue("Dir1", "Domicilio:");
		registro1.setValue("Dir2", query.get("DOMICILIO"));
		registro1.setValue("Dir3", "DNI o CIF:");
		registro1.setValue("Dir4", query.get("DNICIF"));

		FieldMap registro2 = nuevoRegistro(list);
		registro2.setValue("Dir1", "''  :");
		registro2.setValue("Dir2", query.get("DOMICILIO2"));
		registro2.setValue("Dir3", "Teléfono:");
		registro2.setValue("Dir4", query.get("TELEFONO"));

		FieldMap registro3 = nuevoRegistro(list);
		registro3.setValue("Dir1", "C. postal:");
		registro3.setValue("Dir2", query.get("CPOSTAL"));
		registro3.setValue("Dir3", "Fax:");
		registro3.setValue("Dir4", query.get("FAX"));

		FieldMap registro4 = nuevoRegistro(list);
		registro4.setValue("Dir1", "Población:");
		registro4.setValue("Dir2", query.get("POBLACION"));
		registro4.setValue("Dir3", "e-mail:");
		registro4.setValue("Dir4", query.get("EMAIL"));

		FieldMap registro5 = nuevoRegistro(list);
		registro5.setValue("Dir1", "Provincia:");
		registro5.setValue("Dir2", query.get("PROVINCIA"));
		registro5.setValue("Dir3", "Web:");
		registro5.setValue("Dir4", query.get("WEB"));

		FieldMap registro6 = nuevoRegistro(list);
		registro6.setValue("Dir1", "País:");
		registro6.setValue("Dir2", query.get("PAIS"));
		registro6.setValue("Dir3", "Contacto:");
		registro6.setValue("Dir4", query.get("CONTACTO"));
	}

	void anadirClasificaciones(SQLQuery query, LinkedList list) throws SQLException {
		String prefijo = "CLASIFIC_";
		// Returns before any heading when the following row has no CLASIFIC_CODIGO, so
		// unclassified clients get no empty section.
		if (!query.hasNext2() || query.get2(prefijo + "CODIGO") == null)
			return;							// El cliente no está clasificado

		ArrayList codigos = new ArrayList();
		ArrayList nombres = new ArrayList();

		// Calls next() only while hasNext2 and get2 show another CLASIFIC_CODIGO, then reads code
		// and name from the row just reached.
		while (query.hasNext2() && query.get2(prefijo + "CODIGO") != null) {
			query.next();
			codigos.add(query.getString(prefijo + "CODIGO"));
			nombres.add(query.getString(prefijo + "NOMBRE"));
		}
		if (codigos.isEmpty())
			return;

		// The heading is its own row; the loop replaces registro at i = 0, so no classification
		// lands on it.
		FieldMap registro = nuevoRegistro(list);
		registro.setValue("SECCION", "Clasificación");
		// Two classifications share a row: even indexes open a row and fill Clf0 to Clf2, odd ones
		// fill Clf3 to Clf5. With three codes, the first row holds codes 0 and 1 and the second
		// holds code 2 with its right half empty.
		for (int i = 0; i < codigos.size(); i++) {
			int indiceCampo = (i % 2) * 3;
			if (i % 2 == 0)
				registro = nuevoRegistro(list);
			registro.setValue("Clf" + indiceCampo++, codigos.get(i));
			registro.setValue("Clf" + indiceCampo++, ":");
			registro.setValue("Clf" + indiceCampo++, nombres.get(i));
		}
	}

	void anadirObservaciones(FieldMap registro, String observacion, LinkedList list) {
		// Needs both the OBSERV checkbox and non-null text; heading and text go on separate rows.
		if (!registro.isSelected("OBSERV") || observacion == null)
			return;
		nuevoRegistro(list).setValue("SECCION", "Observaciones");
		nuevoRegistro(list).setValue("OBSERV", observacion);
	}

	// Tabla de seguimiento

	protected void rellenarTablaSeguimiento(ReportTable tabla, SQLQuery query) {
		String nombreTabla = query.getString("TABLA");
		assert nombreTabla.equals("OPERCLISEG");
		// Prints the title row, then the column headings from columnas, which stays null unless
		// disenarFicha has already run.
		tabla.setValue("TABLA", (Object) "Seguimiento");
		tabla.flushRow();
		tabla.printHeaders(columnas);
	}

	protected void rellenarFilaSeguimiento(ReportTable tabla, SQLQuery query) {
		String nombreTabla = query.getString("TABLA");
		assert nombreTabla.equals("OPERCLISEG");

		// A follow-up row without a date prints as a blank line instead of a data row.
		if (query.get("OPERCLISEG_FECHA") == null)
			tabla.flushRow();
		else {
			fillRow(query, columnas, tabla);
		}
	}

	protected LinkedList crearObservacionesSeguimiento(ReportTable tabla, SQLQuery query) {
		String nombreTabla = query.getString("TABLA");
		assert nombreTabla.equals("OPERCLISEG");
		// Splits the observation into the lines of the TABLA_OBSERV cell, which disenarFicha
		// indented under the operator column.
		return tabla.splitText("TABLA_OBSERV", query.getString("OPERCLISEG_OBSERV"));
	}
}

/*
 * Builds the filter dialog for the prospective-client sheet report by binding the report's own
 * fields under filter names, adding code lookups and laying out a selection tab and a
 * classification tab. The dialog keeps no values of its own, so the report reads what the user
 * enters straight from the shared fields. Binding must finish before layout, because the checkbox
 * rows are found by their position in the bound field map.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectHolder;

/**
 * Diálogo de la ficha de clientes
 */

class DialogoFichaCliente extends FilterDialog {
	final FichaPosibleCliente ficha;

	DialogoFichaCliente(FichaPosibleCliente fichaPosible) {
		super(fichaPosible);
		ficha = fichaPosible;
		setResizable(true);
		// Must run before construirPantalla, whose checkbox loop walks the field map that
		// cargarValores fills.
		inicializarCampos();
		construirPantalla();
	}

	private void cargarValores() {
		FieldMap campos = getFields();
		campos.bind("INICIO", ficha.inicio);
		campos.bind("FIN", ficha.fin);
		campos.bind("GENERALES", ficha.datosGenerales);
		campos.bind("CLASIFICACION", ficha.clasificacion);
		campos.bind("OBSERV", ficha.observaciones);
		campos.bind("CPINI", ficha.cpInicio);
		campos.bind("CPFIN", ficha.cpFin);
		campos.bind("CODPAIS", ficha.codigoPais);
		campos.bind("OPERARIO", ficha.operario);
		campos.bind("OPERCLISEG", ficha.seguimiento);
		campos.bind("FECHASEG", ficha.fechaSeguimiento);
	}

	private void inicializarCampos() {
		cargarValores();
		FieldMap registroInicio = new FieldMap();
		registroInicio.bind("CODIGO", ficha.inicio);
		registroInicio.bind("NOMBREF", ficha.nombreInicio);

		// The lookup maps CODIGO and NOMBREF of the chosen OPERCLIENTES row onto the start code
		// and start name fields; the end range below works the same way.
		addLookup("CODIGO", registroInicio, "OPERCLIENTES", "Posible cliente inicial");

		FieldMap registroFin = new FieldMap();
		registroFin.bind("CODIGO", ficha.fin);
		registroFin.bind("NOMBREF", ficha.nombreFin);

		addLookup("CODIGO", registroFin, "OPERCLIENTES", "Posible cliente final");
		BindingHelper.bindLookup(ficha.getConsulta(), ficha.operario, ficha.nombreOperario, "OPERARIOS", "Operario");
		// General data and observations start checked, so those sections print unless the user
		// clears them.
		setDefaultValue(ficha.datosGenerales, Boolean.valueOf(true));
		setDefaultValue(ficha.observaciones, Boolean.valueOf(true));
	}

	private void construirPantalla() {
		FormPanel2 formulario = new FormPanel2();
		formulario.setBorder(new FormBorder());
		formulario.addRow("Inicio:", ficha.inicio, ficha.nombreInicio, 3);
		formulario.addRow("Fin:", ficha.fin, ficha.nombreFin, 3);
		formulario.addSeparator(4);
		formulario.addRowWithLabel("C. postal inicio:", ficha.cpInicio, " Fin:", 3);
		formulario.addField(ficha.cpFin);
		formulario.addLabel(" País:");
		formulario.addField(ficha.codigoPais);
		formulario.addRow("Operario:", ficha.operario, ficha.nombreOperario, 3);
		formulario.addSeparator(4);

		// Checkboxes
		FieldMap campos = getFields();
		// Starts at position 3 to skip INICIO and FIN and stops at the first holder that is not a
		// CheckBox; with bindings kept in order this adds GENERALES, CLASIFICACION and OBSERV, and
		// seguimiento is never reached, so it is added once below.
		for (int i = 3; i <= campos.getFieldCount(); i++) {
			ObjectHolder elemento = campos.getHolderAt(i);
			if (!(elemento instanceof CheckBox))
				break;
			formulario.addComponentRow("", (JComponent) elemento, 3);
		}
		formulario.addCheckBoxRow("", ficha.seguimiento);
		formulario.appendField("- hasta fecha:", ficha.fechaSeguimiento);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(formulario, "Center");
		panel.add(ficha.createButtons(true, false), "South");

		TabbedPane pestanas = new TabbedPane();
		pestanas.addTab("Selección", panel);
		pestanas.addTab("Clasificación", ficha.tiposClientes);
		getContentPane().add(pestanas);
	}
}

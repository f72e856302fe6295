/*
 * Builds the filter dialog for the item needs report. Its item range, family, and option fields
 * are registered under the keys the report's query reads. The classification tab hosts the
 * report's own type filter, the same object queryItemNeeds takes its types and values from, and
 * onOpen reloads that filter every time the dialog opens.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JPanel;

class ItemNeedsOptionsDialog extends FilterDialog {

	/**
	 * Each code field is paired with a name field through bindLookup, so a lookup fills both.
	 */
	private TextField startCode = new TextField(15);
	private TextField startName = new TextField(45);

	private TextField endCode = new TextField(15);
	private TextField endName = new TextField(45);

	private TextField familyCode = new TextField(10);
	private TextField familyName = new TextField(30);

	private CheckBox pageBreak = new CheckBox(
			"Separar páginas por familia");

	private CheckBox soloNec = new CheckBox(
			"Solo artículos necesarios");

	private CheckBox exNsm = new CheckBox(
			"Excluir stocks negativos sin mínimo");

	final ItemNeedsReport owner;

	ItemNeedsOptionsDialog(ItemNeedsReport owner) {
		super(owner);
		this.owner = owner;
		setResizable(true);

		initFields();
		buildLayout();
	}

	private void initFields() {
		FieldMap fields = getFields();

		// The five query fields are put first, before the display-only F.NOMBRE and PAGINA,
		// because queryItemNeeds binds the first five map entries by position.
		fields.put("ARTINI", startCode);
		fields.put("ARTFIN", endCode);
		fields.put("FAMILIA", familyCode);
		fields.put("SOLNEC", soloNec);
		fields.put("EXNSM", exNsm);

		fields.put("F.NOMBRE", familyName);
		fields.put("PAGINA", pageBreak);

		// Artículos
		bindLookup(startCode, startName, "ARTICULOS", "Artículo inicio");
		bindLookup(endCode, endName, "ARTICULOS", "Artículo fin");

		// Familia
		bindLookup(familyCode, familyName, "FAMILIAS", "Familia");

		// Otras opciones
		setDefault(soloNec, Boolean.TRUE);
		// Both restriction options start checked.
		setDefault(exNsm, Boolean.TRUE);
	}

	private void buildLayout() {
		// Artículos
		FormPanel2 pItem = new FormPanel2();
		pItem.setBorder(new FormBorder("Artículos"));

		pItem.addLookupRow("Inicio:", startCode, startName);
		pItem.addLookupRow("Fin:", endCode, endName);

		// Familia + otras
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());

		panel.addLookupRow("Familia:", familyCode, familyName);
		panel.addSpacing(4);
		panel.addRow("", pageBreak);
		panel.addRow("", soloNec);
		panel.addRow("", exNsm);
		panel.addSpacing(4);
		// The destination panel comes from the report itself, with true passed as its argument.
		panel.addRow("Destino:",
				owner.destinationPanel(true));

		// Panel general
		JPanel fp = new JPanel(new BorderLayout());

		fp.add(pItem, BorderLayout.NORTH);
		fp.add(panel, BorderLayout.CENTER);

		TabbedPane tabPanel = new TabbedPane();

		tabPanel.addTab("Datos", fp);
		// The tab shows the report's shared type filter rather than a copy, so the selections made
		// here are the ones the query uses.
		tabPanel.addTab("Clasificación", owner.typeFilter);

		this.getContentPane().add(tabPanel);
	}

	@Override
	public void onOpen() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		// The base class's open work runs first, then the type filter is reloaded.
		super.onOpen();

		owner.typeFilter.reload();
	}
}

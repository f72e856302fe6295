/*
 * Edits menu permission records, keyed and ordered by CODIGO and searchable by NOMBRE, with the
 * owner window's controller panel shown under the fields. Load and add pass the controller's
 * current query to locate before the base behaviour runs. Delete goes through the controller's
 * permission delete and then repaints its panel. Save runs the base save and then reloads the
 * controller.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import lombok.SneakyThrows;

class MenuPermissionsPanel extends BaseForm {

	private TextField codeField = new NumberField(6);
	private TextField nameField = new TextField(40);
	final FormWindow owner;

	MenuPermissionsPanel(FormWindow owner) {
		super(owner,"MENPERMISOS","Permisos de menús");
		this.owner = owner;
		setFormId("FRM_MENPERMISOS");
		setNewAllowed(true);
		buildTable();
		buildForm();
	}

	private void buildTable() {
		FieldMap fieldMap = getFieldMap();
		fieldMap.addField("CODIGO",codeField);
		fieldMap.addField("NOMBRE",nameField);
		setKeyField("CODIGO");
		addOrderField("CODIGO");
		addOrderField("NOMBRE");
		addSearchField("NOMBRE");
	}

	private void buildForm() {
		FormPanel2 form = new FormPanel2();
		form.addField("Código:",codeField);
		form.addField("Nombre:",nameField);
		form.setColumns(4);

		getContent().add(form,BorderLayout.NORTH);
		// The owner's controller must already exist when this constructor runs, since its panel is
		// read here.
		getContent().add(owner.controller.getPanel(),BorderLayout.CENTER);
	}

	@Override
	@SneakyThrows
	public void load() throws EOFException,FileNotFoundException,
		InterruptedIOException,UnsupportedEncodingException, SocketException {
		locate(owner.controller.getQuery());
		super.load();
	}

	@Override
	@SneakyThrows
	public void add() throws ValidationException,EOFException,
		FileNotFoundException,InterruptedIOException,UnsupportedEncodingException, SocketException {
		locate(owner.controller.getQuery());
		super.add();
	}

	@Override
	public void delete() throws EOFException,
		FileNotFoundException, InterruptedIOException,UnsupportedEncodingException, SocketException {
		// The code field's value is cast to Integer and passed to the controller's delete.
		performDelete(()-> FormController.deletePermission(owner.controller,(Integer)codeField.getObject()));
		owner.controller.panel.repaint();
	}

	@Override
	@SneakyThrows
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException, SQLException {
		super.save();
		// The reload runs only after the base save has returned.
		owner.controller.reload();
	}
}

/*
 * Renumbers the current bulto by sending [ANYO, SERIE, NUMERO, current BULTO from the detail
 * record, new number] to VENALBPACK_REGISTRAR with the NUMERO action. It then reloads the list
 * panel, because executeUpdate returns no result row to apply.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;

import lib.util.XArray;
import lombok.SneakyThrows;

class ChangeBultoDialog extends BaseDialog {

	NumberField bultoField = new NumberField(4);

	final PackingListForm owner;

	ChangeBultoDialog(PackingListForm owner) {
		super(owner.getWindow(), "Packing list - Cambio Nº Bulto");
		this.owner = owner;
		// An empty number fails validation under this name.
		setRequired(bultoField, "Nuevo número de bulto");
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		panel.addLine("Introduzca el nuevo número de bulto:", bultoField);
		getContentPane().add(panel);
	}

	@Override
	@SneakyThrows
	public void save() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		FieldMap line = owner.detailPanel.getRecord();
		XArray jarr = new XArray();
		jarr.add(line.get("ANYO"));
		jarr.add(line.get("SERIE"));
		jarr.add(line.get("NUMERO"));
		jarr.add(line.get("BULTO"));
		jarr.add(bultoField.getObject());
		try (PreparedStatement ps = getConnection().prepareStatement("CALL VENALBPACK_REGISTRAR (?,?)")) {
			ps.setObject(1, "NUMERO");
			ps.setObject(2, jarr);
			ps.executeUpdate();
		}
		owner.listPanel.reload();
	}
}

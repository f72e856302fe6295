/*
 * Start window asking the user to press the run icon; execute warns that every database will be
 * updated and a backup is needed, and only on confirmation closes itself and starts a ScriptTask
 * for the owning DatabaseUpdate.
 */
package app.sales;

import javax.swing.border.EmptyBorder;

/**
 * Ventana de inicio.
 */

@SuppressWarnings("serial")
class DatabaseUpdateDialog extends BaseWindow2 {
	
	final DatabaseUpdate owner;
	
	DatabaseUpdateDialog(DatabaseUpdate parent) {
		super(parent);
		owner = parent;
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new EmptyBorder(5,5,5,5));
		panel.addRow("Pulse");
		panel.append(AppIcons.RUN);
		panel.append("para realizar la actualización . . .    ");
		getContentPane().add(panel);
	}
	
	@Override public void execute() {
		if (
			Dialogs.confirm(
				getApp(),
				owner.getCaption(),
				"Se va a proceder a la actualización de todas las bases de datos.\n"
				+"\n"
				+"Es muy importante tener guardada una copia de seguridad de las "
				+"bases de datos para que este proceso sea reversible.\n"
				+"\n"
				+"¿ Desea continuar ?",
				"Sí","No",Dialogs.WARNING
			)
		) {
			close();
			new ScriptTask(owner);
		}
	}
	
}

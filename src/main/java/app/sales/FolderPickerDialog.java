package app.sales;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * Asks for the folder the copy of every database is written to and starts the copy there;
 * cancelling starts nothing.
 */
public class FolderPickerDialog {

  public FolderPickerDialog(BackupWindow owner) {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("Carpeta de la copia de seguridad");
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    if (chooser.showDialog(Dialogs.parentOf(owner), "Seleccionar") == JFileChooser.APPROVE_OPTION) {
      File folder = chooser.getSelectedFile();
      new DatabaseExporter(owner, folder);
    }
  }
}

package app.sales;

import java.awt.Component;

/** Selección del archivo de la copia de seguridad: el diálogo de exportación con otros nombres. */
public class BackupFileChooser extends ExportDialog {

  public void setDefaultFileName(String name) {
    setFileName(name);
  }

  /** False when the user cancels. */
  public boolean chooseFile(Component owner) {
    return showSave(owner);
  }
}

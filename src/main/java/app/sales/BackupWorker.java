package app.sales;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

/**
 * Copia de seguridad de la carpeta del programa (la que reemplaza la actualización, con sus
 * documentos) en un archivo zip, en segundo plano. La etiqueta muestra el archivo que se guarda;
 * al acabar se ejecuta la acción de fin, y getError dice si falló.
 */
public class BackupWorker extends Thread {

  private final File file;
  private final StatusLabel status;
  private Runnable onFinish;
  private volatile Throwable error;

  public BackupWorker(File file, StatusLabel status) {
    this.file = file;
    this.status = status;
  }

  public void setOnFinish(Runnable onFinish) {
    this.onFinish = onFinish;
  }

  public Throwable getError() {
    return error;
  }

  @Override
  public void run() {
    try {
      zip(new File(JarInfo.getJarDir()).getAbsoluteFile().toPath());
    } catch (Throwable e) {
      error = e;
    } finally {
      SwingUtilities.invokeLater(() -> status.setText(" "));
      if (onFinish != null) onFinish.run();
    }
  }

  private void zip(Path folder) throws IOException {
    Path target = file.getAbsoluteFile().toPath();
    List<Path> files;
    try (Stream<Path> walk = Files.walk(folder)) {
      files = walk.filter(Files::isRegularFile).filter(p -> !p.equals(target)).collect(Collectors.toList());
    }
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
      for (Path p : files) {
        String name = folder.relativize(p).toString().replace(File.separatorChar, '/');
        SwingUtilities.invokeLater(() -> status.setText("Guardando " + name));
        out.putNextEntry(new ZipEntry(name));
        Files.copy(p, out);
        out.closeEntry();
      }
    }
  }
}

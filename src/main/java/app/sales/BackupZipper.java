package app.sales;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/*
 * Compresor del archivo de copia de seguridad.
 * Muestra el progreso del proceso en una etiqueta-barra.
 */
public class BackupZipper extends Thread implements FilenameFilter {
   // campos
   private File target;
   private StatusLabel progress;
   private Runnable onFinish;
   private String basePath;
   private ZipOutputStream zipStream;
   private Throwable error;
   
   private long lastUpdate;
   
   // constructor
   public BackupZipper(File target, StatusLabel progress) {
      this.target= target;
      this.progress= progress;
      // sin .jar (clases sueltas) la carpeta del programa es la actual, que getJarDir da vacía
      basePath= new File(JarInfo.getJarDir()).getAbsolutePath() + File.separator;
   }
   
   public void setOnFinish(Runnable onFinish) {
      this.onFinish= onFinish;
   }
   
   @Override public void run() {
      try {
         // inicializar el zip
         openZip();
         // comprimir el directorio
         try {
            zipDirectory(new File(basePath));
         }
         finally {
            zipStream.close();
         }
      }
      catch (AssertionError|Exception ex) {
         error= ex;
      }
      finally {
         if (onFinish != null) onFinish.run();
      }
   }
   
   public Throwable getError() {
      return error;
   }
   
   // comprimir el directorio
   private byte[] buffer= new byte[4096];

   private void openZip() throws FileNotFoundException {
      reportProgress("");
      zipStream= new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target)));
   }

   @Override public boolean accept(File file, String name) {
      // the backup may be saved inside the program folder: it does not take in itself
      if (new File(file,name).getAbsoluteFile().equals(target.getAbsoluteFile())) return false;
      name= name.toLowerCase();
      return !name.endsWith(".i") && !name.equals("bd4.ok") && !name.equals("bd4.lock");
   }

   private void zipDirectory(File dir) throws IOException {
      reportProgress(dir.getPath());
      assert dir.isDirectory();
      for (File file : dir.listFiles(this)) {
         if (file.isDirectory())
            zipDirectory(file);
         else
            zipFile(file);
      }
   }

   private void zipFile(File file) throws IOException {
      // generar la entrada
      String path= file.getPath();
      assert path.startsWith(basePath);
      path= path.substring(basePath.length());
      reportProgress(path);

      ZipEntry entry= new ZipEntry(path);
      entry.setTime(file.lastModified());
      zipStream.putNextEntry(entry);

      // copiar el archivo al zip
      try (InputStream stream=new BufferedInputStream(new FileInputStream(file))) {
         int k,length= 0;
         while ((k= stream.read(buffer)) >= 0) {
            length+= k;
            zipStream.write(buffer,0,k);
            reportProgress(path + "    " + (length/1024) + " K");
         }
      }
      // terminar la entrada
      zipStream.closeEntry();
   }
   
   // mostrar el progreso
   private void reportProgress(String text) {
      long millis= java.lang.System.currentTimeMillis();
      if (millis - lastUpdate > algo) {
         if (text.startsWith(basePath)) text= text.substring(basePath.length());
         lastUpdate= millis;
         progress.setText("Comprimiendo... " + text);
      }
   }

   // campos
   private static long algo= 333;
}

/*
 * Runs the update on a background thread. It saves the current form settings, reads update.txt
 * from the configured address, and checks the installed version, the running Java version and the
 * backup tick against it. It then downloads the listed jar beside the application and finally
 * records the new version in the settings. The three steps share the properties loaded in
 * checkVersion and must run in that order, since the later steps read keys those properties
 * supply. Every outcome, success or error, ends in one call to the frame's finish.
 */
package app.sales;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

import lib.util.SystemUtil;
import lib.util.Version;

class UpdateDownloader extends Thread
{
   /**
    * Holds the keys read from the remote update.txt; filled by checkVersion and read by
    * downloadUpdate and applyUpdate.
    */
   private Properties updateProps;
   final UpdateFrame frame;

   UpdateDownloader(UpdateFrame updateFrame)
   {
      updateProps = new Properties();
      frame = updateFrame;
   }

   @Override
   public void run()
   {
      try
      {
         // The version settings are written only after the jar is in place, so a failed check or
         // download leaves the stored VERSION untouched.
         checkVersion();
         downloadUpdate();
         applyUpdate();

         frame.finish(false, "La actualización se ha obtenido correctamente.");
      }
      catch (AssertionError | Exception e)
      {
         String s = "";

         // AssertionError is caught too because downloadUpdate asserts the jar name. Any error
         // whose text contains 401, the HTTP unauthorized status, is reported as bad credentials;
         // other I/O errors get an address hint placed before the error's own message.
         if (e.toString().contains("401"))
            s = "Acceso denegado. Compruebe el usuario y la contraseña.";
         else
         {
            if (e instanceof IOException)
               s = "No se ha podido obtener la actualización. Compruebe la dirección.\n\n";

            s += SystemUtil.messageOf(e);
         }

         frame.finish(true, s);
      }
   }

   private void checkVersion() throws IOException
   {
      // Saving first writes any address or credentials accepted in confirmChanges to disk before
      // the server is contacted.
      saveSettings();

      // obtener datos

      try (InputStream in = openDownload("update.txt"))
      {
         updateProps.load(in);
      }

      String s1 = frame.settings.getProperty("VERSION", "0");
      String s2 = updateProps.getProperty("VERSION");

      // v1 is the installed version, v2 the running Java, v3 the offered version and v4 the Java
      // it needs. The update is refused when the installed version is newer, or when the parsed
      // versions tie and the raw installed string sorts at or after the offered one, so identical
      // strings count as already current. It is also refused when Java is older than required, or
      // when BACKUP is set and the backup box is unticked.
      Version v1 = new Version(s1);
      Version v2 = new Version(System.getProperty("java.version"));
      Version v3 = new Version(s2);
      Version v4 = new Version(updateProps.getProperty("JAVA"));

      // comprobar versión

      if (v1.compareTo(v3) > 0 || (v1.compareTo(v3) == 0 && s1.compareTo(s2) >= 0))
         throw new RuntimeException("Ya dispone de la versión más reciente.");

      // comprobar versión de java

      if (v2.compareTo(v4) < 0)
         throw new RuntimeException("La versión de Java '" + v2 + "' es antigua. Se necesita la versión '" + v4 + "'.");

      // comprobar copia de seguridad

      if (!frame.backupCheck.isSelected() && updateProps.getProperty("BACKUP") != null)
         throw new RuntimeException("Es necesario hacer copia de seguridad para realizar este proceso de actualización.");
   }

   private void downloadUpdate() throws IOException
   {
      String fileName = updateProps.getProperty("UPDATE");

      assert fileName.endsWith(".jar");

      // Strips the extension: for app.jar the base name is app, giving app_update.jar as the
      // target and app_download.jar as the temporary file, both checked to lie inside the
      // application directory.
      String baseName = fileName.substring(0, fileName.length() - ".jar".length());
      File fileTarget = inDirectory(new File(JarInfo.getJarDir() + baseName + "_update.jar"));
      File fileDownload = inDirectory(new File(JarInfo.getJarDir() + baseName + "_download.jar"));

      try
      {
         // obtener datos

         try (InputStream in = openDownload(fileName); OutputStream out = new FileOutputStream(fileDownload))
         {
            // last limits status updates to one every 333 ms; numRead counts all bytes so far and
            // total is the size of each chunk. For example 5000 bytes read shows as 4 K, since the
            // division truncates.
            long last = 0;
            int numRead = 0;
            byte buffer[] = new byte[4096];
            int total = 0;

            while ((total = in.read(buffer)) != -1)
            {
               numRead += total;
               out.write(buffer, 0, total);

               long time = System.currentTimeMillis();

               if (time - last > 333)
               {
                  last = time;

                  int k = numRead / 1024;

                  frame.statusLabel.setText("Obteniendo '" + fileName + "'... " + k + " K");
               }
            }

            // An empty response is treated as a missing update and nothing is installed.
            if (numRead == 0)
               throw new RuntimeException("No se ha encontrado la actualización: " + fileName);
         }

         // The old target is removed first; a failed delete is only fatal if the file is still
         // there, so a target that never existed is fine.
         if (!FileUtils.delete(fileTarget))
            if (fileTarget.exists())
               throw new RuntimeException("No se ha podido actualizar el archivo: " + fileTarget);

         if (!FileUtils.rename(fileDownload, fileTarget))
            throw new RuntimeException("No se ha podido actualizar el archivo: " + fileTarget);

         // borrar archivo de ejecución existente

         File file = inDirectory(new File(JarInfo.getJarDir() + baseName + ".pack.gz"));

         // Any .pack.gz with the same base name is removed; the result of that delete is not
         // checked.
         FileUtils.delete(file);
      }
      finally
      {
         // Runs on every path, so a partial download is not left behind after an error.
         FileUtils.delete(fileDownload);
      }
   }

   /**
    * Comprueba que el archivo está dentro del directorio de la aplicación.
    */
   private static File inDirectory(File file) throws IOException
   {
      // A null or empty jar directory falls back to the working directory. Both sides are
      // canonical, so .. segments and links are resolved, and Path.startsWith matches whole name
      // elements, so a sibling such as app2 does not count as inside app.
      String directory = JarInfo.getJarDir();
      File base = new File(directory == null || directory.isEmpty() ? "." : directory).getCanonicalFile();

      if (!file.getCanonicalFile().toPath().startsWith(base.toPath()))
         throw new RuntimeException("No se ha podido actualizar el archivo: " + file);

      return file;
   }

   private InputStream openDownload(String fileName) throws IOException
   {
      frame.statusLabel.setText("Obteniendo '" + fileName + "'...");

      String address = frame.addressField.getValue();
      String login = frame.loginField.getValue();
      String password = frame.passwordField.getValue();

      // A blank address stops the update before any connection is made.
      if (address.length() == 0)
         throw new RuntimeException("No se ha indicado la dirección.");

      if (!address.endsWith("/"))
         address = address + '/';

      address += fileName;

      // The header is sent even without a login, then carrying an encoded empty string. With user
      // and pw the text user:pw becomes dXNlcjpwdw==, and a null password leaves user: alone. The
      // bytes use the platform default charset.
      StringBuilder authentication = new StringBuilder();

      if (login != null)
      {
         authentication.append(login);
         authentication.append(':');

         if (password != null)
            authentication.append(password);
      }

      URLConnection c = new URL(address).openConnection();
      byte[] b = authentication.toString().getBytes();
      String s = Base64.getEncoder().encodeToString(b);
      c.setRequestProperty("Authorization", "Basic " + s);

      // The request is made when getInputStream is called, so HTTP errors such as 401 surface here
      // as an IOException.
      return new BufferedInputStream(c.getInputStream());
   }

   private void applyUpdate() throws IOException
   {
      // Title, address and commit are copied only when the update file provides them, keeping the
      // local values otherwise; VERSION is always overwritten with the offered one before
      // everything is saved.
      if (updateProps.getProperty("TITULO") != null)
         frame.settings.setProperty("TITULO", updateProps.getProperty("TITULO"));

      if (updateProps.getProperty("DIRECCION") != null)
         frame.settings.setProperty("DIRECCION", updateProps.getProperty("DIRECCION"));

      frame.settings.setProperty("VERSION", updateProps.getProperty("VERSION"));

      if (updateProps.getProperty("COMMIT") != null)
         frame.settings.setProperty("COMMIT", updateProps.getProperty("COMMIT"));

      saveSettings();
   }

   private void saveSettings() throws IOException
   {
      // settings goes to update.txt as plain properties, while userSettings, holding the login and
      // password, is written deflate-compressed to update.usr, the format loadConfig inflates.
      try (OutputStream out = new BufferedOutputStream(new FileOutputStream(UpdateFrame.updateFile)))
      {
         frame.settings.store(out, null);
      }

      try (OutputStream out = new BufferedOutputStream(new DeflaterOutputStream(new FileOutputStream(UpdateFrame.userFile))))
      {
         frame.userSettings.store(out, null);
      }
   }
}

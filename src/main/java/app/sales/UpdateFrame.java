/*
 * Shows the update window, or, when given command-line arguments, only writes an update.txt file
 * and opens no window. The window loads the stored title, address and credentials and lets the
 * user run a backup or start an update. The update work goes to a background UpdateDownloader,
 * which reads this frame's fields, status label and properties directly and reports back through
 * finish. The updating flag and the disabled controls keep a second update or backup from starting
 * while one runs, and a successful update exits the program.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.InflaterInputStream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import lib.util.ObjectEquality;
import lib.util.SystemUtil;

public class UpdateFrame extends BaseFrame
{
   /**
    * Any argument at all selects the file-writing mode, which then demands exactly nine.
    */
   public static void main(String[] args)
   {
      if (args.length != 0)
         writeUpdateFile(args);
      else
      {
         FormUtils.initialize();

         // The window is built on the Swing event thread.
         EventQueue.invokeLater(() -> new UpdateFrame().setVisible(true));
      }
   }

   /**
    * Genera el archivo de propiedades 'update.txt' desde la línea de comandos.
    *
    * @param args TITULO DIRECCION VERSION MINIMO JAVA BACKUP COMMIT UPDATE SETUP
    */
   private static void writeUpdateFile(String[] args)
   {
      // A wrong argument count prints the expected order and exits with status 0 without writing
      // anything.
      if (args.length != 9)
      {
         System.out.println("Para generar el archivo de propiedades 'update.txt' hay que indicar los siguientes valores separados por espacios" +
            " (null permite omitir un valor):\n" +
            "TITULO DIRECCION VERSION MINIMO JAVA BACKUP COMMIT UPDATE SETUP");
         System.exit(0);
      }

      // Arguments are read in the fixed order of the usage text, and the literal word null leaves
      // that key out. For example, null as the sixth argument means no BACKUP key, so checkVersion
      // will not demand a backup.
      int i = 0;
      Properties updateProps = new Properties();

      String s;

      // título
      if (!(s = args[i++]).equals("null"))
         updateProps.put("TITULO", s);

      // dirección
      if (!(s = args[i++]).equals("null"))
         updateProps.put("DIRECCION", s);

      // versión
      if (!(s = args[i++]).equals("null"))
         updateProps.put("VERSION", s);

      // versión mínima
      if (!(s = args[i++]).equals("null"))
         updateProps.put("MINIMO", s);

      // versión de java
      if (!(s = args[i++]).equals("null"))
         updateProps.put("JAVA", s);

      // copia de seguridad requerida
      if (!(s = args[i++]).equals("null"))
         updateProps.put("BACKUP", s);

      // fichero commit
      if (!(s = args[i++]).equals("null"))
         updateProps.put("COMMIT", s);

      // archivo de actualización
      if (!(s = args[i++]).equals("null"))
         updateProps.put("UPDATE", s);

      // archivo de instalación
      if (!(s = args[i++]).equals("null"))
         updateProps.put("SETUP", s);

      try
      {
         // guardar configuración

         try (OutputStream out = new BufferedOutputStream(new FileOutputStream(updateFile.getName())))
         {
            updateProps.store(out, null);
         }
      }
      catch (IOException e)
      {
         SystemUtil.printError(e);
      }
   }

   /**
    * These fields are package-private because UpdateDownloader reads the backup tick, address and
    * credentials and writes progress to statusLabel.
    */
   CheckBox backupCheck = new CheckBox("He realizado una copia de seguridad.");
   TextField addressField = new TextField(60);
   TextField loginField = new TextField(30);
   PasswordField passwordField = new PasswordField(30);

   private SearchField updateButton = new SearchField("Actualizar ", AppIcons.EXECUTE, true);
   private SearchField backupButton = new SearchField("Realizar copia de seguridad ", AppIcons.EXECUTE, true);
   private SearchField helpButton = new SearchField("Ayuda ", AppIcons.HELP, true);
   StatusLabel statusLabel = new StatusLabel(" ");

   /**
    * Set while an update is in progress; cleared when confirmChanges is declined or when finish
    * reports a failure.
    */
   private boolean updating;

   /**
    * settings mirrors update.txt, including TITULO, DIRECCION and VERSION; userSettings holds
    * LOGIN and PASSWORD from the compressed update.usr.
    */
   Properties settings = new Properties();
   Properties userSettings = new Properties();

   /**
    * Both paths are formed by appending the file name to the jar directory string.
    */
   static File updateFile = new File(JarInfo.getJarDir() + "update.txt");
   static File userFile = new File(JarInfo.getJarDir() + "update.usr");

   public UpdateFrame()
   {
      super("Actualización");
      setResizable(false);
      setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

      addressField.setUpperCase(false);
      loginField.setUpperCase(false);

      statusLabel.setBorder(new EmptyBorder(1, 2, 1, 1));

      // panel de parámetros

      FormPanel2 form = new FormPanel2();
      form.setBorder(new FormBorder());
      form.addRow("", backupCheck);
      form.addSpace(4);
      form.addRow("Usuario:", loginField);
      form.addRow("Contraseña:", passwordField);
      form.addSpace(4);
      form.addRow("Dirección:", addressField);

      // eventos

      updateButton.addActionListener(e -> startUpdate());
      backupButton.addActionListener(e -> startBackup());
      helpButton.addActionListener(e -> showHelp());
      backupCheck.addActionListener(e -> showBackupWarning());

      // panel principal

      JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      buttonsPanel.add(updateButton);
      buttonsPanel.add(new JLabel("   "));
      buttonsPanel.add(backupButton);

      JPanel northPanel = new JPanel(new BorderLayout());
      northPanel.setBorder(new EmptyBorder(4, 2, 4, 2));
      northPanel.add(buttonsPanel, BorderLayout.WEST);
      northPanel.add(helpButton, BorderLayout.EAST);

      JPanel mainPanel = new JPanel(new BorderLayout());
      mainPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
      mainPanel.add(northPanel, BorderLayout.NORTH);
      mainPanel.add(form, BorderLayout.CENTER);
      mainPanel.add(statusLabel, BorderLayout.SOUTH);
      getContentPane().add(mainPanel);

      // cargar configuración

      loadConfig();

      // Configuration is loaded before pack, so the title and field values are in place when the
      // window is sized and centered.
      pack();
      setLocationRelativeTo(null);

      refreshView();

      FormUtils.setFocus(updateButton);

      // no se permite ejecutar la actualización junto a otra instancia

      if (!LaunchCheck.isSingleInstance())
      {
         // The check runs after the window is built, so the error dialog can use the loaded title;
         // a second running instance ends the program at once.
         Dialogs.showMessage(this, settings.getProperty("TITULO"),
            "El proceso de actualización se debe ejecutar solo.",
            "Aceptar", Dialogs.ERROR);

         System.exit(0);
      }
   }

   /**
    * Obtiene la configuración de la aplicación.
    */
   private void loadConfig()
   {
      // cargar configuración

      try
      {
         // settings is replaced with a fresh object holding a default title, so the dialogs have a
         // title even if loading fails.
         settings = new Properties();
         settings.setProperty("TITULO", "Actualización");

         // Without update.txt the method returns here, so neither the address nor any credentials
         // are shown and the window keeps the title given by the constructor.
         if (!updateFile.exists())
            return;

         try (InputStream in = new BufferedInputStream(new FileInputStream(updateFile)))
         {
            settings.load(in);
         }

         if (settings.getProperty("TITULO") == null)
            settings.setProperty("TITULO", "Actualización");

         // Read errors in update.usr are ignored, keeping whatever was read; a missing file gives
         // a default login and password instead.
         if (userFile.exists())
         {
            try (InputStream in = new BufferedInputStream(new InflaterInputStream(new FileInputStream(userFile))))
            {
               userSettings.load(in);
            }
            catch (IOException ignore)
            {
            }
         }
         else
         {
            userSettings.setProperty("LOGIN", "demo");
            userSettings.setProperty("PASSWORD", "<password>");
         }

         // mostrar configuración

         setTitle(settings.getProperty("TITULO"));

         addressField.setValue(settings.getProperty("DIRECCION"));
         loginField.setValue(userSettings.getProperty("LOGIN"));
         passwordField.setValue(userSettings.getProperty("PASSWORD"));
      }
      catch (IOException ignore)
      {
      }
   }

   /**
    * Comienza el proceso para actualizar.
    */
   private void startUpdate()
   {
      // The check and set happen under the frame's lock, so of two quick clicks only the first
      // passes.
      synchronized (this)
      {
         if (updating)
            return;

         updating = true;
      }

      if (!confirmChanges())
      {
         updating = false;
         return;
      }

      // Controls stay disabled until finish reports a failure; on success the program exits
      // instead.
      setControlsEnabled(false);

      // The downloader thread reads the form fields and properties while it runs, which is why the
      // controls are disabled first.
      new UpdateDownloader(this).start();
   }

   /**
    * Comienza el proceso para hacer copia de seguridad.
    */
   private void startBackup()
   {
      String title = settings.getProperty("TITULO") + " - Copia de seguridad";

      BackupFileChooser chooser = new BackupFileChooser();
      chooser.setCaption(title);
      chooser.setDefaultFileName("backup.zip");
      chooser.setExtension("zip");

      // Cancelling the file dialog leaves everything unchanged.
      if (!chooser.chooseFile(this))
         return;

      setControlsEnabled(false);

      BackupZipper backupWorker = new BackupZipper(chooser.getFile(), statusLabel);

      // The callback posts its work to the event thread before touching Swing components. A
      // successful backup ticks the backup box, which satisfies the BACKUP requirement checked
      // before an update.
      backupWorker.setOnFinish(() -> {
         EventQueue.invokeLater(() -> {
            Throwable e = backupWorker.getError();

            if (e != null)
               Dialogs.showMessage(this, title, e.toString(), "Aceptar", Dialogs.ERROR);
            else
               backupCheck.setSelected(true);

            setControlsEnabled(true);
         });
      });
      backupWorker.start();
   }

   /**
    * Comprueba si cambió la configuración.
    *
    * @return false para cancelar la actualización
    */
   private boolean confirmChanges()
   {
      // No prompt is shown when the stored address, login and password all equal the field values.
      if (ObjectEquality.isEqual(settings.getProperty("DIRECCION"), addressField.getValue()) &&
         ObjectEquality.isEqual(userSettings.getProperty("LOGIN"), loginField.getValue()) &&
         ObjectEquality.isEqual(userSettings.getProperty("PASSWORD"), passwordField.getValue()))
      {
         return true;
      }

      if (Dialogs.showConfirm(this, settings.getProperty("TITULO"),
         "Ha realizado cambios en la configuración de la actualización.\n\n¿Desea continuar?",
         "Sí", "No", Dialogs.QUESTION))
      {
         // Accepted edits go only into memory here; checkVersion saves them to disk before the
         // server is contacted.
         setOrRemove(settings, "DIRECCION", addressField.getValue());
         setOrRemove(userSettings, "LOGIN", loginField.getValue());
         setOrRemove(userSettings, "PASSWORD", passwordField.getValue());

         return true;
      }
      else
         return false;
   }

   /**
    * Asigna el valor a la clave o la borra si el valor es null.
    */
   private void setOrRemove(Properties props, String key, String s)
   {
      // Properties rejects null values, so a null field removes the key instead.
      if (s == null)
         props.remove(key);
      else
         props.setProperty(key, s);
   }

   /**
    * Muestra un mensaje y finaliza o habilita los controles.
    */
   final void finish(boolean failed, String message)
   {
      // Called from the downloader thread, so all dialog and component work is posted to the event
      // thread. A null message skips the dialog. On failure the flag and controls are reset for
      // another attempt; on success the program exits after the dialog call returns.
      EventQueue.invokeLater(() -> {
         // mostrar mensaje

         if (message != null)
            Dialogs.showMessage(this, settings.getProperty("TITULO"),
               message, "Aceptar", failed ? Dialogs.ERROR : Dialogs.INFORMATION);

         if (failed)
         {
            updating = false;
            setControlsEnabled(true);
         }
         else
            System.exit(0);
      });
   }

   /**
    * Asigna si los controles están habilitados o no.
    */
   private void setControlsEnabled(boolean b)
   {
      updateButton.setEnabled(b);
      backupButton.setEnabled(b);
      helpButton.setEnabled(b);
      backupCheck.setEnabled(b);
      addressField.setEnabled(b);
      loginField.setEnabled(b);
      passwordField.setEnabled(b);

      // Enabling also refocuses the update button and clears the progress text left by a download
      // or backup.
      if (b)
      {
         FormUtils.setFocus(updateButton);

         statusLabel.setText(" ");
      }
   }

   private void showHelp()
   {
      Dialogs.showMessage(this, settings.getProperty("TITULO") + " - Ayuda",
         "Si la actualización necesita que se haga copia de seguridad y no se ha marcado la opción \"he realizado copia de seguridad\", no se realizará el proceso de actualización.",
         "Aceptar", Dialogs.INFORMATION);
   }

   private void showBackupWarning()
   {
      // Only ticking the box shows the warning; unticking it is silent.
      if (!backupCheck.isSelected())
         return;

      Dialogs.showMessage(this, settings.getProperty("TITULO") + " - Copia de seguridad",
         "Acaba de indicar que ya ha realizado la copia de seguridad.\n\nSi no es así y el proceso de actualización lo requiere, en caso de error podría haber pérdida de datos.",
         "Aceptar", Dialogs.WARNING);
   }
}

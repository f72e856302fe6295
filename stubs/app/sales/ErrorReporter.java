package app.sales;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the sending of error reports to the maker's support, which can't be had here:
 * the report is written to a file in a folder (system property fact.errores, by default
 * .fact/errores in the user's home) and the user is told where it is.
 */
public class ErrorReporter
{
	public static void send(AppContext context, String message)
	{
		File dir = new File(System.getProperty("fact.errores",
			System.getProperty("user.home") + File.separator + ".fact" + File.separator + "errores"));
		String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
		File file = new File(dir, "error-" + stamp + ".txt");
		try
		{
			dir.mkdirs();
			String user = context == null ? "" : context.getSessionInfo().getUser();
			Files.write(file.toPath(), ("Usuario: " + user + "\n" + message + "\n").getBytes(StandardCharsets.UTF_8));
			Dialogs.showMessage(context == null ? null : context.getComponent(), "Enviar error",
				"El informe de error se ha guardado en " + file + ".", "Aceptar", Dialogs.INFORMATION);
		}
		catch (IOException e)
		{
			if (context != null)
				context.showError(e);
		}
	}
}

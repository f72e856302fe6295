/*
 * Runs SmtpMailer against a one-connection SMTP listener that serve plays on a loopback socket in
 * a second thread; serve records every line the client writes and each test asserts on that record
 * after joining the thread. The listener answers by fixed rules, including the AUTH LOGIN exchange
 * and a refusal of one password, and the last case wraps it in TLS with a freshly made self-signed
 * key to see when the mailer accepts that certificate.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

/**
 * Mail sent through SmtpMailer to a small SMTP listener on this machine.
 */
class SmtpSessionTest
{
	/** Answers one SMTP conversation, refusing the password "mala", and keeps what it was told. */
	private static List<String> serve(ServerSocket server) throws Exception
	{
		// Every client line, message body included, is kept; the list is returned after QUIT or
		// when the client closes.
		List<String> lines = new ArrayList<>();
		try (Socket s = server.accept();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			// The greeting goes first because an SMTP client waits for it before sending EHLO.
			out.print("220 prueba\r\n"); out.flush();
			// True from DATA until the lone "." line; body lines get no reply in between.
			boolean data = false;
			for (String line; (line = in.readLine()) != null; ) {
				lines.add(line);
				// After AUTH LOGIN the steps are found by position: the next line is the user
				// name, answered with the second prompt, and the one after is the password,
				// answered 535 for the refused value and 235 otherwise.
				String reply;
				if (data) {
					if (!line.equals("."))
						continue;
					data = false;
					reply = "250 aceptado";
				} else if (line.startsWith("EHLO")) reply = "250-prueba\r\n250 AUTH LOGIN";
				else if (line.equals("AUTH LOGIN")) reply = "334 VXNlcm5hbWU6";
				else if (lines.size() > 1 && lines.get(lines.size() - 2).equals("AUTH LOGIN")) reply = "334 UGFzc3dvcmQ6";
				else if (lines.size() > 2 && lines.get(lines.size() - 3).equals("AUTH LOGIN"))
					reply = line.equals("bWFsYQ==") ? "535 no" : "235 bien";
				else if (line.equals("DATA")) { data = true; reply = "354 adelante"; }
				else if (line.equals("QUIT")) { out.print("221 adiós\r\n"); out.flush(); break; }
				else reply = "250 bien";
				// The writer only flushes itself on println, so each print is flushed by hand to
				// reach the client.
				out.print(reply + "\r\n"); out.flush();
			}
		}
		return lines;
	}

	@Test
	void sendsMessageWithAttachment() throws Exception
	{
		File file = File.createTempFile("albaran", ".txt");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "contenido");
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			List<List<String>> got = new ArrayList<>();
			// Exceptions are dropped, so a failed conversation shows up as an empty got and
			// got.get(0) then throws.
			Thread t = new Thread(() -> { try { got.add(serve(server)); } catch (Exception e) { } });
			t.start();
			SmtpMailer mailer = new SmtpMailer("127.0.0.1", server.getLocalPort(), "usuario",
				"clave".getBytes(StandardCharsets.UTF_8), null, false, "tienda@example.com");
			// Both addresses travel in one string split at the semicolon; the test checks that the
			// second one still gets its own RCPT TO.
			mailer.send("a@example.com; b@example.com", "Albarán 7", "Adjunto el albarán.",
				new FileAttachment(file, "albaran.txt"));
			t.join(5000);
			List<String> lines = got.get(0);
			assertTrue(lines.contains("MAIL FROM:<tienda@example.com>"));
			assertTrue(lines.contains("RCPT TO:<b@example.com>"));
			assertTrue(lines.contains("Subject: =?UTF-8?B?QWxiYXLDoW4gNw==?="));
			assertTrue(lines.contains("Content-Disposition: attachment; filename=\"albaran.txt\""));
			assertTrue(lines.contains("Y29udGVuaWRv"));
			// QUIT is the last line because serve breaks out of its loop right after it.
			assertEquals("QUIT", lines.get(lines.size() - 1));
		}
	}

	@Test
	void refusedSignInFails() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> { try { serve(server); } catch (Exception e) { } });
			t.start();
			SmtpMailer mailer = new SmtpMailer("127.0.0.1", server.getLocalPort(), "usuario",
				"mala".getBytes(StandardCharsets.UTF_8), null, false, "tienda@example.com");
			// The 535 refusal reaches the caller as a SocketException carrying the reply code.
			SocketException e = assertThrows(SocketException.class, () -> mailer.openSession());
			assertTrue(e.getMessage().contains("535"));
			t.join(5000);
		}
	}

	@Test
	void blindCopyIsARecipientNamedInNoHeader() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			List<List<String>> got = new ArrayList<>();
			Thread t = new Thread(() -> { try { got.add(serve(server)); } catch (Exception e) { } });
			t.start();
			new SmtpMailer("127.0.0.1", server.getLocalPort(), "usuario", "clave".getBytes(StandardCharsets.UTF_8), null,
				false, "tienda@example.com", "copia@example.com").send("a@example.com", "Factura 1", "Adjunta.");
			t.join(5000);
			List<String> lines = got.get(0);
			assertTrue(lines.contains("RCPT TO:<copia@example.com>"));
			// The blind copy, the eighth constructor argument, appears once, in RCPT TO and in no
			// header.
			assertEquals(1, lines.stream().filter(l -> l.contains("copia@example.com")).count());
		}
	}

	@Test
	void checkedCertificateRefusesASelfSignedOne() throws Exception
	{
		File store = new File(Files.createTempDirectory("smtp").toFile(), "servidor.p12");
		// keytool from the running JDK writes a self-signed RSA key pair; waitFor keeps the store
		// from being loaded before it exists.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
			"-alias", "smtp", "-dname", "CN=127.0.0.1", "-keystore", store.getPath(), "-storepass", "secreto")
			.inheritIO().start().waitFor();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(store, "secreto".toCharArray()), "secreto".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		try (ServerSocket server = ssl.getServerSocketFactory().createServerSocket(0, 2, java.net.InetAddress.getLoopbackAddress())) {
			// Two connections are expected, hence backlog 2 and two turns; whatever the refused
			// first one throws is dropped so the loop reaches the second accept.
			Thread t = new Thread(() -> { for (int i = 0; i < 2; i++) try { serve(server); } catch (Exception e) { } });
			t.start();
			byte[] password = "clave".getBytes(StandardCharsets.UTF_8);
			// With the sixth argument true the self-signed certificate is refused; with false the
			// same session opens and closes.
			assertThrows(SocketException.class, () -> new SmtpMailer("127.0.0.1", server.getLocalPort(), "usuario",
				password, "S", true, "tienda@example.com").openSession());
			new SmtpMailer("127.0.0.1", server.getLocalPort(), "usuario", password, "S", false, "tienda@example.com")
				.openSession().close();
			t.join(5000);
		}
	}
}

package app.sales;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import jakarta.xml.soap.SOAPException;

/** One pass of a batch send; returns how many records it handled. */
@FunctionalInterface
public interface BatchStep {
  int run() throws SOAPException, InterruptedIOException, SocketException, SQLException;
}

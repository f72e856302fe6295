package app.sales;

import java.util.Map;

/**
 * Adds one invoice record to a SII envelope; tells whether it was added.
 */
@FunctionalInterface
public interface RecordHandler
{
	boolean run(Map names, EnvelopeBuilder envelope) throws jakarta.xml.soap.SOAPException, java.sql.SQLException;
}

/*
 * Asks the database procedure TBAI_TPVRUN for the state of the ticket sending service and reports
 * it. showStatus runs a CHECK call. With no error it shows the pending count. Otherwise it shows
 * the error text and offers to restart the service with a START call or to send the error.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class TicketBaiService extends BaseDialog3
{	private static final String title="TicketBAI - Envío de tickets";

	public TicketBaiService(AppContext parent)
	{	super(parent,title);
	}

	@Override
	public void showStatus() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
	{	String[] message=new String[1];
		Integer[] rowsAffected=new Integer[1];
		checkStatus(message,rowsAffected);
		if (message[0]==null)
		{	Dialogs.showMessage(getAppContext(),title,"El servicio de envío de tickets está funcionando.\n\n"+
				"Tickets pendientes de envío: "+rowsAffected[0],
				"Aceptar",Dialogs.INFORMATION
			);
		}
		else
		{	String text=message[0];
			// Limpiar el texto
			int index=text.indexOf("#StackTrace#");
			// Everything from #StackTrace#, plus the newlines just before it, is cut from the
			// shown text and kept in message[0] for sending. Without the marker the whole text is
			// both shown and sent.
			if (index>=0)
			{	while (index>0 && text.charAt(index-1)=='\n')
					index--;
				String st=text.substring(index);
				text=text.substring(0,index);
				message[0]=st;
			}
			text=text+"\n¿Desea reiniciar el servicio?";
			// Cancelar matches no case and does nothing.
			switch (Dialogs.askOption(getAppContext(),title,text,
				new String[] {"Sí, reiniciar","Enviar error","Cancelar"},
				Dialogs.ERROR)
			)
			{case "Sí, reiniciar":
				restartService();
				break;
			case "Enviar error":
				ErrorReporter.send(getAppContext(),message[0]);
				break;
			}
		}
	}

	private void checkStatus(String[] message, Integer[] rowsAffected) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
	{	execute(() ->
		{	try (PreparedStatement stmt=getAppContext().getConnection().prepareStatement("CALL TBAI_TPVRUN ('CHECK')"))
			{	ResultSet rs=stmt.executeQuery();
				// Only the first row is read. A null ERROR means the service is running.
				rs.next();
				message[0]=rs.getString("ERROR");
				// The cast requires PENDIENTE to come back as an Integer.
				rowsAffected[0]=(Integer)rs.getObject("PENDIENTE");
			}
		});
	}

	private void restartService() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
	{	execute(() ->
		{	try (PreparedStatement stmt=getAppContext().getConnection().prepareStatement("CALL TBAI_TPVRUN ('START')"))
			{	stmt.executeUpdate();
			}
		});
	}
}

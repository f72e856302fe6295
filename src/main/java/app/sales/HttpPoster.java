/*
 * Posts an XML body to one fixed URL and returns the response body as bytes, unzipping it when the
 * response is gzip-encoded. post opens the connection with the caller's headers, writes the body,
 * and copies the response headers into a map that getHeader reads later. It then reads the body
 * and disconnects. The map is cleared on each post, so getHeader reflects the latest call.
 */
package app.sales;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class HttpPoster
{
	private final URL url;
	/**
	 * Keyed by header name; HttpURLConnection also reports the status line under a null key, and
	 * that entry is copied too.
	 */
	private final HashMap responseHeaders = new HashMap();

	public HttpPoster(URL url)
	{
		this.url = url;
	}

	public byte[] post(Map headers, byte[] xml) throws IOException
	{
		var connection = openConnection(headers);
		
		try
		{
			sendBody(connection, xml);
			return readResponse(connection);
		}
		finally
		{
			connection.disconnect();
		}
	}

	public String getHeader(String name)
	{
		String value = (String)responseHeaders.get(name);
		
		if (value != null)
		{
			value = value.trim();
		}
		
		// Values are trimmed, and a blank or absent header gives null, so callers need only a null
		// check.
		return value == null || value.isEmpty() ? null : value;
	}

	private HttpURLConnection openConnection(Map headers) throws IOException
	{
		var connection = (HttpURLConnection)url.openConnection();
		
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/xml;charset=UTF-8");
		
		for (var e : ((Set<Map.Entry>)headers.entrySet()))
		{
			// Caller headers are set after the default Content-Type, so a Content-Type entry
			// replaces it.
			connection.setRequestProperty((String)e.getKey(), (String)e.getValue());
		}
		
		connection.connect();
		
		return connection;
	}

	private void sendBody(HttpURLConnection connection, byte[] body) throws IOException
	{
		try (var os = connection.getOutputStream(); )
		{
			os.write(body);
		}

		// The headers are read only after the body stream is closed; asking for them makes the
		// connection wait for the response.
		responseHeaders.clear();
		
		for (var name : connection.getHeaderFields().keySet())
		{
			responseHeaders.put(name, connection.getHeaderField(name));
		}
	}

	private byte[] readResponse(HttpURLConnection connection) throws IOException
	{
		// HttpURLConnection throws IOException here for error statuses, so error responses reach
		// the caller as exceptions.
		try (var is = connection.getInputStream(); )
		{
			try (var bos = new ByteArrayOutputStream(); )
			{
				InputStream stream = is;
				
				if ("gzip".equalsIgnoreCase(connection.getContentEncoding()))
				{
					stream = new GZIPInputStream(is);
				}

				byte[] part = new byte[4096];
				
				for (int len; (len = stream.read(part)) != -1; )
				{
					bos.write(part, 0, len);
				}
				
				return bos.toByteArray();
			}
		}
	}
}

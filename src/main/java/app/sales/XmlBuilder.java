/*
 * Builds an XML document as text, checks that each closing tag matches the last open one, and can
 * turn the text into gzip-compressed bytes. Callers open tags, write escaped elements and append
 * raw text in document order. toGzipBytes then parses the text with the given DocumentBuilder,
 * marks it standalone, writes it out again with a default Transformer and gzips the result. clear
 * resets both the text and the tag stack so the builder can be reused.
 */
package app.sales;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import lib.util.RingDeque;

public final class XmlBuilder
{
	private final StringBuilder xml = new StringBuilder();
	/**
	 * Stack of open tags; each entry holds the full text between the angle brackets, attributes
	 * included.
	 */
	private final RingDeque tags = new RingDeque();

	public void clear()
	{
		xml.setLength(0);
		tags.clear();
	}

	public void openTag(String tag)
	{
		tags.offer(tag);
		append("<" + tag + ">");
	}

	public void closeTag(String tag)
	{
		// A tag opened with attributes, such as openTag("a x='1'"), is closed by closeTag("a")
		// through the prefix "a "; any other mismatch throws AssertionError.
		String expectedTag = (String)tags.pollLast();
		
		if (!tag.equals(expectedTag) && !expectedTag.startsWith(tag + " "))
		{
			throw new AssertionError();
		}
		
		append("</" + tag + ">");
	}

	public void writeElement(String name, Object element)
	{
		append("<" + name + ">");
		// Only the content is escaped; the name and its attribute text go in as given.
		appendEscaped(element.toString());
		
		// The closing tag keeps only the name before the first space, so writeElement("b id='2'",
		// 5) writes <b id='2'>5</b>.
		int j = name.indexOf(' ');
		
		if (j == -1)
		{
			append("</" + name + ">");
		}
		else
		{
			append("</" + name.substring(0, j) + ">");
		}
	}

	/**
	 * Raw text with no escaping, for markup the caller builds itself.
	 */
	public void append(String s)
	{
		xml.append(s);
	}

	/** Transforma un string en otro apto para meterlo dentro de un documento xml:
		- Las comillas tipográficas se convierten a sus equivalentes ASCII y los caracteres especiales de xml se escapan.
		- Se eliminan los demás caracteres por encima de 0xFF.
	*/
	private void appendEscaped(String s)
	{
		for (int i=0, len=s.length(); i<len; i++)
		{
			char c = s.charAt(i);
			
			// (c & 0xff00) != 0 picks out characters above 0xFF. Mapped characters then pass
			// through the escape switch below, so a curly double quote ends up as &quot;.
			if ((c&0xff00) != 0)
			{
				switch (c)
				{
					case 0x2019:
					case 0x2018:
					case 0x2032:
					case 0x201b:
						c = '\'';
						break;
					case 0x201c:
					case 0x201d:
					case 0x201f:
					case 0x2033:
						c = '"';
						break;
					case 0x201a:
						c = ',';
						break;
					default:
						c = 0;
						break;
				}
			}
			
			switch (c)
			{
				case '<':
					xml.append("&lt;");
					break;
				case '>':
					xml.append("&gt;");
					break;
				case '"':
					xml.append("&quot;");
					break;
				case '\'':
					xml.append("&apos;");
					break;
				case '&':
					xml.append("&amp;");
					break;
				default:
					// 0 marks a dropped character, so a NUL already in the input is dropped too.
					if (c != 0)
					{
						xml.append(c);
					}
					break;
			}
		}
	}

	@Override
	public String toString()
	{
		return xml.toString();
	}

	private byte[] serialize(DocumentBuilder parser) throws IOException, TransformerException, SAXException
	{
		InputSource is = toInputSource();
		// The parse also checks the text: an unbalanced tag or a bad escape throws SAXException
		// here.
		Document doc = parser.parse(is);
		doc.getDocumentElement().getOwnerDocument().setXmlStandalone(true);
		return transformToBytes(doc);
	}

	private InputSource toInputSource ()
	{
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml.toString()));
		return is;
	}

	private byte[] transformToBytes(Document doc) throws TransformerException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// A default Transformer copies the DOM unchanged, adding an XML declaration and using its
		// default UTF-8 encoding.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		StreamResult result = new StreamResult(os);
		transformer.transform(new DOMSource(doc), result);
		return os.toByteArray();
	}

	public byte[] toGzipBytes(DocumentBuilder parser) throws IOException, TransformerException, SAXException
	{
		try (var bos = new ByteArrayOutputStream(); )
		{
			try (var gos = new GZIPOutputStream(bos); )
			{
				// The gzip stream is closed before toByteArray, so its trailer is already in bos.
				gos.write(serialize(parser));
			}
			
			return bos.toByteArray();
		}
	}
}

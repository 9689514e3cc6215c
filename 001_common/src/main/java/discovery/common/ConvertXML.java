/*
 * Runs XSLT transforms and does string-based lookups in XML text. loadXSLT reads a stylesheet into
 * a memory stream that convert rewinds before each transform, so one loaded stylesheet serves
 * repeated calls. The path overloads resolve files through FileUtil and all lead into the
 * Source/Result overload, which applies the parameters and requests indented UTF-8 XML.
 * divideItems, findElement and findAttribute scan the raw text without parsing it, so they depend
 * on line layout and exact tag spelling.
 */
package discovery.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class ConvertXML {
	
	public InputStream xsltStream;

    public boolean loadXSLT(String path) {
		try {
			byte[] buf = FileUtil.loadByteAll(path);
			xsltStream = new ByteArrayInputStream(buf);
			// Marks position 0 so the reset in convert rewinds to the start of the stylesheet;
			// loadXSLT must succeed before any convert call, or xsltStream is still null.
			xsltStream.mark(0);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean convert(String outputPath, String inputPath,
			Map<String, String> params) {

		Result output = new StreamResult(FileUtil.getPath(outputPath));
		Source input = new StreamSource(FileUtil.getPath(inputPath));
		return convert(output, input, params);
	}

	public boolean convert(Result output, String orgXmlPath,
			Map<String, String> params) {

		Source input = new StreamSource(FileUtil.getPath(orgXmlPath));
		return convert(output, input, params);
	}

	/**
	 * Returns true on success; configuration, transform and reset errors are logged at severe
	 * level and give false.
	 */
	public boolean convert(Result output, Source input,
			Map<String, String> params) {

		try {
			xsltStream.reset();
			Source xsltFile = new StreamSource(xsltStream);
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer(xsltFile);

			Iterator<String> itr = params.keySet().iterator();

			while (itr.hasNext()) {

				String name = itr.next();
				String value = params.get(name);

				transformer.setParameter(name, value);
			}

			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			// Sets a two-space indent through the Xalan extension key built from the constants at
			// the end of the class.
			transformer.setOutputProperty(S_KEY_INDENT_AMOUNT, "2");

			transformer.transform(input, output);
			return true;
		} catch (TransformerConfigurationException e) {
			Logger.getAnonymousLogger().severe(e.getMessage());
		} catch (TransformerException e) {
			Logger.getAnonymousLogger().severe(e.getMessage());
		} catch (IOException e) {
			Logger.getAnonymousLogger().severe(e.getMessage());
		}
		return false;
	}

	/**
	 * An item starts at a line beginning exactly with "<item>" and ends at one beginning with
	 * "</item>". Its lines are joined without newlines, and text outside items is dropped.
	 * Indented lines or start tags with attributes do not match.
	 */
	public static List<String> divideItems(String xml, String itemName) {

		String startItem = "<" + itemName + ">";
		String endItem = "</" + itemName + ">";

		List<String> list = new ArrayList<String>();

		String[] lines = xml.split("\n");

		StringBuffer sb = null;

		for (String line : lines) {
			if (line.startsWith(startItem)) {
				sb = new StringBuffer();
			}
			if (sb != null) {
				sb.append(line);
			}
			if (line.startsWith(endItem)) {
				String item = sb.toString();
				list.add(item);
				sb = null;
			}
		}

		return list;
	}

	/**
	 * The tag may be a bare name or begin with "<". The result runs from just after the start tag
	 * to the next "</" and is then trimmed, so for "<a><b>x</b></a>" and tag "a" it is "<b>x".
	 */
	public static String findElement(String xml, String tag, int idx) {

		if (xml == null) {
			return null;
		}
		String startTag = tag.startsWith("<") ? tag : "<" + tag + ">";
		int start = findName(xml, startTag, idx);
		if (start < 0) {
			return null;
		}
		String endTag = "</";
		int end = xml.indexOf(endTag, start);
		return xml.substring(start, end).trim();
	}

	/**
	 * Returns the position just past occurrence idx (0-based) of tag, or -1 if there are fewer
	 * occurrences. For an unclosed tag such as "<item", the position moves past the next '>', so
	 * "<item id='1'>" yields the index after that '>'.
	 */
	private static int findName(String xml, String tag, int idx) {

		if (xml == null) {
			return -1;
		}

		int pos = 0;

		for (int i = idx; i >= 0; i--) {
			pos = xml.indexOf(tag, pos);
			if (pos < 0) {
				return -1;
			}
			if (tag.startsWith("<") && !tag.endsWith(">")) {
				pos = xml.indexOf('>', pos) + 1;
			} else {
				pos = pos + tag.length();
			}
		}
		return pos;
	}

	public static String findAttribute(String xml, String fieldName, int idx,
			int offset) {

		fieldName += "=";
		// index points at the quote after "=", and start skips that quote plus offset. For
		// id="abc", offset 0 gives "abc" and offset 1 gives "bc". A double quote is matched as the
		// closer, and any other character is treated as a single quote.
		int index = findName(xml, fieldName, idx);
		if (index < 0) {
			return null;
		}
		int start = index + 1 + offset;

		char quote = xml.charAt(index) == '"' ? '"' : '\'';

		int end = xml.indexOf(quote, start);
		return xml.substring(start, end);
	}

	private static final String S_BUILTIN_EXTENSIONS_URL = "http://xml.apache.org/xalan";
	private static final String S_BUILTIN_EXTENSIONS_UNIVERSAL = "{"
			+ S_BUILTIN_EXTENSIONS_URL + "}";
	private static final String S_KEY_INDENT_AMOUNT = S_BUILTIN_EXTENSIONS_UNIVERSAL
			+ "indent-amount";
}

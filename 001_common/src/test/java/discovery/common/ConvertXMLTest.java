/*
 * Checks XSLT conversion with ConvertXML and its plain text scanning of XML. A stylesheet is
 * loaded once and then applied with the output given as a file name or a Result, and the input as
 * a file name or a Source. The parameter who is passed each time. Failures come back as false
 * rather than as exceptions.
 */
package discovery.common;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

public class ConvertXMLTest extends BaseFolderTest {

	private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
		+ "<xsl:param name=\"who\"/>\n"
		+ "<xsl:template match=\"/\"><out who=\"{$who}\"><xsl:value-of select=\"/in\"/></out></xsl:template>\n"
		+ "</xsl:stylesheet>\n";

	@Test
	public void convertsWithParametersInEveryForm() throws Exception {
		write("t.xsl", XSL);
		write("in.xml", "<in>text</in>");
		ConvertXML conv = new ConvertXML();
		assertTrue(conv.loadXSLT("t.xsl"));
		Map<String, String> params = Collections.singletonMap("who", "me");

		assertTrue(conv.convert("out.xml", "in.xml", params));
		assertTrue(FileUtil.loadText("out.xml").contains("<out who=\"me\">text</out>"));

		StringWriter sw = new StringWriter();
		assertTrue(conv.convert(new StreamResult(sw), "in.xml", params));
		assertTrue(sw.toString().contains("<out who=\"me\">text</out>"));

		sw = new StringWriter();
		assertTrue(conv.convert(new StreamResult(sw), new StreamSource(new StringReader("<in>two</in>")), params));
		assertTrue(sw.toString().contains(">two</out>"));

		// Malformed input, a bare stylesheet element and a missing stylesheet file each give
		// false, though the bare stylesheet itself loads.
		assertFalse(conv.convert(new StreamResult(new StringWriter()), new StreamSource(new StringReader("<in>")), params));
		write("bad.xsl", "<xsl:stylesheet/>");
		assertTrue(conv.loadXSLT("bad.xsl"));
		assertFalse(conv.convert(new StreamResult(new StringWriter()), "in.xml", params));
		assertFalse(conv.loadXSLT("missing.xsl"));
	}

	@Test
	public void scansXmlText() {
		String xml = "<list>\n<item>\n<id k=\"a-1\" j='b'/>\n</item>\nskip\n<item>\n<name> two </name>\n</item>\n</list>";
		// Line breaks inside each item are removed, and the text "skip" between the items belongs
		// to no item.
		List<String> items = ConvertXML.divideItems(xml, "item");
		assertEquals(2, items.size());
		assertEquals("<item><id k=\"a-1\" j='b'/></item>", items.get(0));

		assertEquals("two", ConvertXML.findElement(xml, "name", 0));
		assertEquals("two", ConvertXML.findElement(xml, "<name", 0));
		// The index picks the n-th occurrence counting from 0. For the second item, the text is
		// taken up to the next closing tag and trimmed, giving "<name> two".
		assertEquals("<name> two", ConvertXML.findElement(xml, "item", 1));
		assertNull(ConvertXML.findElement(xml, "item", 2));
		assertNull(ConvertXML.findElement(null, "item", 0));

		assertEquals("a-1", ConvertXML.findAttribute(xml, "k", 0, 0));
		// The last argument skips that many characters of the value, so "a-1" from 2 is "1".
		// Single-quoted values are read too, and a second k attribute does not exist.
		assertEquals("1", ConvertXML.findAttribute(xml, "k", 0, 2));
		assertEquals("b", ConvertXML.findAttribute(xml, "j", 0, 0));
		assertNull(ConvertXML.findAttribute(xml, "k", 1, 0));
	}
}

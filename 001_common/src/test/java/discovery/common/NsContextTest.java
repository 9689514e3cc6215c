/*
 * Checks that NsContext maps XPath prefixes to namespace URIs and back. The prefix "a" is bound to
 * the document's default namespace, so /a:r/a:i finds unprefixed elements. The prefix "b" reaches
 * elements the document writes with its own q prefix, so only the URIs have to agree.
 */
package discovery.common;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class NsContextTest {

	@Test
	public void resolvesPrefixesForXPath() throws Exception {
		String uri = "urn:example:a";
		NsContext ns = new NsContext("a", uri);
		ns.add("b", "urn:example:b");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(
			"<r xmlns=\"urn:example:a\" xmlns:q=\"urn:example:b\"><i>1</i><q:i>2</q:i></r>")));
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(ns);
		assertEquals("1", xpath.evaluate("/a:r/a:i", doc));
		assertEquals("2", xpath.evaluate("/a:r/b:i", doc));

		assertEquals(uri, ns.getNamespaceURI("a"));
		// "xml" resolves to its standard URI without being added, while unknown and null prefixes
		// give the empty string.
		assertEquals(XMLConstants.XML_NS_URI, ns.getNamespaceURI("xml"));
		assertEquals("", ns.getNamespaceURI("zz"));
		assertEquals("", ns.getNamespaceURI(null));
		assertEquals("b", ns.getPrefix("urn:example:b"));
		// An unbound URI gives null from getPrefix and an empty iterator from getPrefixes.
		assertNull(ns.getPrefix("urn:none"));
		Iterator<?> it = ns.getPrefixes(uri);
		assertEquals("a", it.next());
		assertFalse(it.hasNext());
		assertFalse(ns.getPrefixes("urn:none").hasNext());
	}
}

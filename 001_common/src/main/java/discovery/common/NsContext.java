/*
 * Maps namespace prefixes to URIs and back, for lookups that go through the standard
 * NamespaceContext interface. Each instance starts with the xml and xmlns bindings plus one
 * caller-given pair, and add fills both maps together so either direction can be looked up.
 */
package discovery.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

//======================================================================
/**
 * XML用Nameスペースコンテキストクラス
 */
public class NsContext implements NamespaceContext{

	// prefixToUri and UriToPrefix contains identical information
	private Map<String,String> prefixToUri = new HashMap<String,String>();
	private Map<String,String> UriToPrefix = new HashMap<String,String>();

	public NsContext(String prefix, String nsURI) {
		// Define xml + xmlns as defined by the XML specification
		add(XMLConstants.XML_NS_PREFIX,   XMLConstants.XML_NS_URI);
		add(XMLConstants.XMLNS_ATTRIBUTE, XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
		add(prefix, nsURI);
	}

	public void add(String prefix, String nsURI) {
		prefixToUri.put(prefix, nsURI);
		UriToPrefix.put(nsURI, prefix);
	}

	@Override
	public String getNamespaceURI(String prefix) {
		// A null or unknown prefix yields an empty string rather than null.
		String val = (prefix == null)?null:prefixToUri.get(prefix);
		return (val != null) ? val : "";
	}

	@Override
	public String getPrefix(String nsURI) {
		return (nsURI == null)?null:UriToPrefix.get(nsURI);
	}

	@Override
	public Iterator getPrefixes(String nsURI) {
		// The list holds at most one prefix, because the reverse map keeps a single prefix per
		// URI.
		String prefix = getPrefix(nsURI);
		List<String> al = new ArrayList<String>();
		if(prefix != null) al.add(prefix);
		return al.iterator();
	}

}

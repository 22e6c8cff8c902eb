// Stand-in for the hosted telephony server (tests and local runs): reading and writing the XML documents.
package standin;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

final class Xml {

	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private Xml() {
	}

	/** A namespace-aware parser; one per thread, as DocumentBuilder is not thread-safe. */
	static DocumentBuilder builder() {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new DefaultHandler()); // errors are thrown, not printed
			return b;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The root element; read from characters, so a declared encoding is ignored. */
	static Element parse(DocumentBuilder b, String text) throws Exception {
		return b.parse(new InputSource(new StringReader(text))).getDocumentElement();
	}

	static String name(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	static List<Element> children(Element e) {
		List<Element> list = new ArrayList<>();
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	static List<Element> children(Element e, String name) {
		List<Element> list = new ArrayList<>();
		for (Element c : children(e))
			if (name(c).equals(name))
				list.add(c);
		return list;
	}

	static Element child(Element e, String name) {
		for (Element c : children(e))
			if (name(c).equals(name))
				return c;
		return null;
	}

	/** The first element of that name at any depth below e, or null. */
	static Element find(Element e, String name) {
		for (Element c : children(e)) {
			if (name(c).equals(name))
				return c;
			Element d = find(c, name);
			if (d != null)
				return d;
		}
		return null;
	}

	/** Text of the named child, or null when there is no such child. */
	static String text(Element e, String name) {
		Element c = child(e, name);
		return c == null ? null : c.getTextContent().trim();
	}

	static boolean isNil(Element e) {
		return "true".equals(e.getAttributeNS(XSI, "nil"));
	}

	/** Attributes as name -> value (DOM does not keep their document order). */
	static Map<String, String> attributes(Element e) {
		Map<String, String> m = new LinkedHashMap<>();
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++)
			m.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
		return m;
	}

	/** Child elements without children of their own, as name -> text, in document order. */
	static Map<String, String> section(Element e) {
		Map<String, String> m = new LinkedHashMap<>();
		for (Element c : children(e))
			if (children(c).isEmpty())
				m.put(name(c), c.getTextContent().trim());
		return m;
	}

	static String esc(String s) {
		if (s == null)
			return "";
		StringBuilder b = new StringBuilder(s.length());
		for (char ch : s.toCharArray()) {
			switch (ch) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			default: b.append(ch);
			}
		}
		return b.toString();
	}

	/** Builds element sequences: el("isActive", "true") appends {@code <isActive>true</isActive>}. */
	static final class Out {
		final StringBuilder b = new StringBuilder();

		Out el(String name, Object value) {
			String v = value == null ? "" : value.toString();
			if (v.isEmpty())
				b.append('<').append(name).append("/>");
			else
				b.append('<').append(name).append('>').append(esc(v)).append("</").append(name).append('>');
			return this;
		}

		/** Every non-empty entry of a section, in order. */
		Out section(Map<String, String> m) {
			for (Map.Entry<String, String> e : m.entrySet())
				if (!e.getValue().isEmpty())
					el(e.getKey(), e.getValue());
			return this;
		}

		Out raw(String xml) {
			b.append(xml);
			return this;
		}

		/** An OCI table: {@code <name><colHeading>..</colHeading>*<row><col>..</col>*</row>*</name>}. */
		Out table(String name, String[] headings, List<String[]> rows) {
			b.append('<').append(name).append('>');
			for (String h : headings)
				el("colHeading", h);
			for (String[] row : rows) {
				b.append("<row>");
				for (String col : row)
					el("col", col);
				b.append("</row>");
			}
			b.append("</").append(name).append('>');
			return this;
		}

		@Override
		public String toString() {
			return b.toString();
		}
	}
}

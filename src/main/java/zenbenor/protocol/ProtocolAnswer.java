/*
 * Base of all answer parsers. Parse builds a DOM from the text and checks the root's error
 * attribute. Only on success does it call read, which subclasses override to copy attributes into
 * public fields through the number, date and children helpers. Helper failures come out as a
 * SAXException from Parse, so a malformed or incomplete answer gives callers one exception type.
 */
package zenbenor.protocol;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An answer of the storage system's server: one root element whose error attribute is empty on
 * success, with the data as attributes and child elements. Parse returns the literal "" on success
 * and otherwise the error text interned, so the screens can compare it with == "error". An empty
 * answer (nothing came back) gives "error"; a malformed one throws.
 */
public class ProtocolAnswer {

	public String Parse(String answer) throws ParserConfigurationException, SAXException, IOException {
		// Null or blank text counts as "error" without being parsed.
		if (answer == null || answer.trim().isEmpty()) return "error";
		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// DefaultHandler ignores warnings and recoverable errors and rethrows fatal ones.
		db.setErrorHandler(new DefaultHandler());
		Element root = db.parse(new InputSource(new StringReader(answer))).getDocumentElement();
		// getAttribute yields "" for a missing attribute, so an answer without an error attribute
		// counts as success.
		String error = root.getAttribute("error");
		if (!error.isEmpty()) return error.intern();
		read(root);
		return "";
	}

	/** Fills the fields from a successful answer. */
	protected void read(Element root) throws SAXException {
	}

	static int number(Element e, String name) throws SAXException {
		try {
			// Surrounding spaces are trimmed, so " 42 " gives 42; a missing attribute gives "" and
			// therefore a SAXException.
			return Integer.parseInt(e.getAttribute(name).trim());
		} catch (NumberFormatException ex) {
			throw new SAXException("bad number " + name + "=\"" + e.getAttribute(name) + "\"");
		}
	}

	static Date date(Element e, String name) throws SAXException {
		try {
			// A new formatter is made on each call because SimpleDateFormat keeps mutable state.
			// It uses the default time zone and, being lenient, parses from the start of the text
			// and ignores what follows.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(e.getAttribute(name));
		} catch (ParseException ex) {
			throw new SAXException("bad date " + name + "=\"" + e.getAttribute(name) + "\"");
		}
	}

	static List<Element> children(Element root, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = root.getChildNodes();
		// Only direct children are matched, unlike getElementsByTagName, which also finds nested
		// elements.
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag)) list.add((Element) n);
		}
		return list;
	}
}

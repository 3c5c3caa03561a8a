/*
 * Reads both numbers as required attributes: if either is missing or not an integer, Parse throws
 * instead of returning.
 */
package zenbenor.protocol;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Answer to the check before a card's return: the storage time paid (minutes) and the sum paid
 * (kopecks).
 */
public class ProtocolBSKTryReturn extends ProtocolAnswer {
	public int btime = 0;
	public int sum = 0;

	@Override
	protected void read(Element root) throws SAXException {
		btime = number(root, "btime");
		sum = number(root, "sum");
	}
}

/*
 * Reads the single required rate_sum; a missing or non-integer value makes Parse throw.
 */
package zenbenor.protocol;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Answer to the service tariff request: the price in kopecks.
 */
public class ProtocolTariffWC extends ProtocolAnswer {
	public int rate_sum = 0;

	@Override
	protected void read(Element root) throws SAXException {
		rate_sum = number(root, "rate_sum");
	}
}

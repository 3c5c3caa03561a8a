/*
 * Parser for the operators answer. Each direct operator child becomes an item with a required
 * numeric id, and a missing or bad id makes Parse throw.
 */
package zenbenor.protocol;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Answer to the operators request: the list of operators.
 */
public class ProtocolOperator extends ProtocolAnswer {
	private List<ProtocolOperatorItem> operators = new ArrayList<ProtocolOperatorItem>();

	@Override
	protected void read(Element root) throws SAXException {
		for (Element e : children(root, "operator")) {
			operators.add(new ProtocolOperatorItem(number(e, "id"), e.getAttribute("name")));
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<ProtocolOperatorItem> getOperators() {
		return operators;
	}
}

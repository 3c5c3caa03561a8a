/*
 * Parser for rate_table. Each rate child maps a cell size to an hourly price, and a repeated size
 * keeps the last price read.
 */
package zenbenor.protocol;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Answer to the rate table request: the price of one hour (kopecks) per cell size.
 */
public class ProtocolRateTable extends ProtocolAnswer {
	private Map<Integer, Integer> prices = new HashMap<Integer, Integer>();

	@Override
	protected void read(Element root) throws SAXException {
		for (Element e : children(root, "rate")) {
			prices.put(number(e, "size"), number(e, "price"));
		}
	}

	/** hours x the hourly price of the size, in kopecks; 0 for an unknown size. */
	public int getSum(int hours, int cell_size) {
		Integer price = prices.get(cell_size);
		// Example: 3 hours of a size priced at 5000 give 15000 kopecks.
		return price == null ? 0 : hours * price;
	}
}

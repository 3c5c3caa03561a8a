/*
 * Parser for the ping answer, which SystemState copies field by field into SSActionData.
 */
package zenbenor.protocol;

import java.util.Date;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Answer to the ping: server time, free cells, cards sold but not activated, the antiterror flag
 * and the state text (the literal "" when all is well).
 */
public class ProtocolPing extends ProtocolAnswer {
	public String state = "";
	public Date time = new Date();
	public int free_cells = 0;
	public int free_cards = 0;
	public boolean isAntiterror = false;

	@Override
	protected void read(Element root) throws SAXException {
		String s = root.getAttribute("state");
		// Interning lets screens compare state with == against literals, and an empty state
		// becomes the literal "" that means all is well.
		state = s.isEmpty() ? "" : s.intern();
		time = date(root, "time");
		free_cells = number(root, "free_cells");
		free_cards = number(root, "free_cards");
		// Only the exact text yes turns antiterror on; a missing or any other value means off.
		isAntiterror = root.getAttribute("antiterror").equals("yes");
	}
}

/*
 * Copies the session key and the operator's name; an absent attribute leaves its field as "", and
 * neither value is checked.
 */
package zenbenor.protocol;

import org.w3c.dom.Element;

/**
 * Answer to the operator's start session: the session key and the operator's name.
 */
public class ProtocolAuth extends ProtocolAnswer {
	public String skey = "";
	public String fio = "";

	@Override
	protected void read(Element root) {
		skey = root.getAttribute("skey");
		fio = root.getAttribute("fio");
	}
}

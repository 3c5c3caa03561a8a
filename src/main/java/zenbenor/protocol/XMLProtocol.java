/*
 * Every public method names a command and passes attribute name and value pairs to request.
 * request writes an XML declaration and one self-closing element, escaping each value but not the
 * command or attribute names. The results are plain strings that TCPClient sends as they are. The
 * answer to each comes back through the matching Protocol parser.
 */
package zenbenor.protocol;

/**
 * Builds the requests to the storage system's server. Each request is one element named after the
 * command, with the kiosk id and the arguments as attributes, for example
 * {@code <bsk_try_return kiosk="1" card="C0C0C001"/>}. Money is in kopecks, times in minutes.
 */
public class XMLProtocol {

	/**
	 * Answered by ProtocolAuth with the session key and the operator's name.
	 */
	public String getXMLUserStartSession(String kiosk, String cardId) {
		return request("user_start_session", kiosk, "card", cardId);
	}

	public String getXMLUserEndSession(String kiosk, String sessionId) {
		return request("user_end_session", kiosk, "session", sessionId);
	}

	/**
	 * Answered by ProtocolAuthAdmin, which carries nothing beyond success or error.
	 */
	public String getXMLAdminStartSession(String kiosk, String cardId) {
		return request("admin_start_session", kiosk, "card", cardId);
	}

	public String getXMLRateTable(String kiosk) {
		return request("rate_table", kiosk);
	}

	public String getXMLBSKRegistration(String kiosk, String cardId, int sec_num, int cell_index) {
		return request("bsk_registration", kiosk, "card", cardId, "sec_num", sec_num, "cell_index", cell_index);
	}

	/**
	 * intotal is sent under the attribute name sum; kkmses and kkmcheck are passed through
	 * unchanged.
	 */
	public String getXMLBSKSale(String kiosk, String cardId, int btime, int intotal, int kkmses, int kkmcheck,
			int sec_num, int cell_index) {
		return request("bsk_sale", kiosk, "card", cardId, "btime", btime, "sum", intotal, "kkmses", kkmses,
				"kkmcheck", kkmcheck, "sec_num", sec_num, "cell_index", cell_index);
	}

	/**
	 * pay_time and pay_sum use the same units as the fields of that name in ProtocolCardInfo:
	 * minutes and kopecks.
	 */
	public String getXMLBSKSurcharge(String kiosk, String cardId, int pay_time, int pay_sum, int kkmses, int kkmcheck) {
		return request("bsk_surcharge", kiosk, "card", cardId, "pay_time", pay_time, "pay_sum", pay_sum,
				"kkmses", kkmses, "kkmcheck", kkmcheck);
	}

	/**
	 * Answered by ProtocolBSKTryReturn, whose btime and sum have the shape of getXMLBSKReturn's
	 * arguments.
	 */
	public String getXMLBSKTryReturn(String kiosk, String cardId) {
		return request("bsk_try_return", kiosk, "card", cardId);
	}

	public String getXMLBSKReturn(String kiosk, String cardId, int btime, int sum, int kkmses, int kkmcheck) {
		return request("bsk_return", kiosk, "card", cardId, "btime", btime, "sum", sum, "kkmses", kkmses,
				"kkmcheck", kkmcheck);
	}

	/** One cell of a hall by its number; the answer has the shape of getXMLCells'. */
	public String getXMLStateCells(String kiosk, int hall, int cell_num) {
		return request("state_cells", kiosk, "hall", hall, "cell_num", cell_num);
	}

	/** The cells of the sections firstSection..lastSection (places in the hall, from 1) of a hall. */
	public String getXMLCells(String kiosk, int hall, int firstSection, int lastSection) {
		// Example: hall 2, sections 1..4 give cells with hall="2" first_section="1"
		// last_section="4" after the kiosk attribute.
		return request("cells", kiosk, "hall", hall, "first_section", firstSection, "last_section", lastSection);
	}

	public String getXMLInfoCard(String kiosk, String cardId) {
		return request("card_info", kiosk, "card", cardId);
	}

	/** service: "wc", "dhc" or "bat". */
	public String getXMLTariffWC(String kiosk, String service) {
		return request("tariff_wc", kiosk, "service", service);
	}

	/**
	 * The attributes come out in the order service, sum, time, whatever the parameter order.
	 */
	public String getTariffWCNew(String kiosk, int sum, int time, String service) {
		return request("tariff_new", kiosk, "service", service, "sum", sum, "time", time);
	}

	public String getXMLServiceSale(String kiosk, String sessionId, String service, int sum, int kkmses, int kkmcheck) {
		return request("service_sale", kiosk, "session", sessionId, "service", service, "sum", sum,
				"kkmses", kkmses, "kkmcheck", kkmcheck);
	}

	public String getXMLOperators(String kiosk) {
		return request("operators", kiosk);
	}

	/** Gives the operator a new card; arg1 and arg2 are passed to the server as they are. */
	public String getXMLOperatorChangePwd(String kiosk, int id, String cardId, String name, int arg1, int arg2) {
		// The operator is picked by id; name and card are escaped like any other value.
		return request("operator_change_pwd", kiosk, "id", id, "card", cardId, "name", name, "arg1", arg1, "arg2", arg2);
	}

	public String getXMLPing(String kiosk) {
		return request("ping", kiosk);
	}

	public String getXMLSetAntiTerror(String kiosk) {
		return request("set_antiterror", kiosk);
	}

	public String getXMLResetAntiTerror(String kiosk) {
		return request("reset_antiterror", kiosk);
	}

	/** access: "yes" or "no". */
	public String getXMLAdminRootAccess(String kiosk, int sec_num, int cell_index, String access) {
		return request("admin_root_access", kiosk, "sec_num", sec_num, "cell_index", cell_index, "access", access);
	}

	/** active: "yes" or "no". */
	public String getXMLCellEnable(String kiosk, int sec_num, int cell_index, String active) {
		return request("cell_enable", kiosk, "sec_num", sec_num, "cell_index", cell_index, "active", active);
	}

	public String getXMLFreeCell(String kiosk, int sec_num, int cell_index) {
		return request("free_cell", kiosk, "sec_num", sec_num, "cell_index", cell_index);
	}

	/** args: attribute name, value, name, value, ... */
	private String request(String command, String kiosk, Object... args) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<");
		sb.append(command).append(" kiosk=\"").append(escape(kiosk)).append('"');
		// The condition i + 1 < length skips a trailing name that has no value.
		for (int i = 0; i + 1 < args.length; i += 2) {
			// A null value is written as an empty attribute; the name is appended raw, so it must
			// already be a valid XML name.
			sb.append(' ').append(args[i]).append("=\"").append(escape(args[i + 1] == null ? "" : args[i + 1].toString())).append('"');
		}
		// Example: request("ping", "7") gives the declaration, a newline, <ping kiosk="7"/> and a
		// final newline.
		return sb.append("/>\n").toString();
	}

	/** Escapes an attribute value; control characters XML cannot carry are dropped. */
	static String escape(String s) {
		// null becomes "" rather than the text null.
		if (s == null) return "";
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			// Tab, newline and carriage return are written as &#9;, &#10; and &#13;, because a
			// parser would turn a literal one inside an attribute into a space.
			case '\t': case '\n': case '\r': sb.append("&#").append((int) c).append(';'); break;
			// Other characters below 0x20 are dropped; everything from 0x20 up, including
			// non-ASCII text, passes through unchanged.
			default: if (c >= 0x20) sb.append(c);
			}
		}
		return sb.toString();
	}
}

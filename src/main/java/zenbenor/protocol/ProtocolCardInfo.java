/*
 * Parser for card_info answers. read treats the three dates and six numbers as required, so one
 * missing or malformed value makes Parse throw. The four text fields become "" when absent,
 * replacing their "no" defaults. When the server reports an error, the fields keep their initial
 * values, so callers check Parse's result first.
 */
package zenbenor.protocol;

import java.util.Date;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Answer to the card info request. Parse gives "no_info" for a card the server does not know.
 * status is "active" while the card holds a cell; need_pay is "yes" once the paid time is over,
 * with pay_time (minutes, whole hours) and pay_sum (kopecks) to pay; completed is "yes" for a
 * returned card. time is the server's time of the answer.
 */
public class ProtocolCardInfo extends ProtocolAnswer {
	public String status = "";
	public Date act_time = new Date();
	public Date end_time = new Date();
	public Date time = new Date();
	public String keep = "no";
	public String need_pay = "no";
	public String completed = "no";
	public int btime = 0;
	public int pay_sum = 0;
	public int pay_time = 0;
	public int cell_num = 0;
	public int sec_index = 0;
	public int cell_index = 0;

	@Override
	protected void read(Element root) throws SAXException {
		status = root.getAttribute("status");
		// All three dates use the shared yyyy-MM-dd HH:mm:ss format in the kiosk's default time
		// zone.
		act_time = date(root, "act_time");
		end_time = date(root, "end_time");
		time = date(root, "time");
		keep = root.getAttribute("keep");
		need_pay = root.getAttribute("need_pay");
		completed = root.getAttribute("completed");
		btime = number(root, "btime");
		pay_sum = number(root, "pay_sum");
		pay_time = number(root, "pay_time");
		cell_num = number(root, "cell_num");
		sec_index = number(root, "sec_index");
		cell_index = number(root, "cell_index");
	}
}

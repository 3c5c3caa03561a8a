/*
 * Worker that builds the request for its command with XMLProtocol and sends it through a new
 * TCPClient. It passes the raw answer to the action, which does its own parsing. The constructor
 * used decides which fields matter. The card constructor leaves hall and sections at 0, and the
 * cells constructor leaves cardId as "".
 */
package zenbenor.operator.tcp;

import zenbenor.log.Logger;
import zenbenor.operator.configuration.Configuration;
import zenbenor.protocol.XMLProtocol;

/**
 * Loads data from the server on its own thread: "get_card" (card info) or "get_cells" (the cells
 * of a range of sections of a hall). run() calls action.ConnectionCompleted once: with the answer
 * and "" when the server answered, or with "" and the error text when it did not.
 */
public class TCPClientLoadData implements Runnable {
	private Configuration cfg;
	private TCPClientAction action;
	private String command;
	private String cardId = "";
	private Logger log;
	private int hall, firstSection, lastSection;

	public TCPClientLoadData(Configuration cfg, TCPClientAction action, String command, String cardId, Logger log) {
		this.cfg = cfg;
		this.action = action;
		this.command = command;
		this.cardId = cardId;
		this.log = log;
	}

	public TCPClientLoadData(Configuration cfg, TCPClientAction action, String command, Logger log, int hall,
			int firstSection, int lastSection) {
		this.cfg = cfg;
		this.action = action;
		this.command = command;
		this.log = log;
		this.hall = hall;
		this.firstSection = firstSection;
		this.lastSection = lastSection;
	}

	/**
	 * The action is called directly from this method, so it runs on this worker thread and not on
	 * the Swing thread.
	 */
	public void run() {
		String answer = "";
		String error = "";
		try {
			XMLProtocol xml = new XMLProtocol();
			if (command.equals("get_card")) {
				answer = new TCPClient(cfg, log).Send(xml.getXMLInfoCard(cfg.getKioskId(), cardId));
			} else if (command.equals("get_cells")) {
				answer = new TCPClient(cfg, log).Send(xml.getXMLCells(cfg.getKioskId(), hall, firstSection, lastSection));
			} else {
				// An unknown command sends nothing and reports an empty answer with this error.
				error = "Неизвестный запрос";
				log.log(new Throwable(), error + " " + command, true);
			}
		} catch (Exception e) {
			log.log(new Throwable(), e);
			// Any send failure, such as an unreachable host or a read timeout, reports the
			// no-connection text with an empty answer.
			answer = "";
			error = "Нет связи с сервером";
		}
		action.ConnectionCompleted(answer, error);
	}
}

/*
 * Background poller. Each pass of run() sends a ping over a fresh TCPClient and turns the answer
 * into a new SSActionData. It then queues that object for every SSAction on the Swing event thread
 * and sleeps. The list of screens belongs to the caller, and this class reads it only inside the
 * queued task, on the event thread.
 */
package zenbenor.operator.tcp;

import zenbenor.log.Logger;
import zenbenor.operator.configuration.Configuration;
import zenbenor.protocol.ProtocolPing;
import zenbenor.protocol.XMLProtocol;

import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Asks the server for the system state every few seconds and hands it to every registered
 * screen on the Swing event thread. Without an answer the state says the server is not reachable.
 */
public class SystemState implements Runnable {
	public static final String NO_SERVER = "Нет связи с сервером";
	private Configuration cfg;
	private List<SSAction> actions;
	private Logger log;
	/**
	 * The pause between polls; the time a request takes comes on top of it.
	 */
	private static final long PERIOD = 5000;

	public SystemState(Configuration cfg, List<SSAction> actions, Logger log) {
		this.cfg = cfg;
		this.actions = actions;
		this.log = log;
	}

	private SSActionData load() {
		SSActionData data = new SSActionData();
		try {
			ProtocolPing p = new ProtocolPing();
			String error = p.Parse(new TCPClient(cfg, log).Send(new XMLProtocol().getXMLPing(cfg.getKioskId())));
			// Parse returns the literal "" on success, so the identity test holds here; any other
			// text is the server's error.
			if (error == "") {
				data.state = p.state;
				data.time = p.time;
				data.free_cells = p.free_cells;
				data.free_cards = p.free_cards;
				data.isAntiterror = p.isAntiterror;
				return data;
			}
			// A server error becomes the screen text, and the local clock supplies the time
			// because the answer carried none.
			data.state = error;
		} catch (Exception e) {
			// Connection failures, timeouts and malformed answers all end here and show as
			// NO_SERVER.
			log.log(new Throwable(), e);
			data.state = NO_SERVER;
		}
		data.time = new Date();
		return data;
	}

	public void run() {
		while (true) {
			SSActionData data = load();
			// A new data object is built on each pass, so a queued task never sees a later poll's
			// values.
			SwingUtilities.invokeLater(() -> {
				for (SSAction a : actions)
					a.SystemStateCompleted(data);
			});
			try {
				// Interrupting the thread during the sleep is what ends the loop.
				Thread.sleep(PERIOD);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}

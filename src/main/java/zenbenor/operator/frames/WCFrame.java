/*
 * Builds an undecorated full-screen window from the configured screen size and places a WCPanel in
 * its centre. The panel receives the session, time, sum, printer numbers and mode, and is added to
 * the shared act list. Errors during construction are logged and not rethrown.
 */
package zenbenor.operator.frames;

import zenbenor.log.Logger;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.tcp.SSAction;
import zenbenor.operator.tcp.Session;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JFrame;

public class WCFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	private Configuration cfg;
	/**
	 * Public so callers can reach the panel after the frame is built; it stays null if
	 * construction failed.
	 */
	public WCPanel panel;
	
	public WCFrame(ManagerFrames mf, Configuration config, Session session, int btime, int sum, int kkmses, int kkmcheck, List<SSAction> act, int mode, Logger log) {
		log.log(new Throwable(), "creating...");
		try {
			cfg = config;
			Dimension d = new Dimension(cfg.getScreenWidth(), cfg.getScreenHeight());
			setBounds(0, 0, d.width, d.height);
			setUndecorated(true);
			setLayout(new BorderLayout());

			panel = new WCPanel(mf, d.width, d.height, cfg, this, session, btime, sum, kkmses, kkmcheck, act, mode, log);
			Container container = getContentPane();
			container.add(panel, BorderLayout.CENTER);
			act.add(panel);
		}
		catch(Exception e) {
			log.log(new Throwable(), e);
		}
		log.log(new Throwable(), "created");
	}

}

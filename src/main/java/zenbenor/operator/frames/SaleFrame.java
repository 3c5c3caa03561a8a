/*
 * Builds an undecorated full-screen window, sized from the configured screen width and height,
 * that holds one SalePanel filling its centre. The panel is also appended to the shared act list
 * passed in. Construction errors are logged and the window is left as far as it got.
 */
package zenbenor.operator.frames;

import zenbenor.log.Logger;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.tcp.SSAction;
import zenbenor.operator.tcp.Session;
import zenbenor.protocol.ProtocolRateTable;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JFrame;

public class SaleFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	private Configuration cfg;
	private Session session;

	public SaleFrame(ManagerFrames mf, Configuration config, Session sess, ProtocolRateTable pRate, int freecells, List<SSAction> act, Logger log) {
		log.log(new Throwable(), "creating...");
		try {
			cfg = config;
			session = sess;
			Dimension d = new Dimension(cfg.getScreenWidth(), cfg.getScreenHeight());
			setBounds(0, 0, d.width, d.height);
			setUndecorated(true);
			setLayout(new BorderLayout());

			SalePanel buttonPanel = new SalePanel(mf, d.width, d.height, cfg, this, session, pRate,freecells, act, log);
			Container container = getContentPane();
			container.add(buttonPanel, BorderLayout.CENTER);
			// The panel joins the caller's list, so whatever walks act reaches it.
			act.add(buttonPanel);
		}
		catch(Exception e) {
			log.log(new Throwable(), e);
		}
		log.log(new Throwable(), "created");
	}

}

/*
 * Builds a borderless window sized to the configured screen width and height, fills its centre
 * with a ReturnPanel, and adds that panel to the shared action list so it receives SSAction calls
 * like the other screens. The four integer arguments go to the panel unchanged.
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

public class ReturnFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	private Configuration cfg;

	public ReturnFrame(ManagerFrames mf, Configuration config, Session session, int btime, int sum, int kkmses,
			int kkmcheck, List<SSAction> act, Logger log) {
		log.log(new Throwable(), "creating...");
		try {
			this.cfg = config;

			Dimension d = new Dimension(cfg.getScreenWidth(), cfg.getScreenHeight());
			setBounds(0, 0, d.width, d.height);
			setUndecorated(true);
			setLayout(new BorderLayout());

			ReturnPanel buttonPanel = new ReturnPanel(mf, d.width, d.height, cfg, this, session, btime, sum, kkmses,
					kkmcheck, act, log);

			// content panel
			Container container = this.getContentPane();
			container.add(buttonPanel, BorderLayout.CENTER);

			// Runs only after the panel is in the content pane; if anything earlier throws, the
			// panel is never registered.
			act.add(buttonPanel);

		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		log.log(new Throwable(),"created");
	}
}

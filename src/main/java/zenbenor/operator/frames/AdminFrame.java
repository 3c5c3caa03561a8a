/*
 * Builds an undecorated window sized to the configured screen width and height, puts an AdminPanel
 * in its centre, and adds that panel to the shared SSAction list.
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

public class AdminFrame extends JFrame {

	private static final long serialVersionUID = 1L;
	private Configuration cfg;

	public AdminFrame(ManagerFrames mf, Configuration config, Session sess, List<SSAction> act, Logger log) {
		super();
		log.log(new Throwable(),"creating...");
		
		try {

			cfg = config;
			Dimension d = new Dimension(cfg.getScreenWidth(), cfg.getScreenHeight());
			setBounds(0, 0, d.width, d.height);
			setUndecorated(true);
			setLayout(new BorderLayout());

			AdminPanel buttonPanel = new AdminPanel(mf, d.width, d.height, cfg, this, sess, act, log);

			Container container = getContentPane();
			container.add(buttonPanel, BorderLayout.CENTER);
			
			act.add(buttonPanel);

		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		log.log(new Throwable(),"created");
	}
}

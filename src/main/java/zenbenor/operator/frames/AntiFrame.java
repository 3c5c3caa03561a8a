/*
 * Builds an undecorated window sized to the configured screen width and height, places an
 * AntiPanel in the centre, and adds the panel to the shared SSAction list passed in by the caller.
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

public class AntiFrame extends JFrame {

	private static final long serialVersionUID = 1L;
	private Configuration cfg;

	public AntiFrame(ManagerFrames mf, Configuration config, Session sess, List<SSAction> act, Logger log) {
		super();
		log.log(new Throwable(),"creating...");
		
		try {

			cfg = config;
			Dimension d = new Dimension(cfg.getScreenWidth(), cfg.getScreenHeight());
			setBounds(0, 0, d.width, d.height);
			setUndecorated(true);
			setLayout(new BorderLayout());

			AntiPanel buttonPanel = new AntiPanel(mf, d.width, d.height, cfg, act, this, log);

			Container container = getContentPane();
			container.add(buttonPanel, BorderLayout.CENTER);
			
			act.add(buttonPanel);

		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		log.log(new Throwable(),"created");
	}
}

/*
 * Builds a borderless window sized to the configured screen and fills its center with an
 * AddpaycellPanel. The panel is appended to the caller's act list as well. Any exception during
 * setup is logged and swallowed, so the frame can exist without its panel.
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

public class AddpaycellFrame extends JFrame {

	private static final long serialVersionUID 	= 1L;
	
	private Configuration cfg;

	public AddpaycellFrame(ManagerFrames mf, Configuration config, Session sess, List<SSAction> act, SurchageClass sClass, Logger log) {
		log.log(new Throwable(), "creating...");
		try {

			cfg = config;
			Dimension d = new Dimension(cfg.getScreenWidth(), cfg.getScreenHeight());
			setBounds(0, 0, d.width, d.height);

			setUndecorated(true);
			setLayout(new BorderLayout());
			
			AddpaycellPanel buttonPanel = new AddpaycellPanel(mf, d.width, d.height, cfg, this, sess, act, sClass, log);
			Container container = getContentPane();
			container.add(buttonPanel, BorderLayout.CENTER );
			// Compiles only because AddpaycellPanel is an SSAction; the panel is appended to the
			// list the caller passed in.
			act.add(buttonPanel);

		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		// Logged even when setup failed above.
		log.log(new Throwable(), "created");
	}

}

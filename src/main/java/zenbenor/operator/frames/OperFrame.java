/*
 * Opens an undecorated window sized to the configured screen width and height and fills it with an
 * OperPanel. The panel is also added to the shared SSAction list so it receives later system-state
 * updates; any failure during setup is only logged.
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

public class OperFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	private Configuration cfg;

	public OperFrame(ManagerFrames mf, Configuration cfg, Session session, List<SSAction> actions, Logger log) {
		log.log(new Throwable(), "creating...");
		try {
		this.cfg = cfg;
		Dimension d = new Dimension(this.cfg.getScreenWidth(), this.cfg.getScreenHeight());
		setBounds(0, 0, d.width, d.height);
		setUndecorated(true);
		setLayout(new BorderLayout());
		OperPanel buttonPanel = new OperPanel(mf, d.width, d.height, this.cfg, this, session, actions, log);
		Container container = getContentPane();
		container.add(buttonPanel, BorderLayout.CENTER);
		// The listener list is changed in place, so this registration is seen by every holder of
		// the same list.
		actions.add(buttonPanel);
		} catch(Exception ex) {
			log.log(new Throwable(), ex);
		}
	}
}

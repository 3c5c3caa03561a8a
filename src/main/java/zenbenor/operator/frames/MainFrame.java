/*
 * Creates the borderless main window at the configured size, with a close that exits the program,
 * and fills it with a MainPanel. That panel is also added to the shared actions list, the list the
 * other panels remove themselves from on close.
 */
package zenbenor.operator.frames;

import zenbenor.log.Logger;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.tcp.SSAction;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JFrame;

/**
 * Full-screen undecorated main window holding the MainPanel; the panel receives the system state.
 */
public class MainFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	public MainFrame(ManagerFrames mf, Configuration cfg, List<SSAction> actions, Logger log) {
		log.log(new Throwable(), "creating...");
		Dimension d = new Dimension(cfg.getScreenWidth(), cfg.getScreenHeight());
		setBounds(0, 0, d.width, d.height);
		setUndecorated(true);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLayout(new BorderLayout());
		MainPanel panel = new MainPanel(mf, d.width, d.height, cfg, actions, log);
		getContentPane().add(panel, BorderLayout.CENTER);
		actions.add(panel);
		log.log(new Throwable(), "created");
	}
}

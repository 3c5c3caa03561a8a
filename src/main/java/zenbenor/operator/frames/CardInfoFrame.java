/*
 * Builds an undecorated window sized to the configured screen, holds a CardInfoPanel for the given
 * card in its centre, and adds that panel to the shared SSAction list. loadDataCard forwards a new
 * card id to the same panel so the window can be reused.
 */
package zenbenor.operator.frames;

import zenbenor.log.Logger;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.tcp.SSAction;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JFrame;

public class CardInfoFrame extends JFrame {

	private static final long serialVersionUID = 1L;
	private Configuration cfg;
	CardInfoPanel panel;
	private Logger log;

	public CardInfoFrame(ManagerFrames mf, String cardId, Configuration config, SurchageClass sClass,
			List<SSAction> act, Logger log) {
		super();
		this.log = log;
		log.log(new Throwable(),"creating...");
		try {
			// create screen
			cfg = config;
			Dimension d = new Dimension(cfg.getScreenWidth(), cfg.getScreenHeight());
			setBounds(0, 0, d.width, d.height);
			setUndecorated(true);
			setLayout(new BorderLayout());
			// add panel to center
			Container container = getContentPane();

			panel = new CardInfoPanel(mf, cardId, this, cfg, sClass, act, log);
			container.add(panel, BorderLayout.CENTER);
			act.add(panel);

		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		log.log(new Throwable(),"created");
	}

	/**
	 * Delegates to the panel; if the constructor failed before the panel was assigned, the
	 * resulting exception is caught and logged here.
	 */
	public void loadDataCard(String cardId) {
		try {
			panel.loadDataCard(cardId);
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}
}

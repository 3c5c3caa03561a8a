/*
 * Builds an undecorated frame the size of the configured screen and fills it with a
 * SaleActionPanel, passing every constructor argument through along with the frame itself.
 */
package zenbenor.operator.frames;

import zenbenor.log.Logger;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.tcp.Session;
import zenbenor.protocol.ProtocolFreeCellItem;
import zenbenor.protocol.ProtocolRateTable;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JFrame;

public class SaleActionFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	private Configuration cfg;

	public SaleActionFrame(ManagerFrames managerFrames, Configuration config, Session session, int btime, int cash, int  intotal,
			int kkmSession, int kkmCheck, ProtocolRateTable rateTable, SurchageClass surchargeClass, 
			ProtocolFreeCellItem cellForSale, Logger log) {
		
		log.log(new Throwable(), "creating...");
		
		try {
			cfg = config;
	
			// BOUNDS			
			Dimension d = new Dimension(cfg.getScreenWidth(),
					cfg.getScreenHeight());
			setBounds(0, 0, d.width, d.height);
			// Swing allows setUndecorated only before the frame becomes displayable, so it is set
			// here during construction.
			setUndecorated(true);
	
			// BORDER LAYOUT
			setLayout(new BorderLayout());
	
			// PANELS
			SaleActionPanel buttonPanel = new SaleActionPanel(managerFrames, d.width,
					d.height, cfg, this, session, btime, cash, intotal, kkmSession, kkmCheck, 
					rateTable, surchargeClass, cellForSale, log);
			Container container = getContentPane();
			container.add(buttonPanel, BorderLayout.CENTER);
		
		} catch (Exception e) {
			// A construction error is only logged, and the "created" entry below is still written.
			log.log(new Throwable(), e);
		}	
		
		log.log(new Throwable(), "created");				
	}

}

/*
 * Builds a borderless full-screen frame around a FreePanel for one ProtocolFreeCellItem and adds
 * that panel to the shared SSAction list; a failure during setup is logged and the frame is left
 * as far as it got.
 */
package zenbenor.operator.frames;

import zenbenor.log.Logger;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.tcp.SSAction;
import zenbenor.protocol.ProtocolFreeCellItem;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JFrame;

public class FreeFrame extends JFrame
{
	private static final long serialVersionUID = 1L;
	
	private Configuration cfg;
		
	public FreeFrame(ManagerFrames mf, Configuration config, List<SSAction> act, ProtocolFreeCellItem p, Logger log)
	{
		log.log(new Throwable(), "creating...");
		
		try
		{
			cfg = config;
			
			Dimension d = new Dimension(cfg.getScreenWidth(), cfg.getScreenHeight());
			
			setBounds(0, 0, d.width, d.height); 
			setUndecorated(true);
			setLayout(new BorderLayout());
			
			// The panel gets the configured screen size directly, together with the shared list,
			// this frame and the item to show.
			FreePanel buttonPanel = new FreePanel(mf, d.width, d.height, cfg, act, this, p, log);
			
			Container container = getContentPane();
			container.add(buttonPanel, BorderLayout.CENTER);
			
			act.add(buttonPanel);
		}
		
		catch(Exception e)
		{
			log.log(new Throwable(), e);
		}
		
		log.log(new Throwable(), "created");
	}
}

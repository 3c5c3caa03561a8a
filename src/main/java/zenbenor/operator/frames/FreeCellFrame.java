/*
 * Wraps a FreeCellPanel in a borderless frame covering the configured screen, adds the panel to
 * the shared SSAction list, and forwards loadData to it.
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

public class FreeCellFrame extends JFrame
{
	private static final long serialVersionUID = 1L;
	
	public FreeCellPanel panel = null;
	private Logger log = null;
	
	public FreeCellFrame(ManagerFrames mf, Configuration cfg, List<SSAction> act, Logger log)
	{
		this.log = log;
		
		log.log(new Throwable(), "creating...");
		
		try
		{
			Dimension d = new Dimension(cfg.getScreenWidth(), cfg.getScreenHeight());
			setBounds(0, 0, d.width, d.height); 
			setUndecorated(true);
			setLayout(new BorderLayout());
			
			Container container = this.getContentPane();
			
			panel = new FreeCellPanel(mf, this, cfg, act, log);
			container.add(panel, BorderLayout.CENTER);
			
			// The panel joins the shared list only after it has been built and placed in the
			// frame.
			act.add(panel);
		}
		
		catch(Exception e)
		{
			log.log(new Throwable(), e);
		}
		
		log.log(new Throwable(), "created");
	}
	
	public void loadData()
	{
		try
		{
			// If construction failed before panel was assigned, this call throws and the error is
			// only logged.
			panel.loadData();
		}
		
		catch(Exception e)
		{
			log.log(new Throwable(), e);
		}
	}
}

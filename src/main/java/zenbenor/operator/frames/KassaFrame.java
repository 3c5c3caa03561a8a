/*
 * Builds a full-screen window with no border, sized from the configured screen width and height,
 * and fills it with one KassaPanel. The panel is given this frame so it can dispose it when it
 * closes. An exception during construction is logged, and the frame is left partly built.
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

public class KassaFrame extends JFrame
{
  private static final long serialVersionUID = 1L;
  private Configuration cfg;

  public KassaFrame(ManagerFrames mf, Configuration config, Session sess, List<SSAction> act, Logger log)
  {
    log.log(new Throwable(), "creating...");
    try
    {
      cfg = config;

      Dimension d = new Dimension(cfg.getScreenWidth(), cfg.getScreenHeight());
        
      setBounds(0, 0, d.width, d.height);
      setUndecorated(true);

      setLayout(new BorderLayout());

      KassaPanel buttonPanel = new KassaPanel(mf, d.width, d.height, cfg, this, sess, act, log);

      Container container = getContentPane();
      container.add(buttonPanel, BorderLayout.CENTER);
      // Adding the panel to the shared action list is what routes system-state callbacks to it.
      // KassaPanel.close takes it out of the list again.
      act.add(buttonPanel);
    }
    catch(Exception e)
    {
      log.log(new Throwable(), e);
    }
    log.log(new Throwable(), "created");
  }
}

/*
 * Builds a full-screen window with no border, sized from the configuration, and holds one
 * LoginPanel. The panel is given the session and the main panel, so a successful card login can
 * fill the session and hide the main panel. Construction exceptions are logged.
 */
package zenbenor.operator.frames;

import zenbenor.log.Logger;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.tcp.Session;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JFrame;

public class LoginFrame extends JFrame
{
  private static final long serialVersionUID = 1L;
  private Configuration cfg;

  public LoginFrame(ManagerFrames mf, Configuration config, Session session, MainPanel mp, Logger log)
  {
    log.log(new Throwable(), "creating...");
    try
    {
        cfg = config;

        Dimension d = new Dimension(cfg.getScreenWidth(), cfg.getScreenHeight());
        
        setBounds(0, 0, d.width, d.height);
        setUndecorated(true);
        
        setLayout(new BorderLayout());

        LoginPanel buttonPanel = new LoginPanel(mf, d.width, d.height, cfg, this, session, mp, log);

        Container container = getContentPane();
        container.add(buttonPanel, BorderLayout.CENTER);
    }
    catch(Exception e)
    {
      log.log(new Throwable(), e);
    }
    log.log(new Throwable(), "created");
  }
}

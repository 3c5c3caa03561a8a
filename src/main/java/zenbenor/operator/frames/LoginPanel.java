/*
 * Shows a login screen that waits for a card read through RxtxClass, with a 30-second timeout and
 * a close button. ReadCompleted sends a start-session request for the card through TCPClient and
 * parses the reply with ProtocolAuth. On success it stores the key and name in the shared session
 * and hides the main panel. Each path through ReadCompleted and the timeout ends in close, which
 * stops the timer and the reader and disposes the frame.
 */
package zenbenor.operator.frames;

import zenbenor.general.General;
import zenbenor.log.Logger;
import zenbenor.manager.ManagerEvents;
import zenbenor.manager.image.ManagerImage;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.rxtx.RxtxClass;
import zenbenor.operator.rxtx.RxtxEvents;
import zenbenor.operator.tcp.Session;
import zenbenor.operator.tcp.TCPClient;
import zenbenor.protocol.ProtocolAuth;
import zenbenor.protocol.XMLProtocol;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

public class LoginPanel extends JPanel implements ManagerEvents, RxtxEvents
{
  private static final long serialVersionUID = 1L;

  private ManagerImage mI = null;
    
  private General gen = new General();
    
  private int screenWidth = 0;
  private int screenHeight = 0;
    
  private Configuration cfg;
    
  private Timer timerClose;
  private JFrame parentFrame;
    
  private RxtxClass rxtx;

  private Image ajaxLoader = null;

  private Session session;
  private MainPanel mainPanel;

  private ManagerFrames mF;
  private Logger log;

  public LoginPanel(ManagerFrames mf, int screenwidth, int screenheight, Configuration config, JFrame frame, Session ses, MainPanel mp, Logger log)
  {
    this.log = log;
    this.log.log(new Throwable(), "creating...");
    try
    {
      mF = mf;
      mI = mF.miLogin;
      screenWidth = screenwidth;
      screenHeight = screenheight;
      cfg = config;
      parentFrame = frame;
      session = ses;
      mainPanel = mp;
            
      setLayout(null);

      // The title is shown while the screen waits for a card. ReadCompleted hides it when the
      // loader appears.
      mI.setVisible("login_title", true);

      // closes the login screen if no card is read within 30 seconds
      timerClose = new Timer(30000, new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            log.log(new Throwable(), "LoginPanel timer close");
            timerClose.stop();
            close();
          }
        });
      timerClose.start();
      
      // This panel is passed as the reader's event target, so a card read arrives in
      // ReadCompleted.
      rxtx = new RxtxClass(cfg, this, this.log);
      rxtx.Start();
    }
    catch(Exception e)
    {
      log.log(new Throwable(), e);
    }
    this.log.log(new Throwable(), "created");
  }
    
  public void paintComponent(Graphics g)
  {
    try
    {
      Graphics2D g2 = (Graphics2D)g;
          
      g2.clearRect(0, 0, screenWidth, screenHeight);

      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      gen.drawManagers(mI, g2, this);
      gen.drawAjaxLoader(screenWidth, screenHeight, g2, ajaxLoader, this);
                
      g2.finalize();
    }
    catch(Exception e)
    {
      log.log(new Throwable(), e);
    }
  }

  /**
   * Only the "close" key is handled. Any other key is ignored.
   */
  public void activateManagerItem(String param)
  {
    try
    {
      switch(param)
      {
        case "close":
          close();
          break;
      }
    }
    catch(Exception e)
    {
      log.log(new Throwable(), e);
    }
  }

  /**
   * The session is cleared first so a failed login leaves no previous user. The timer is stopped
   * so the timeout cannot close the screen during the TCP call. The screen closes afterwards
   * whether or not login succeeds, and also when the call throws.
   */
  public void ReadCompleted(String cardId)
  {
    try
    {
      session.setId("");
      session.setName("");

      ajaxLoader = Toolkit.getDefaultToolkit().getImage("img/ajax-loader.gif");

      mI.setVisible("login_title", false);
      updateUI();


      timerClose.stop();

      XMLProtocol xml = new XMLProtocol();

      TCPClient tcp = new TCPClient(cfg, log);

      // The request carries the configured kiosk id and the card id that was read.
      String answer = tcp.Send(xml.getXMLUserStartSession(cfg.getKioskId(), cardId));

      ProtocolAuth p = new ProtocolAuth();
      String error = p.Parse(answer);
        
      // An empty error from Parse means the login succeeded. Only then are p.skey and p.fio copied
      // into the session.
      if(error == "")
      {
        session.setId(p.skey);
        session.setName(p.fio);
        mainPanel.panelVisible(false);
      }
      else
      {
        log.log(new Throwable(), error, true);
      }
      close();
    }
    catch(Exception e)
    {
      log.log(new Throwable(), e);
      // The timer is stopped, so the screen closes here when the server cannot be asked.
      close();
    }
  }
    
  /**
   * The null checks let close run more than once, for example from the timer and then from
   * ReadCompleted. rxtx is set to null only after Stop returns, so the Stop call in finally runs
   * again only if an earlier step threw while rxtx was still set.
   */
  private void close()
  {
    try
    {
      if(timerClose != null)
        timerClose.stop();
      if(rxtx != null)
        rxtx.Stop();
      rxtx = null;
      parentFrame.dispose();
    }
    catch(Exception e)
    {
      log.log(new Throwable(), e);
    }
    finally
    {
      if(rxtx != null)
        rxtx.Stop();
    }
  }
}

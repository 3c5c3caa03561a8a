/*
 * Runs the cash-desk screen. One button asks kasbiFR for an XReport ("sutrep") and another for a
 * ZReport ("closeses"). A back button closes the frame, and an ok button resumes printing. Button
 * presses arrive in activateManagerItem as string keys. While a report runs, the action buttons
 * are hidden and a loader image is shown. The result code then decides one of three outcomes: the
 * buttons return, an error shows for three seconds, or the ok button waits for the operator.
 * System state and the clock labels are refreshed through SystemStateCompleted while the panel is
 * in the shared action list.
 */
package zenbenor.operator.frames;

import zenbenor.general.General;
import zenbenor.kasbi.Fr;
import zenbenor.kasbi.Kasbifr;
import zenbenor.log.Logger;
import zenbenor.manager.ManagerEvents;
import zenbenor.manager.ManagerObject;
import zenbenor.manager.control.ManagerControlKassa;
import zenbenor.manager.image.ManagerImage;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.tcp.SSAction;
import zenbenor.operator.tcp.SSActionData;
import zenbenor.operator.tcp.Session;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public class KassaPanel extends JPanel implements ManagerEvents, SSAction
{
  private static final long serialVersionUID = 1L;

  /**
   * Both managers come from the kassa entries of ManagerFrames. mI is what paintComponent draws,
   * and mC supplies the control items that the buttons and labels are built from.
   */
  private ManagerImage mI = null;
  private ManagerControlKassa mC = null;

  private JLabel labelTime;
  private JLabel labelDate;

  private JFrame parentFrame;
    
  private General gen = new General();
    
  private int screenWidth = 0;
  private int screenHeight = 0;
    
  private Session session;

  /**
   * Set while a sutrep, closeses or back action runs, so that a second press of those keys is
   * ignored until the first returns. activateManagerItem's catch also clears it.
   */
  private boolean lockInterface = false;

  private JLabel btOk;
  private JLabel btSutrep;
  private JLabel btCloseses;
  private JLabel btBack;

  /**
   * Non-null only while a report is in progress. It is set to null as soon as a result is known.
   */
  private Image ajaxLoader = null;
  /**
   * An empty string means there is no message. A non-empty value is painted in red across the
   * centre of the panel.
   */
  private String error = "";
  private Fr kasbiFR = null;

  private List<SSAction> actions;
  /**
   * Holds the state string from the last SSActionData. While it is non-empty, the user label is
   * hidden.
   */
  private String systemState = "";

  private JLabel lbUser;

  private ManagerFrames mF;
  private Logger log;

  public KassaPanel(ManagerFrames mf, int screenwidth, int screenheight, Configuration config, JFrame parent, Session sess, List<SSAction> act, Logger log)
  {
    this.log = log;
    log.log(new Throwable(), "creating...");
    try
    {
      mF = mf;
      mI = mF.miKassa;
      mC = mF.mcKassa;

      screenWidth = screenwidth;
      screenHeight = screenheight;
      parentFrame = parent;
      session = sess;
      actions = act;
            
      kasbiFR = new Fr(config.FrAddress, config.FrType, config.FrPassword);
            
      setLayout(null);
            
      ManagerObject mo_sutrep = new ManagerObject();
      // Each button registers this panel as its listener with a key string. That key must match a
      // case in activateManagerItem, or the press does nothing.
      btSutrep = mo_sutrep.addManagerControlButton(mC.mciSutrep, this, this, "sutrep");
            
      ManagerObject mo_closeses = new ManagerObject();
      btCloseses = mo_closeses.addManagerControlButton(mC.mciCloseses, this, this, "closeses");
            
      ManagerObject mo_back = new ManagerObject();
      btBack = mo_back.addManagerControlButton(mC.mciBack, this, this, "back");
            
      ManagerObject mo_ok = new ManagerObject();
      btOk = mo_ok.addManagerControlButton(mC.mciOk, this, this, "ok");
      // The ok button stays hidden until a report or ContinuePrint needs the operator to resume
      // printing.
      btOk.setVisible(false);

      ManagerObject mo_user = new ManagerObject();
      // Shows the session name as it was when the panel was built.
      lbUser = mo_user.addManagerControlLabel(mC.mciUser, this, session.getName());

      ManagerObject mo_time = new ManagerObject();
      labelTime = mo_time.addManagerControlLabel(mC.mciTime, this, gen.getFormatCurrentTime());

      ManagerObject mo_date = new ManagerObject();
      labelDate = mo_date.addManagerControlLabel(mC.mciDate, this, gen.getFormatCurrentDate());

    }
    catch(Exception e)
    {
      log.log(new Throwable(), e);
    }
    log.log(new Throwable(), "created");
  }
    
  public void paintComponent(Graphics g)
  {
    try
    {
      Graphics2D g2 = (Graphics2D)g;
          
      // Clears the whole panel area first, so that a removed error or loader does not stay on
      // screen.
      g2.clearRect(0, 0, screenWidth, screenHeight);

      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      gen.drawManagers(mI, g2, this);
      gen.drawAjaxLoader(screenWidth, screenHeight, g2, ajaxLoader, this);

      if(error != "")
      {
        Font f = new Font("Arial", Font.PLAIN, 24);
        FontMetrics fm = g2.getFontMetrics(f);
        g2.setFont(f); 
        g2.setColor(Color.red);
        // Centres the text horizontally. For example, a 1024-pixel width and a 300-pixel-wide
        // message give x = (1024 - 300) / 2 = 362, with the baseline at half the height.
        g2.drawString(error, (screenWidth - fm.stringWidth(error)) / 2, screenHeight / 2);
      }
      // The system state is drawn last, so it sits on top of the managers, the loader and the
      // error.
      gen.drawSystemState(mI, g2, systemState, screenWidth);
                
      g2.finalize();
    }
    catch(Exception e)
    {
      log.log(new Throwable(), e);
    }
  }

  public void activateManagerItem(String param)
  {
    try
    {
      // Keys that are not listed here are ignored.
      switch(param)
      {
        case "sutrep":
          if(!lockInterface)
          {
            lockInterface = true;
            buttonsVisible(false);
            // The loader and the hidden buttons are requested before the report call, which runs
            // directly on the calling thread. printWithoutCleaning catches its own exceptions, so
            // the lock is released afterwards.
            ajaxLoader = Toolkit.getDefaultToolkit().getImage("img/ajax-loader.gif");
            updateUI();
            printWithoutCleaning();
            lockInterface = false;
          }
          break;
        case "closeses":
          if(!lockInterface)
          {
            lockInterface = true;
            buttonsVisible(false);
            ajaxLoader = Toolkit.getDefaultToolkit().getImage("img/ajax-loader.gif");
            updateUI();
            printWithCleaning();
            lockInterface = false;
          }
          break;
        case "back":
          if(!lockInterface)
          {
            lockInterface = true;
            close();
            lockInterface = false;
          }
          break;
        // The ok case is not guarded by lockInterface. If ContinuePrint returns false, the paper
        // prompt is shown again; if it returns true, the whole frame closes. An
        // InterruptedException is only printed, and the ok button stays hidden.
        case "ok":
          btOk.setVisible(false);
          try
          {
            Boolean b = kasbiFR.ContinuePrint();
            System.out.println("FR COUNTINUE PRINT: " + b);
            if(!b)
              actionCountinuePrint();
            else
              close();
          }
          catch(InterruptedException e)
          {
            e.printStackTrace();
          }
          break;
      }
    }
    catch(Exception e)
    {
      lockInterface = false;
      log.log(new Throwable(), e);
    }

  }

  /**
   * Shows only the ok button, because the action buttons stay hidden, and sets the paper message.
   * The loader is removed so the operator can see the prompt.
   */
  private void actionCountinuePrint()
  {
    try
    {
      btOk.setVisible(true);
      error = "Заправьте бумагу";
      log.log(new Throwable(), error, true);
      ajaxLoader = null;
      updateUI();
    }
    catch(Exception e)
    {
      log.log(new Throwable(), e);
    }
  }

  private void printWithoutCleaning()//печать
  {
    try
    {
      int frerror = kasbiFR.XReport();
      System.out.println("FR ERROR: " + frerror);
      log.log(new Throwable(), "FR ERROR: " + frerror);
      // ERR_OK brings the buttons back. ERR_NEED_COUNTINUEPRINT hands control to the ok button.
      // Any other code shows "Ошибка оборудования" with the number for three seconds.
      if(frerror == kasbiFR.ERR_OK() && (frerror != kasbiFR.ERR_NEED_COUNTINUEPRINT()))
      {
        buttonsVisible(true);
        ajaxLoader = null;
        updateUI();
      }
      else if(frerror == kasbiFR.ERR_NEED_COUNTINUEPRINT())
      {
        actionCountinuePrint();
      }
      else
      {
        error = "Ошибка оборудования " + frerror;
        log.log(new Throwable(), error, true);
        ajaxLoader = null;
        updateUI();

        // The Swing timer fires once on the event thread after 3000 ms, because it stops itself.
        // It then restores the buttons and clears the error.
        Timer tmr = new Timer(3000, new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
            {
              log.log(new Throwable(), "KassaPanel.printWithoutCleaning timer tmr close");
              Timer t = (Timer)e.getSource();
              t.stop();
              buttonsVisible(true);
              error = "";
              thisUpdateUI();
            }
          });
        tmr.start();
      }
    }
    catch(Exception e)
    {
      log.log(new Throwable(), e);
      // The buttons come back and the loader goes, so the screen stays usable.
      buttonsVisible(true);
      ajaxLoader = null;
      updateUI();
    }
  }

  private void printWithCleaning()//печать
  {
    try
    {
      // Follows the same result handling as printWithoutCleaning, but calls ZReport.
      int frerror = kasbiFR.ZReport();
      System.out.println("FR ERROR: " + frerror);
      log.log(new Throwable(), "FR ERROR: " + frerror);
      if(frerror == kasbiFR.ERR_OK() && (frerror != kasbiFR.ERR_NEED_COUNTINUEPRINT()))
      {
        buttonsVisible(true);
        ajaxLoader = null;
        updateUI();
      }
      else if(frerror == kasbiFR.ERR_NEED_COUNTINUEPRINT())
      {
        actionCountinuePrint();
      }
      else
      {
        error = "Ошибка оборудования " + frerror;
        // The Kasbi invalid-mode code is shown as "shift already closed". Other codes are shown by
        // number.
        if(frerror == Kasbifr.ERR_INVALIDMODE)
          error = "Смена уже закрыта";
        log.log(new Throwable(), error, true);
        ajaxLoader = null;
        updateUI();

        Timer tmr = new Timer(3000, new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
            {
              log.log(new Throwable(), "KassaPanel.printWithCleaning timer tmr close");
              Timer t = (Timer)e.getSource();
              t.stop();
              buttonsVisible(true);
              error = "";
              thisUpdateUI();
            }
          });
        tmr.start();
      }
    }
    catch(Exception e)
    {
      log.log(new Throwable(), e);
      // The buttons come back and the loader goes, so the screen stays usable.
      buttonsVisible(true);
      ajaxLoader = null;
      updateUI();
    }
  }

  /**
   * Covers only the three action buttons. The ok button's visibility is set separately.
   */
  private void buttonsVisible(boolean b)
  {
    try
    {
      btSutrep.setVisible(b);
      btCloseses.setVisible(b);
      btBack.setVisible(b);
    }
    catch(Exception e)
    {
      log.log(new Throwable(), e);
    }
  }
    
  private void thisUpdateUI()
  {
    try
    {
      updateUI();
    }
    catch(Exception e)
    {
      log.log(new Throwable(), e);
    }
  }

  /**
   * Called through SSAction with fresh state data. An empty state shows the user label and any
   * other state hides it. data.time drives both clock labels, with its getTime value going to the
   * time formatter.
   */
  public void SystemStateCompleted(SSActionData data)//отображение состояния системы
  {
    try
    {
      systemState = data.state;
      if(systemState == "")
        lbUser.setVisible(true);
      else
        lbUser.setVisible(false);

      labelTime.setText(gen.getFormatCurrentTime(data.time.getTime()));
      labelDate.setText(gen.getFormatCurrentDate(data.time));

      updateUI();
    }
    catch(Exception e)
    {
      log.log(new Throwable(), e);
    }
  }

  /**
   * The panel leaves the action list before the frame is disposed, so state callbacks stop
   * reaching a disposed screen.
   */
  private void close()
  {
    try
    {
      actions.remove(this);
      parentFrame.dispose();
    }
    catch(Exception e)
    {
      log.log(new Throwable(), e);
    }
  }
}

/*
 * Shows one card's storage record on a full-screen panel: loadDataCard starts a TCPClientLoadData
 * thread for the card id while a loader is drawn, and ConnectionCompleted parses the reply, stops
 * the auto-close timer, sets drawData and repaints, so paintComponent then draws either the
 * five-row table or an error. The OK button is revealed only for an error-free reply that asks for
 * a surcharge; pressing it copies pay time, sum and cell number into the shared SurchageClass,
 * while Cancel zeroes pay_time. SystemStateCompleted refreshes the clock labels and state text,
 * and close() leaves the SSAction list and disposes the parent frame.
 */
package zenbenor.operator.frames;

import zenbenor.general.General;
import zenbenor.log.Logger;
import zenbenor.manager.ManagerEvents;
import zenbenor.manager.ManagerObject;
import zenbenor.manager.control.ManagerControlOCardInfo;
import zenbenor.manager.image.ManagerImage;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.tcp.SSAction;
import zenbenor.operator.tcp.SSActionData;
import zenbenor.operator.tcp.TCPClientAction;
import zenbenor.operator.tcp.TCPClientLoadData;
import zenbenor.protocol.ProtocolCardInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public class CardInfoPanel extends JPanel implements ManagerEvents, TCPClientAction, SSAction
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Filled from the configuration in the constructor and used to clear the panel and to centre
	 * the title, table, loader and error.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	
	private Font fontHeader = new Font("Courier", Font.PLAIN, 32);	
	private Font fontParamName = new Font("Courier", Font.PLAIN, 18);
	private Font fontParamValue = new Font("Courier", Font.BOLD, 18);
	private Font fontTimeMsg = new Font("Dialog", Font.BOLD, 14);
	private Font fontTimeValue = new Font("Dialog", Font.BOLD, 28);
	
	private String[] paramNames = new String[] {"Статус карты", "Дата и время активации", "Статус багажа", "Время хранения", "Необходимость доплаты"};
	private String[] paramValues = new String[] {"", "", "хранится", "", ""};
	
	/**
	 * Table geometry in pixels: an 800-wide box centred horizontally, rows from y 250, a 10 px gap
	 * between rows, 4 px padding above and below the text, and values drawn 400 px right of the
	 * box's left edge.
	 */
	private final int boxWidth = 800;
	private final int boxDy = 10;
	private final int boxStartY = 250;
	private final int boxFontDh = 4;
	private final int boxValueDx = 400;
	
	/**
	 * Recomputed on every drawInfo call, so this text is only a starting value.
	 */
	private String timeLeft = "0 часов 0 минут";
	
	private ManagerControlOCardInfo mC = null;
	private ManagerImage mI = null;
	private General gen = new General();
	
	private ProtocolCardInfo pCardInfo = null;
	
	private JFrame parentFrame = null;
	private JLabel btOk = null;
	private JLabel labelTime = null;
	private JLabel labelDate = null;
	
	private String error = "";
	private Thread threadLoadData = null;
	
	private Configuration cfg;
	
	/**
	 * False until a reply arrives, and reset by loadDataCard for a new card; while false,
	 * paintComponent draws the loader.
	 */
	private Boolean drawData = false;
	private Timer timerClose;

	private SurchageClass surchClass;

	private List<SSAction> actions;
	
	private String systemState = "";
	
	private ManagerFrames mF;

	private Logger log = null;
	
	/**
	 * Makes a second button press that arrives while one is being handled do nothing; the catch
	 * resets it so a failure does not leave the buttons dead.
	 */
	private boolean lockInterface = false;
	
	public CardInfoPanel(ManagerFrames mf, String id, JFrame frame, Configuration config, SurchageClass sClass, List<SSAction> act, Logger log)
	{
		this.log = log;
		
		log.log(new Throwable(), "creating...");
		
		try
		{
			mF = mf;
			mC = mF.mcCardInfo;
			mI = mF.miCardInfo;
			
			parentFrame = frame;
			this.cfg = config;
			
			Dimension d = new Dimension(cfg.getScreenWidth(), cfg.getScreenHeight());
			screenWidth = d.width;
			screenHeight = d.height;
			
			surchClass = sClass;
			
			actions = act;
			
			// With no layout manager, child components keep the bounds they are given.
			setLayout(null);
			
			// back
			ManagerObject mo_back = new ManagerObject();
			mo_back.addManagerControlButton(mC.mciCancel, this, this, "close");
			
			// ok
			ManagerObject mo_ok = new ManagerObject();
			btOk = mo_ok.addManagerControlButton(mC.mciOk, this, this, "ok");
			// Hidden until ConnectionCompleted finds an error-free reply that needs a surcharge.
			btOk.setVisible(false);
			
			// time
			ManagerObject mo_time = new ManagerObject();
			labelTime = mo_time.addManagerControlLabel(mC.mciTime, this, gen.getFormatCurrentTime());
			
			// date
			ManagerObject mo_date = new ManagerObject();
			labelDate = mo_date.addManagerControlLabel(mC.mciDate, this, gen.getFormatCurrentDate());
			
			// run timer to close CardInfoPanel
			timerClose = new Timer(10000, new ActionListener() 
			{
				public void actionPerformed(ActionEvent e) 
				{
					log.log(new Throwable(), "CardInfoPanel timerClose close");
					System.out.println("timer CardInfoPanel close");
					timerClose.stop();
					close();
				}
			});
			
			timerClose.start();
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
			
			// The whole screen area is cleared first, because each paint redraws everything,
			// background images included.
			g2.clearRect(0, 0, screenWidth, screenHeight);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			gen.drawManagers(mI, g2, this);
			
			// Three states: before a reply the loader, after a reply with an error the error text,
			// otherwise the card table.
			if (drawData) 
			{
				if (error == "") {drawInfo(g2);}
				else {gen.drawError(screenWidth, screenHeight, g2, error);}
			} 
			else
			{
				gen.drawAjaxLoader(screenWidth, screenHeight, g2, this);
			}
			
			gen.drawSystemState(mI, g2, systemState, screenWidth);
			
			g2.finalize();
		}
		
		catch(Exception e)
		{
			log.log(new Throwable(), e);
		}
	}
	
	private void drawInfo(Graphics2D g2)
	{
		try
		{
			//------------------------------------------------------
			// Fill param values
			//------------------------------------------------------
			paramValues[0] = pCardInfo.status;
			Format fmt = new SimpleDateFormat("yyyy MMM dd HH:mm:ss");
			// Only status "active" takes its times and keep state from the reply; any other status
			// shows dashes and not-kept, whatever keep holds.
			if (paramValues[0].equals("active")) {
				paramValues[0] = "активная";
				paramValues[1] = fmt.format(pCardInfo.act_time);
				paramValues[3] = fmt.format(pCardInfo.end_time);
				if (pCardInfo.keep.equals("yes")) {paramValues[2] = "хранится";} else {paramValues[2] = "не хранится";}
			} else {
				paramValues[0] = "не активная";
				paramValues[1] = "-";
				paramValues[2] = "не хранится";
				paramValues[3] = "-";
			}
			paramValues[4] = pCardInfo.need_pay;
			// Only an exact "yes" shows as yes; any other value, empty included, shows as no.
			if (paramValues[4].equals("yes")) {paramValues[4] = "да";} else {paramValues[4] = "нет";}
			//------------------------------------------------------
			// Time left
			//------------------------------------------------------
			long ms_left = pCardInfo.btime * 60 * 1000; // default
			if (pCardInfo.status.equals("active")) {
				long ms_act = pCardInfo.act_time.getTime(); // milliseconds
				long ms_end = pCardInfo.end_time.getTime(); // milliseconds
				long ms_total = ms_end - ms_act;
				long ms_now = pCardInfo.time.getTime(); // milliseconds
				long ms_elapsed = ms_now - ms_act;
				// total minus elapsed equals end minus now, with now taken from the reply's own
				// time and not the local clock: act 10:00, end 14:00, now 11:30 gives 4 h - 1.5 h
				// = 2.5 h, i.e. 9,000,000 ms.
				ms_left = ms_total - ms_elapsed;
			}
			// An expired period is shown as zero, not as a negative time.
			if (ms_left < 0) {ms_left = 0;}
			timeLeft = gen.getFormatConvertTime(ms_left);
			
			//------------------------------------------------------
			// Card info
			//------------------------------------------------------
			g2.setFont(fontHeader);
			g2.setColor(Color.black);
			FontMetrics fm = g2.getFontMetrics(fontHeader);
			g2.setColor(mC.mciHead.color);
			g2.drawString("Информация по карте",
					(screenWidth/2) - (fm.stringWidth("Информация по карте")/2),
					200);
			
			FontMetrics fmParaName = g2.getFontMetrics(fontParamName);
			g2.setFont(fontParamName);		
			// Holds the top of the last row drawn, so the warning text can be placed under the
			// table.
			int Y = 0;
			
			for (int i = 0; i < paramNames.length; i++)
			{
				// draw frame
				int x = ((screenWidth-boxWidth)/2);
				// Row pitch is gap plus text height plus padding on both sides; with a 21 px font
				// height it is 10 + 21 + 8 = 39, so row 2 starts at 250 + 78 = 328.
				int y = boxStartY + ((boxDy+ fmParaName.getHeight()+boxFontDh*2)*i);
				Y = y;
	    		g2.setColor(Color.white);
	    		g2.fillRect(x, y, boxWidth, fmParaName.getHeight()+boxFontDh*2);
	    		g2.setColor(Color.black);
	    		g2.drawRect(x, y, boxWidth, fmParaName.getHeight()+boxFontDh*2);
	    		
	    		// draw param name
	    		g2.setColor(Color.darkGray);
	    		g2.drawString(paramNames[i], x+3, y+fmParaName.getHeight());
			}
			
			fmParaName = g2.getFontMetrics(fontParamValue);
			g2.setFont(fontParamValue);
			g2.setColor(Color.black);
			
			// A second pass draws the values in the bold font, in the same rows as the names but
			// shifted into the right half of the box.
			for (int i = 0; i < paramValues.length; i++)
			{
				// draw param value
				int x = ((screenWidth-boxWidth)/2) + boxValueDx;
				int y = boxStartY + ((boxDy + fmParaName.getHeight()+boxFontDh*2)*i);
				g2.drawString(paramValues[i], x+3, y+fmParaName.getHeight());
			}
			
			//------------------------------------------------------
			// Left Time Information
			//------------------------------------------------------
			Y = Y + 50;
			int x = ((screenWidth-boxWidth)/2);
			
			// Taken before fontTimeMsg is set, so these metrics measure the bold parameter font
			// and give the spacing of the three warning lines.
			FontMetrics fmTime = g2.getFontMetrics();
			g2.setFont(fontTimeMsg);
			
			g2.setColor(mC.mciLFH.color);
			g2.drawString("Будьте внимательны!", x, Y + 10);
			g2.drawString("До окончания оплаченного", x, Y + 10 + fmTime.getHeight());
			g2.drawString("срока хранения багажа осталось!", x, Y + 10 + fmTime.getHeight()*2);
			
			g2.setFont(fontTimeValue);
			g2.setColor(mC.mciLF.color);
			//------------------------------------------------------
			// Если требуется доплата : сумма и время
			if (pCardInfo.need_pay.equals("yes")) {
				// Replaces the time left with a surcharge message; pay_sum is divided by 100, so
				// 15050 shows as 150.5, and pay_time is formatted as minutes.
				timeLeft = "Необходимо доплатить " + (pCardInfo.pay_sum/(float)100) +
					" руб. за " + gen.getFormatConvertTimeByMinute(pCardInfo.pay_time);
			}
			// Если карта уже использовалась : сообщение
			if (pCardInfo.completed.equals("yes")) {
				// Checked last, so a used card shows this message even when a surcharge is also
				// due.
				timeLeft = "Карта уже использовалась";
			}
			//------------------------------------------------------
			g2.drawString(timeLeft, x, Y + 10 + fmTime.getHeight()*2 + 50);
			
			gen.drawSystemState(mI, g2, systemState, screenWidth);
		}
		
		catch(Exception e)
		{
			log.log(new Throwable(), e);
		}
	}
	
	/**
	 * Receives the action names given to the two buttons in the constructor; any other name is
	 * ignored.
	 */
	public void activateManagerItem(String param)
	{
		try
		{
			switch (param)
			{
				case "close":
	    			if (!lockInterface) 
	    			{
	    				lockInterface = true;
	    				surchClass.pay_time = 0;
	    				close();
	    				lockInterface = false;
	    			}
	    			break;
	    			
				case "ok":
	    			if (!lockInterface) 
	    			{
	    				lockInterface = true;
	    				// The button is visible only after a reply with need_pay "yes" has been
	    				// parsed, so pCardInfo is set whenever this runs.
	    				surchClass.pay_time = pCardInfo.pay_time;
	    				surchClass.pay_sum = pCardInfo.pay_sum;
	    				surchClass.cell_num = pCardInfo.cell_num;
	    				close();
	    				lockInterface = false;
	    			}
					break;
			}
		}
		
		catch(Exception ex)
		{
			lockInterface = false;
			log.log(new Throwable(), ex);
		}
	}
	
	public void ConnectionCompleted(String param, String err)
	{
		try
		{
			// Once a reply arrives, the panel no longer closes on its own.
			timerClose.stop();
			
			// A fresh object for each reply, so fields from an earlier card do not carry over.
			pCardInfo = new ProtocolCardInfo();
			String error_parse = pCardInfo.Parse(param);
			
			error = err;
			// A transport error in err takes precedence; the parse error is used only when err is
			// empty.
			if (error == "") {error = error_parse;}
			if (error.equals("no_info")) {error = "Нет информации по карте";}
			if (error == "") {
				if (pCardInfo.need_pay.equals("yes")) {btOk.setVisible(true);}
			}
			
			if (error != "") 
			{
				log.log(new Throwable(), error, true);
			}
			
			// threadLoadData is assigned in loadDataCard, so a reply must follow that call; with a
			// null thread the catch logs the exception before drawData is set, and the loader
			// stays on screen.
			threadLoadData.interrupt();
			
			drawData = true;
			updateUI();
		}
		
		catch(Exception e)
		{
			log.log(new Throwable(), e);
		}
	}
	
	public void loadDataCard(String id)
	{
		try
		{
			// The id goes into the shared surcharge holder before the request, so it is stored
			// there even if the load fails.
			surchClass.cardId = id;
			// A reply shown for an earlier card is cleared, and the auto-close runs again.
			drawData = false;
			btOk.setVisible(false);
			timerClose.start();
			
			// The loader sends the "get_card" command with this id and reports back through
			// ConnectionCompleted on this panel.
			TCPClientLoadData ld = new TCPClientLoadData(cfg, this, "get_card", id, log);
			threadLoadData = new Thread(ld);
			threadLoadData.start();
		}
		
		catch(Exception e)
		{
			log.log(new Throwable(), e);
		}
	}
	
	public void SystemStateCompleted(SSActionData data)
	{
		try
		{
			systemState = data.state;
			// The clock labels follow the time carried in the update, not the local clock.
			labelTime.setText(gen.getFormatCurrentTime(data.time.getTime()));
			labelDate.setText(gen.getFormatCurrentDate(data.time));
			updateUI();
		}
		
		catch(Exception e)
		{
			log.log(new Throwable(), e);
		}
	}
	
	private void close()
	{
		try
		{
			// Stopped here as well, so a button press before the timeout leaves no pending close.
			if (timerClose != null) {timerClose.stop();}
			
			// Drops the panel from the shared SSAction list before its frame is disposed.
			actions.remove(this);
    		parentFrame.dispose();
		}
		
		catch(Exception e)
		{
			log.log(new Throwable(), e);
		}
	}
}

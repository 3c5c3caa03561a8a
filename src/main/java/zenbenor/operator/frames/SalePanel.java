/*
 * Runs the cell sale screen: the constructor builds every button and label from the layout items
 * in mC, and button presses come back through activateManagerItem with the string each button was
 * registered with. Keypad presses edit either the storage hours or the cash amount, depending on
 * which of the two radio buttons (clock or nl) is checked. Process then recomputes the cell
 * number, total, change and the OK button state. Child frames share surchClass and pCellForSale
 * with this panel and write results back through their windowClosed listeners. The lockInterface
 * flag lets only one such frame or sale run at a time, and the card reader is stopped while a sale
 * or card info frame is open.
 */
package zenbenor.operator.frames;

import zenbenor.general.General;
import zenbenor.log.Logger;
import zenbenor.manager.ManagerEvents;
import zenbenor.manager.ManagerObject;
import zenbenor.manager.control.ManagerControlOSale;
import zenbenor.manager.image.ManagerImage;
import zenbenor.manager.image.ManagerImageItem;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.rxtx.RxtxClass;
import zenbenor.operator.rxtx.RxtxEvents;
import zenbenor.operator.tcp.SSAction;
import zenbenor.operator.tcp.SSActionData;
import zenbenor.operator.tcp.Session;
import zenbenor.protocol.ProtocolFreeCellItem;
import zenbenor.protocol.ProtocolRateTable;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ra.RLabel;

/**
 * Acts as the listener for its own buttons (activateManagerItem), for the card reader
 * (ReadCompleted) and for system state updates (SystemStateCompleted).
 */
public class SalePanel extends JPanel implements ManagerEvents,RxtxEvents,SSAction {
	private static final long serialVersionUID = 1L;
	/**
	 * Prefixes for the two counter labels; a count is appended to each one in the constructor and
	 * in SystemStateCompleted.
	 */
	private final String sFreeCells = "Свободных ячеек - ";
	private final String sNotactive = "Продано, но не активировано - ";
	private ManagerImage mI = null;
	private ManagerControlOSale mC = null;
	private JLabel labelTime;
	private JLabel labelDate;
	private JFrame parentFrame;
	private JLabel lblHours;
	private JLabel lblCash;
	private JLabel lblOddMoney;
	private JLabel lblIntotal;
	private JLabel lblCellnum;
	private Session session;
	private General gen = new General();
	private int screenWidth = 0;
	private int screenHeight = 0;
	private Configuration cfg;
	private JLabel lblOk;
	private ManagerObject mo_clock = new ManagerObject();
	private ManagerObject mo_nl = new ManagerObject();
	/**
	 * Cash typed on the keypad: index 0 holds the integer part and index 1 the fraction with a
	 * leading 1 added (see actionFigure); cashIndex switches from 0 to 1 once "." is pressed.
	 */
	private int[] cash = new int[2];
	private int cashIndex = 0;
	private int freeCells = 0;
	//rxtx
	private RxtxClass rxtx;
	/**
	 * One flag shared by all keypad keys, set when the pointer leaves a key and cleared when it
	 * enters one, so a release counts only if the pointer is still over a key.
	 */
	private Boolean isExited = false;
	/**
	 * Surcharge data that the child frames fill in; pay_time is in minutes and pay_sum in
	 * hundredths, and a non-zero pay_time switches Process into surcharge mode.
	 */
	private SurchageClass surchClass = new SurchageClass();
	/**
	 * Shared listener list, passed to child frames; close() removes this panel from it.
	 */
	private List<SSAction> actions;
	/**
	 * Text drawn by paintComponent through gen.drawSystemState; it is replaced on every
	 * SystemStateCompleted.
	 */
	private String systemState = "";
	private JLabel lbFreeCells;
	private JLabel lbNotactive;

	private JLabel btAddpaycell;
	private JLabel btEnter;
	private JLabel btClock;
	private ManagerFrames mF;
	private ProtocolRateTable pRate;
	/**
	 * Set when a sale starts or a child frame opens, and cleared in that frame's windowClosed
	 * listener or when an exception is caught, so a second frame cannot be opened on top of the
	 * first.
	 */
	private boolean lockInterface = false;
	/**
	 * Cell being sold; null shows an empty cell number and keeps OK disabled.
	 */
	private ProtocolFreeCellItem pCellForSale = null;
	private Logger log;

	/**
	 * Stores its arguments, then creates the controls with a null layout, so each control takes
	 * its place from its layout item. Exceptions are only logged, which can leave the panel partly
	 * built.
	 */
	public SalePanel(
			ManagerFrames mf,
			int screenwidth, 
			int screenheight, 
			Configuration config, 
			JFrame parent, 
			Session sess,
			ProtocolRateTable pRate,
			int freecells,
			List<SSAction> act,
			Logger log
			){
		this.log = log;
		log.log(new Throwable(), "creating...");
		try{
			//Менеджеры
			mF = mf;
			mI = mF.miSale;
			mC = mF.mcSale;
			screenWidth = screenwidth;
			screenHeight = screenheight;
			cfg = config;
			parentFrame = parent;
			session = sess;
			this.pRate = pRate;
			this.freeCells = freecells;
			this.actions = act;
			setLayout(null);
			//Кнопка ОК
			ManagerObject mo_ok = new ManagerObject();
			// OK stays disabled until Process finds a valid hours, cell and cash combination.
			lblOk = mo_ok.addManagerControlButton(mC.mciOk,this,this,"ok");
			lblOk.setEnabled(false);
			//Кнопка Меню Опера
			ManagerObject mo_menu = new ManagerObject();
			mo_menu.addManagerControlButton(mC.mciOperMenu,this,this,"opermenu");
			//Часы
			btClock = mo_clock.addManagerControlRButton(mC.mciClock,this,this,"","clock");
			// Clock is checked at start, so the keypad first edits the hours.
			mo_clock.setRLabelChecked(true);
			//Наличные
			mo_nl.addManagerControlRButton(mC.mciNL,this,this,"","nl");
			//Сброс
			ManagerObject mo_clear = new ManagerObject();
			mo_clear.addManagerControlButton(mC.mciClear,this,this,"clear");
			//Ввод 
			ManagerObject mo_enter = new ManagerObject();
			btEnter = mo_enter.addManagerControlButton(mC.mciEnter,this,this,"enter");
			//Добавить оплаченную ячейку
			ManagerObject mo_addpaycell = new ManagerObject();
			btAddpaycell = mo_addpaycell.addManagerControlButton(mC.mciAddpaycell,this,this,"addpaycell");
			//Время
			ManagerObject mo_time = new ManagerObject();
			labelTime = mo_time.addManagerControlLabel(mC.mciTime,this,gen.getFormatCurrentTime());
			//Дата
			ManagerObject mo_date = new ManagerObject();
			labelDate = mo_date.addManagerControlLabel(mC.mciDate,this,gen.getFormatCurrentDate());
			//Время хранения
			ManagerObject mo_storagetime = new ManagerObject();
			// The hours label always ends with a single suffix character, which Process, saleBSK
			// and actionFigure strip off before parsing the number.
			lblHours = mo_storagetime.addManagerControlLabel(mC.mciStorageTime,this,"0"+"ч");
			//Время хранения
			ManagerObject mo_storagetimetitle = new ManagerObject();
			mo_storagetimetitle.addManagerControlLabel(mC.mciStorageTimeTitle,this,"ВРЕМЯ ХРАНЕНИЯ");
			//Итого
			ManagerObject mo_intotal = new ManagerObject();
			lblIntotal = mo_intotal.addManagerControlLabel(mC.mciIntotal,this,"0");
			//Итого
			ManagerObject mo_intotaltitle = new ManagerObject();
			mo_intotaltitle.addManagerControlLabel(mC.mciIntotalTitle,this,"ИТОГО");
			//Наличные
			ManagerObject mo_cash = new ManagerObject();
			lblCash = mo_cash.addManagerControlLabel(mC.mciCash,this,"0");
			//Наличные
			ManagerObject mo_cashtitle = new ManagerObject();
			mo_cashtitle.addManagerControlLabel(mC.mciCashTitle,this,"НАЛИЧНЫЕ");
			//Сдача
			ManagerObject mo_oddmoney = new ManagerObject();
			lblOddMoney = mo_oddmoney.addManagerControlLabel(mC.mciOddmoney,this,"0");
			//Сдача
			ManagerObject mo_oddmoneytitle = new ManagerObject();
			mo_oddmoneytitle.addManagerControlLabel(mC.mciOddmoneyTitle,this,"СДАЧА");
			//Cвободных Ячеек
			ManagerObject mo_freecells = new ManagerObject();
			// Starts from the count passed in; SystemStateCompleted replaces it later.
			lbFreeCells = mo_freecells.addManagerControlLabel(mC.mciFreeCells,this,sFreeCells+freeCells);
			//Продано, но не активировано
			ManagerObject mo_na = new ManagerObject();
			lbNotactive = mo_na.addManagerControlLabel(mC.mciNotactive,this,sNotactive);
			//Номер ячейки(оплаченной)
			ManagerObject mo_cellnum = new ManagerObject();
			lblCellnum = mo_cellnum.addManagerControlLabel(mC.mciCellnum,this,"");
			//Номер ячейки
			ManagerObject mo_cellnumtitle = new ManagerObject();
			mo_cellnumtitle.addManagerControlLabel(mC.mciCellnumTitle,this,"НОМЕР ЯЧЕЙКИ");
			addFiguresButtons();
			// The reader is started last, once every label that ReadCompleted and Process touch
			// exists.
			rxtxStart();
		}
		catch(Exception e){
			log.log(new Throwable(), e);
		}
		log.log(new Throwable(), "created");
	}
	@Override
	public void paintComponent(Graphics g){
		try{
			Graphics2D g2 = (Graphics2D)g;
			g2.clearRect(0, 0, screenWidth, screenHeight);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			//Фон
			gen.drawManagers(mI,g2,this);
			float[] hsb = new float[3];
			// The color is given as RGB 108,201,255 and converted to HSB, then back to a Color
			// with getHSBColor.
			Color.RGBtoHSB(108, 201, 255, hsb);
			ManagerImageItem mii = mI.getImageItem("sale_info");
			//разделительная черта
			int y_line = mii.calc_y+(int)(mii.calc_height*0.6f);
			int y1 = mC.mciStorageTimeTitle.calc_y;
			int y2 = mii.calc_y+(int)(mii.calc_height*0.6f)+mC.mciTariffTitle.calc_height/2-7;
			g2.setColor(Color.getHSBColor(hsb[0], hsb[1], hsb[2]));
			g2.drawLine(mii.calc_x+10,y_line,mii.calc_x+mii.calc_width-10,y_line);
			//подсвеченное поле
			int y  = y1;
			// The bar sits on the storage time row in clock mode and just below the separator line
			// in cash mode.
			if(mo_nl.getChecked()){
				y  = y2;
			}
			g2.fillRect(mii.calc_x+10,y,mii.calc_width-20,mC.mciTariffTitle.calc_height);
			gen.drawSystemState(mI,g2,systemState,screenWidth);
			g2.finalize();
		}
		catch(Exception e){
			log.log(new Throwable(), e);
		}
	}
	@Override
	public void activateManagerItem(String param) {
		try{
			// Unknown parameters fall through the switch without any effect.
			switch(param){
			case "opermenu":
				// The operator menu is refused while a frame or sale holds the lock; close()
				// disposes the parent window.
				if(lockInterface)
					return;
				close();
				lockInterface = false;
				break;
			case "clock":
				// Switching to clock mode only repaints and does not call Process.
				mo_clock.setRLabelChecked(true);
				mo_nl.setRLabelChecked(false);
				updateUI();
				break;
			case "nl":
				// Switching to cash mode always restarts the cash from 0 and recomputes the
				// change.
				mo_clock.setRLabelChecked(false);
				lblCash.setText("0");
				cashIndex = 0;
				cash[0] = 0;
				cash[1] = 0;
				mo_nl.setRLabelChecked(true);
				Process();
				updateUI();
				break;
			case "ok":
				if(lockInterface)
					return;
				// Locks before starting the sale; the lock is released when the sale frame closes
				// or saleBSK fails.
				if(!lockInterface && lblOk.isEnabled()){
					lockInterface = true;
					saleBSK();
				}
				break;
			case "clear":
				// Clears only the field of the active mode, but always resets both cash parts and
				// recomputes.
				if(mo_clock.getChecked())
					lblHours.setText("0"+"ч");
				if(mo_nl.getChecked())
					lblCash.setText("0");
				cashIndex = 0;
				cash[0] = 0;
				cash[1] = 0;
				Process();
				break;
			case "addpaycell":
				// Available only outside surcharge mode; Process also disables this button while
				// pay_time is non-zero.
				if(surchClass.pay_time == 0){
					if(lockInterface)
						return;
					lockInterface = true;
					AddpaycellFrame f = new AddpaycellFrame(mF,cfg,session,actions,surchClass,log);
					f.addWindowListener(new WindowListener() {
						@Override
						public void windowOpened(WindowEvent e) {}
						@Override
						public void windowIconified(WindowEvent e) {}
						@Override
						public void windowDeiconified(WindowEvent e) {}
						@Override
						public void windowDeactivated(WindowEvent e) {}
						@Override
						public void windowClosing(WindowEvent e) {}
						@Override
						public void windowClosed(WindowEvent e) {
							log.log(new Throwable(),"windowClosed");
							// Shows pay_time in whole hours (for example 135 minutes shows "2ч"),
							// zeroes cash and total and returns to clock mode before Process runs.
							lblHours.setText(surchClass.pay_time/60+"ч");
							lblCash.setText("0");
							lblIntotal.setText("0");
							mo_nl.setRLabelChecked(false);
							mo_clock.setRLabelChecked(true);
							if(surchClass.pay_time != 0){
								// Only cell_num is filled in; in surcharge mode Process reads only
								// cell_num from this item, so the zero fields are not used.
								pCellForSale = new ProtocolFreeCellItem(null, 0, 0, 0, 0, 0, surchClass.cell_num, "", "", "", "", "", 0);
							}
							else{
								pCellForSale = null;
							}
							thisUpdateUI();
							Process();
							lockInterface = false;
						}
						@Override
						public void windowActivated(WindowEvent e) {}
					});
					f.setVisible(true);
					f.toFront();
				}
				break;
			case "enter":
				// Also refused in surcharge mode; the cell picked in the frame becomes
				// pCellForSale when the frame closes.
				if(surchClass.pay_time == 0){
					if(lockInterface)
						return;
					lockInterface = true;
					FreeCellFrame f_cf = new FreeCellFrame(mF,cfg,actions,log);
					f_cf.panel.setMode(4);//для продажи
					f_cf.addWindowListener(new WindowListener() {
						@Override
						public void windowOpened(WindowEvent e) {}
						@Override
						public void windowIconified(WindowEvent e) {}
						@Override
						public void windowDeiconified(WindowEvent e) {}
						@Override
						public void windowDeactivated(WindowEvent e) {}
						@Override
						public void windowClosing(WindowEvent e) {}
						@Override
						public void windowClosed(WindowEvent e) {
							log.log(new Throwable(),"windowClosed");
							FreeCellFrame f = (FreeCellFrame) e.getSource();
							// Whatever the frame's panel holds in selectedCellForSale at close
							// replaces the current cell, null included.
							pCellForSale = f.panel.selectedCellForSale;
							Process();
							lockInterface = false;
						}
						@Override
						public void windowActivated(WindowEvent e) {}
					});
					f_cf.setVisible(true);
					f_cf.toFront();
					try{
						// Data is loaded after the frame is shown; if loading fails, the lock is
						// released here.
						f_cf.loadData();
					}
					catch(Exception ex){
						lockInterface = false;
						log.log(new Throwable(), ex);
					}
				}
				break;
			}
		}
		catch(Exception e){
			// Any failure in a handler releases the lock so the panel stays usable.
			lockInterface = false;
			log.log(new Throwable(), e);
		}
	}
	//Добавляем кнопки с цифрами
	private void addFiguresButtons(){
		try{
			List<RLabel> b = new ArrayList<>();
			int xcount = 3;
			int ycount = 4;
			for(int k = 0; k < ycount; k++){
				for(int i = 0; i < xcount; i++){
					RLabel lbl = new RLabel(mC.mciFigures.getIcon1());
					lbl.setFontString(mC.mciFigures.font);
					lbl.setColorString(mC.mciFigures.color);
					//Цифра
					int number = k*xcount+i+1;
					if(number >= 1 && number <= 9){
						lbl.setText(number+"");
					}
					else{
						switch(number){
						case 10:
							lbl.setText("0");
							break;
						case 11:
							lbl.setText(".");
							break;
						case 12:
							lbl.setText("00");
							break;
						}
					}
					lbl.setBounds(
							mC.mciFigures.xBegin+(mC.mciFigures.calc_width+mC.mciFigures.Between)*i, 
							mC.mciFigures.yBegin+(mC.mciFigures.calc_height+mC.mciFigures.Between)*k, 
							mC.mciFigures.calc_width, 
							mC.mciFigures.calc_height);
					lbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					lbl.addMouseListener(new MouseListener(){
						@Override
						public void mouseReleased(MouseEvent arg0) {
							// Releasing a key restores the normal icon and then runs actionFigure
							// only if the pointer did not leave the key; icon 2 marks hover and
							// icon 3 marks pressed.
							RLabel rl = (RLabel)arg0.getSource();
							rl.setIcon(mC.mciFigures.getIcon1());
							//Если курсор над объектом
							if(isExited == false)
								actionFigure(rl);
						}
						@Override
						public void mousePressed(MouseEvent arg0) {
							RLabel rl = (RLabel)arg0.getSource();
							rl.setIcon(mC.mciFigures.getIcon3());
						}
						@Override
						public void mouseExited(MouseEvent arg0) {
							isExited = true;
							RLabel rl = (RLabel)arg0.getSource();
							rl.setIcon(mC.mciFigures.getIcon1());
						}
						@Override
						public void mouseEntered(MouseEvent arg0) {
							isExited = false;
							RLabel rl = (RLabel)arg0.getSource();
							rl.setIcon(mC.mciFigures.getIcon2());
						}
						@Override
						public void mouseClicked(MouseEvent arg0) {}
					});
					b.add(lbl);
				}
			}
			for(int i = 0; i < b.size(); i++){
				add(b.get(i));
			}
		}
		catch(Exception e){
			log.log(new Throwable(), e);
		}
	}
	/**
	 * Recomputes the screen from the hours label, surchClass, pCellForSale and the cash label. In
	 * normal mode the total comes from the rate table for the hours and the cell size. In
	 * surcharge mode it comes from pay_sum, and the hours, cell and clock buttons are disabled.
	 */
	private void Process(){
		try {
			if(pCellForSale != null)
				lblCellnum.setText(pCellForSale.cell_num+"");
			else
				lblCellnum.setText("");
			String hs = lblHours.getText();
			hs = hs.substring(0,hs.length()-1);
			int h;
			if(surchClass.pay_time == 0)
				h = Integer.parseInt(hs);
			else
				h = 0;
			float total;
			if(surchClass.pay_time == 0){
				if(pCellForSale != null)
					total = pRate.getSum(h, pCellForSale.cell_size)/100f;
				else
					total = 0;
				btAddpaycell.setEnabled(true);
				btEnter.setEnabled(true);
				btClock.setEnabled(true);
			}
			else{
				total = surchClass.pay_sum/100f;
				// For example, pay_time 135 gives hp 2 and mp 15, shown as "2ч 15мин"; this text
				// is never parsed because h stays 0 in this mode.
				int hp = surchClass.pay_time/60;
				int mp = surchClass.pay_time-hp*60;
				lblHours.setText(hp+"ч "+mp+"мин");
				btAddpaycell.setEnabled(false);
				btEnter.setEnabled(false);
				btClock.setEnabled(false);
			}
			lblIntotal.setText(total+"");
			float cash=0;
			// Outside cash mode the cash is set equal to the total, so the change is 0.
			if(mo_nl.getChecked() == false){
				cash = total;
				lblCash.setText(total+"");
			}
			else
				cash = Float.parseFloat(lblCash.getText());
			float odd = cash-total;
			// Keeps two decimals, rounded to the nearest kopeck. For example, 200.0 - 150.0 gives
			// 50.0, and 2400.13 - 2400.0 gives 0.13 although the float difference is 0.1298828.
			int oddi = Math.round(odd*100.0f);
			odd = oddi/100.0f;
			lblOddMoney.setText(odd+"");
			// OK needs non-negative change, a cell, a non-zero total, and either at least one hour
			// or a positive pay_time in surcharge mode.
			if(surchClass.pay_time == 0){
				if(odd >= 0 && h>0 && pCellForSale!=null && total != 0)
					lblOk.setEnabled(true);
				else
					lblOk.setEnabled(false);
			}
			else{
				if(odd >= 0 && surchClass.pay_time>0 && pCellForSale!=null && total != 0)
					lblOk.setEnabled(true);
				else
					lblOk.setEnabled(false);
			}
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}
	/**
	 * Stops the reader and converts the hours to minutes (for example "3ч" gives 180), or uses
	 * pay_time in surcharge mode. It then opens the sale frame with cash and total in hundredths.
	 */
	private void saleBSK(){
		try {
			rxtxStop();
			String hs = lblHours.getText();
			hs = hs.substring(0,hs.length()-1);
			int btime;
			if(surchClass.pay_time == 0)
				btime = Integer.parseInt(hs)*60;
			else
				btime = surchClass.pay_time;
			// The label values are passed in hundredths, rounded to the nearest kopeck. For example,
			// "150.0" becomes 15000.
			float cash = Float.parseFloat(lblCash.getText());
			float intotal = Float.parseFloat(lblIntotal.getText());
			SaleActionFrame f = new SaleActionFrame(
					mF,
					cfg,
					session, 
					btime,
					Math.round(cash*100f), 
					Math.round(intotal*100f),
					0,
					0,
					pRate,
					surchClass,
					pCellForSale,
					log
					);
			f.setVisible(true);
			f.toFront();
			// When the sale frame closes, the panel is reset to its start state: a new surcharge
			// object ends surcharge mode, hours and cash go back to 0, clock mode is set and no
			// cell is selected. The reader is then restarted.
			f.addWindowListener(new WindowListener() {
				@Override
				public void windowOpened(WindowEvent e) {}
				@Override
				public void windowIconified(WindowEvent e) {}
				@Override
				public void windowDeiconified(WindowEvent e) {}
				@Override
				public void windowDeactivated(WindowEvent e) {}
				@Override
				public void windowClosing(WindowEvent e) {}
				@Override
				public void windowClosed(WindowEvent e) {
					log.log(new Throwable(),"windowClosed");
					lockInterface = false;
					surchClass = new SurchageClass();
					lblHours.setText("0"+"ч");
					lblCash.setText("0");
					mo_nl.setRLabelChecked(false);
					mo_clock.setRLabelChecked(true);
					pCellForSale = null;
					thisUpdateUI();
					Process();
					rxtxStart();
				}
				@Override
				public void windowActivated(WindowEvent e) {}
			});
		} catch (Exception ex) {
			lockInterface = false;
			log.log(new Throwable(), ex);
		}
	}
	//Открывает окно информации о карте
	//после cчитывания карты
	@Override
	public void ReadCompleted(String cardId){
		try{
			if(lockInterface)
				return;
			lockInterface = true;
			rxtxStop();
			//Инфо Карта
			CardInfoFrame fInfo = new CardInfoFrame(mF,cardId, cfg, surchClass, actions,log);
			fInfo.setVisible(true);
			fInfo.toFront();
			fInfo.addWindowListener(new WindowListener() {
				@Override
				public void windowOpened(WindowEvent e) {}
				@Override
				public void windowIconified(WindowEvent e) {}
				@Override
				public void windowDeiconified(WindowEvent e) {}
				@Override
				public void windowDeactivated(WindowEvent e) {}
				@Override
				public void windowClosing(WindowEvent e) {}
				@Override
				public void windowClosed(WindowEvent e) {
					log.log(new Throwable(),"windowClosed");
					// As with addpaycell, surcharge data filled in by the frame becomes the hours
					// and the placeholder cell, but the cash label and the mode radios are left
					// unchanged.
					lblHours.setText(surchClass.pay_time/60+"ч");
					if(surchClass.pay_time != 0){
						//заглушка
						pCellForSale = new ProtocolFreeCellItem(null, 0, 0, 0, 0, 0, surchClass.cell_num, "", "", "", "", "", 0);
					}
					else{
						pCellForSale = null;
					}
					Process();
					lockInterface = false;
					rxtxStart();
				}
				@Override
				public void windowActivated(WindowEvent e) {}
			});
			// Card data is loaded only after the close listener is attached.
			fInfo.loadDataCard(cardId);
		}
		catch(Exception e){
			lockInterface = false;
			log.log(new Throwable(), e);
		}
	}
	/**
	 * Creates a new reader object each time; rxtxStop sets the field back to null, so starts and
	 * stops must come in pairs.
	 */
	private void rxtxStart(){
		try{
			rxtx = new RxtxClass(cfg,this,log);
			rxtx.Start();
		}
		catch(Exception e){
			log.log(new Throwable(), e);
		}
	}
	private void rxtxStop(){
		try{
			if(rxtx != null){
				rxtx.Stop();
				rxtx = null;
			}
		}
		catch(Exception e){
			log.log(new Throwable(), e);
		}
		finally{
			if(rxtx != null){
				rxtx.Stop();
				rxtx = null;
			}
		}
	}
	/**
	 * In clock mode outside surcharge, appends the key to the hours and keeps the result only up
	 * to 48. For example, "4" then "5" gives 45, while "5" then "0" gives 50 and keeps "5". A
	 * leading "0" disappears when parsed, so "0" then "7" gives 7.
	 */
	private void actionFigure(RLabel lbl){
		try {
			if(mo_clock.getChecked() && surchClass.pay_time == 0){
				String s = lblHours.getText().substring(0,lblHours.getText().length()-1);
				String ns = s;
				if(lbl.getText() != ".")
					ns += lbl.getText();
				int f = Integer.parseInt(ns);
				if(f <= 48){
					lblHours.setText(f+"ч");
				}
				else
					lblHours.setText(s+"ч");
			}
			// Tries the typed string and splits it at the dot. A "1" is put in front of the
			// fraction so that leading zeros survive integer parsing: for example, "12.0" plus "5"
			// gives the fraction "105", which is shown again as "05". The integer part must stay
			// at or below 9999 and the fraction at two digits or fewer; otherwise the old text is
			// kept.
			if(mo_nl.getChecked()){
				if(lbl.getText() == ".")
					cashIndex = 1;
				String s = lblCash.getText()+lbl.getText();
				String s_old = lblCash.getText();
				String[] ss = s.split("\\.");
				if(ss.length == 1){
					// A trailing dot leaves a single split part, for example "12." gives only
					// ["12"], so an empty fraction is added and "12." is shown.
					String t = ss[0];
					ss = new String[]{t,""};
				}
				if(ss.length == 2)
					ss[1] = "1"+ss[1];
				cash[cashIndex] = 0;
				try{
				cash[cashIndex] = Integer.parseInt(ss[cashIndex]);
				}catch(Exception e){}
				if(cashIndex == 0){
					if(cash[cashIndex]<=9999)
						lblCash.setText(cash[0]+"");
					else
						lblCash.setText(s_old);
				}else{
					if(cash[0]>9999){
						lblCash.setText(s_old);
					}
					else{
						String n = cash[1]+"";
						n = n.substring(1,n.length());
						if(n.length()<=2)
							lblCash.setText(cash[0]+"."+n);
						else
							lblCash.setText(s_old);
					}
				}
			}
			Process();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}
	/**
	 * Метод обрабатывает данные о состоянии системы
	 */
	@Override
	public void SystemStateCompleted(SSActionData data) {
		try {
			systemState = data.state;
			lbFreeCells.setText(sFreeCells+data.free_cells);
			lbNotactive.setText(sNotactive+data.free_cards);
			Color color = Color.RED;
			if(data.free_cards < data.free_cells)
				color = Color.BLACK;
			lbFreeCells.setForeground(color);lbNotactive.setForeground(color);
			labelTime.setText(gen.getFormatCurrentTime(data.time.getTime()));
			labelDate.setText(gen.getFormatCurrentDate(data.time));
			updateUI();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}
	/**
	 * Stops the reader, removes this panel from the shared listener list so it gets no more state
	 * updates, and disposes the parent window.
	 */
	private void close(){
		try{
			rxtxStop();
			actions.remove(this);
			parentFrame.dispose();
		}
		catch(Exception e){
			log.log(new Throwable(), e);
		}
		finally{
			rxtxStop();
		}
	}
	/**
	 * Wraps updateUI so that failures inside the window listeners are logged instead of thrown.
	 */
	private void thisUpdateUI(){
		try{
			updateUI();
		}
		catch(Exception e){
			log.log(new Throwable(), e);
		}
	}
}

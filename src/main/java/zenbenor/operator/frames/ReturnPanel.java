/*
 * Runs a full-screen card-return screen. The constructor builds four image buttons, starts a
 * 30-second auto-close timer and opens the card reader. The reader's ReadCompleted callback asks
 * the server through TCPClient whether the card can be returned, then shows the paid hours and
 * sum. Pressing return prints a document on the Fr device and reports the return with
 * sendReturnCard; a paper-out result switches to an OK button that resumes printing. The fields
 * error, succeed, canReturn, ajaxLoader and systemState hold the screen state that paintComponent
 * draws on each repaint. close stops the timer and reader, removes the panel from the action list
 * and disposes the frame.
 */
package zenbenor.operator.frames;

import zenbenor.general.General;
import zenbenor.kasbi.Fr;
import zenbenor.log.Logger;
import zenbenor.manager.ManagerEvents;
import zenbenor.manager.ManagerObject;
import zenbenor.manager.control.ManagerControlOReturn;
import zenbenor.manager.image.ManagerImage;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.rxtx.RxtxClass;
import zenbenor.operator.rxtx.RxtxEvents;
import zenbenor.operator.tcp.SSAction;
import zenbenor.operator.tcp.SSActionData;
import zenbenor.operator.tcp.Session;
import zenbenor.operator.tcp.TCPClient;
import zenbenor.protocol.ProtocolBSKReturn;
import zenbenor.protocol.ProtocolBSKTryReturn;
import zenbenor.protocol.XMLProtocol;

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
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public class ReturnPanel extends JPanel implements ManagerEvents,
RxtxEvents, SSAction {
	private static final long serialVersionUID = 1L;
	private ManagerImage managerImage = null;
	private ManagerControlOReturn managerControl = null;
	private General gen = new General();
	private int screenWidth = 0, screenHeight = 0;
	private Configuration cfg;
	private Timer timerClose;
	private JFrame parentFrame;
	private RxtxClass rxtx;
	private Image ajaxLoader = null;
	private String error = "";
	/**
	 * succeed shows the returned-card message; canReturn shows the paid time and sum and moves the
	 * error text 100 pixels lower.
	 */
	private Boolean succeed = false, canReturn = false;
	private JLabel btCancel, btOk, btReturn, btCancel2;
	/**
	 * Paid time and sum from the server's try-return answer, reused for the printed slip and the
	 * return request; for example 180 and 25000 are shown as "3 ч." and "250 руб.".
	 */
	private int returnBtime = 0, returnSum = 0;
	private Fr kasbiFR;
	private String _cardId = "";
	/**
	 * Guards that drop repeated presses of ok and return while the previous press is still being
	 * handled; each case clears its guard at its end, and the outer catch clears both.
	 */
	private boolean pressedOk = false, pressedReturn = false;
	/**
	 * Shared list of system-state listeners; close removes this panel from it.
	 */
	private List<SSAction> actions;
	private String systemState = "";

	private ManagerFrames managerFrames;

	// FREEZE BUTTONS
	private boolean lockInterface = false;
	private Logger log;

	/**
	 * Takes its image and control managers from managerFrames, so those must exist before
	 * construction; any exception is only logged, which can leave the panel partly built.
	 */
	public ReturnPanel(ManagerFrames managerFrames, int screenwidth, int screenheight, Configuration config,
			JFrame frame, Session session, int btime, int sum, int kkmSession,
			int kkmCheck, List<SSAction> actionList, Logger log) {
		
		this.log = log;
		
		this.log.log(new Throwable(), "creating...");
		
		try {
			this.managerFrames = managerFrames; 
			managerImage = this.managerFrames.miReturn;
			managerControl = this.managerFrames.mcReturn;

			screenWidth = screenwidth;
			screenHeight = screenheight;

			cfg = config;

			parentFrame = frame;

			actions = actionList;

			// CONTROLS
			setLayout(null);

			managerImage.setVisible("saleaction_title", true);

			ManagerObject mo_cancel = new ManagerObject();
			btCancel = mo_cancel.addManagerControlButton(
					managerControl.mciCancel, this, this, "close");

			ManagerObject mo_ok = new ManagerObject();
			btOk = mo_ok.addManagerControlButton(managerControl.mciOk, this,
					this, "ok");
			// At first only Cancel is visible; the other three buttons appear as the return flow
			// moves on.
			btOk.setVisible(false);

			ManagerObject mo_cancel2 = new ManagerObject();
			btCancel2 = mo_cancel2.addManagerControlButton(
					managerControl.mciCancel2, this, this, "cancel2");
			btCancel2.setVisible(false);

			ManagerObject mo_return = new ManagerObject();
			btReturn = mo_return.addManagerControlButton(
					managerControl.mciReturn, this, this, "return");
			btReturn.setVisible(false);

			// Closes the screen if no card is read within 30 seconds; ReadCompleted stops this
			// timer once a card arrives.
			timerClose = new Timer(30000, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					log.log(new Throwable(), "ReturnPanel timerClose close");
					timerClose.stop();
					close();
				}
			});
			timerClose.start();


			// The reader starts last because its callback uses the buttons and timer created
			// above.
			RxtxStart();
			
		} catch (Exception e) {
			this.log.log(new Throwable(), e);			
		}
	}

	@Override
	public void paintComponent(Graphics g) {
		try {
			Graphics2D g2 = (Graphics2D) g;
			
			// Очищаем все
			g2.clearRect(0, 0, screenWidth, screenHeight);

			// Включаем сглаживание
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			// MANAGERS
			gen.drawManagers(managerImage, g2, this);

			// AJAX LOADER
			gen.drawAjaxLoader(screenWidth, screenHeight, g2, ajaxLoader, this);

			// ERROR
			if (error != "") {
				// Centres the error horizontally at mid-height, or 100 pixels lower while the
				// return amounts are drawn around the middle.
				Font f = new Font("Arial", Font.PLAIN, 24);
				FontMetrics fm = g2.getFontMetrics(f);
				g2.setFont(f);
				g2.setColor(Color.red);

				int dh = 0;
				if (canReturn) {
					dh = 100;
				}

				g2.drawString(error,
						((screenWidth - fm.stringWidth(error)) / 2),
						screenHeight / 2 + dh);
			}

			// SUCCEED
			if (succeed) {
				Font f = new Font("Dialog", Font.PLAIN, 24);
				FontMetrics fm = g2.getFontMetrics(f);
				String s = "Карта возвращена";
				g2.setFont(f);
				float[] hsb = new float[3];
				// The colour for RGB 29, 87, 29 is built by going through HSB values.
				Color.RGBtoHSB(29, 87, 29, hsb);
				g2.setColor(Color.getHSBColor(hsb[0], hsb[1], hsb[2]));
				g2.drawString(s, ((screenWidth - fm.stringWidth(s)) / 2),
						screenHeight / 2);
			}

			// CAN RETURN
			if (canReturn) {
				Font f = new Font("Dialog", Font.BOLD, 28);
				FontMetrics fm = g2.getFontMetrics(f);
				// Whole hours and roubles only, by integer division; for example 150 and 12550
				// give "2 ч." and "125 руб.".
				String ret1 = "Оплаченное время: " + (returnBtime / 60) + " ч."; 
				String ret2 = "Сумма к возврату: " + (returnSum / 100) + " руб."; 
				g2.setFont(f);
				float[] hsb = new float[3];
				Color.RGBtoHSB(0, 71, 114, hsb);
				g2.setColor(Color.getHSBColor(hsb[0], hsb[1], hsb[2]));
				g2.drawString(ret1,
						((screenWidth - fm.stringWidth(ret1)) / 2),
						screenHeight / 2 - 30);
				g2.drawString(ret2,
						((screenWidth - fm.stringWidth(ret1)) / 2),
						screenHeight / 2 + 30);
			}
			
			// SYSTEM STATE
			gen.drawSystemState(managerImage, g2, systemState, screenWidth);
			
			g2.finalize();
			
		} catch (Exception e) {
			this.log.log(new Throwable(), e);
		}
	}

	@Override
	public void activateManagerItem(String param) {
		try {
			// Each string matches the command given to a button in the constructor.
			switch (param) {
			case "return":
				if (pressedReturn)
					break;
				pressedReturn = true;

				// AJAX LOADER
				ajaxLoader = Toolkit.getDefaultToolkit().getImage(
						"img/ajax-loader.gif");

				// PRINT ERROR
				error = "";

				// CANCEL RETURN
				canReturn = false;

				// BUTTONS
				btReturn.setVisible(false);
				btCancel2.setVisible(false);

				// PAINT
				updateUI();

				// Stays -1 unless printDoc returns.
				int frerror = -1;
				// A new Fr is created on each return press and kept in kasbiFR; sendReturnCard
				// reads its session and check number from it, and the ok case calls its
				// ContinuePrint.
				kasbiFR = new Fr(cfg.FrAddress, cfg.FrType, cfg.FrPassword);

				ArrayList<String> slipList = new ArrayList<String>();

				try {
					// Prints the return slip, whose text carries the hours, passing returnSum
					// twice and cfg.Hall.
					frerror = kasbiFR.printDoc(slipList, "Возврат оплаченного времени " + 
												(returnBtime / 60) + " ч.",
							returnSum, 1000, returnSum, true, cfg.Hall);
										
					System.out.println("FR ERROR: " + frerror);
					
					this.log.log(new Throwable(), "FR ERROR: " + frerror);
										
					// A clean print reports the return and schedules the close. A paper-out result
					// also reports the return but keeps the screen open, and it shows the paper
					// prompt only if the server returned no error.
					if (frerror == kasbiFR.ERR_OK() && frerror != kasbiFR.ERR_NEED_COUNTINUEPRINT()) {
						// SUCCEED RETURN  
						sendReturnCard(_cardId, true);
					} else if (frerror == kasbiFR.ERR_NEED_COUNTINUEPRINT()) {
						// NEED PUSH OK BUTTON, unless the server refused the return
						sendReturnCard(_cardId, false);
						if (error == "")
							actionCountinuePrint();			
					} else {						
						// OTHER ERRORS				
						error = "Ошибка оборудования " + frerror;
						
						this.log.log(new Throwable(), error, true);
						
						// AJAX LOADER
						ajaxLoader = null;
						
						updateUI();
						btOk.setVisible(false);
						btReturn.setVisible(false);
						btCancel2.setVisible(false);
						btCancel.setVisible(true);
						// After a hardware error the reader is stopped and only Cancel is left, so
						// this screen reads no further cards.
						RxtxStop();
					}
					
				} catch (Exception e1) {
					this.log.log(new Throwable(), e1);
					// Cancel comes back, so the screen is not left on the loader.
					ajaxLoader = null;
					btCancel.setVisible(true);
					updateUI();
				}
				// Cleared only after the print and the server exchange are finished, so presses
				// made in between are ignored.
				pressedReturn = false;	
				break;
				
			case "cancel2":
				if (lockInterface)
					break;
				lockInterface = true;
				// Setting lockInterface during close means a second cancel press made meanwhile
				// does nothing.
				close();
				lockInterface = false;
				break;
			case "close":
				if (lockInterface)
					break;
				lockInterface = true;
				close();
				lockInterface = false;
				break;
				
			case "ok":
				if (pressedOk)
					break;
				pressedOk = true;

				// BUTTON
				btOk.setVisible(false);

				// AJAX LOADER
				ajaxLoader = Toolkit.getDefaultToolkit().getImage(
						"img/ajax-loader.gif");

				// PRINT ERROR
				error = "";

				// PAINT
				updateUI();
				
				try {		
					// A false result means printing still cannot go on, so the paper prompt is
					// shown again; true ends the screen.
					Boolean b = kasbiFR.ContinuePrint();
					System.out.println("FR COUNTINUE PRINT: " + b);
					if(b == false) {
						actionCountinuePrint();
					} else {
						close();
					}					
				} catch (InterruptedException e) {
					// Only InterruptedException is caught here; other exceptions reach the outer
					// catch, which resets the guards.
					this.log.log(new Throwable(), e);
				}

				pressedOk = false;
				break;
			default:
				break;
			}
		} catch(Exception e) {
			// Clears all three guards so that a failed press does not leave the buttons
			// unresponsive.
			lockInterface = false;
			pressedReturn = false;
			pressedOk = false;					
			log.log(new Throwable(), e);
		}
	}

	@Override
	public void ReadCompleted(String cardId) {
		try {			
			_cardId = cardId;
			
			ajaxLoader = Toolkit.getDefaultToolkit().getImage(
					"img/ajax-loader.gif");

			managerImage.setVisible("saleaction_title", false);

			updateUI();

			// The auto-close is stopped so the operator can decide without a time limit.
			timerClose.stop();

			// CHECK CARD FOR RETURN
			XMLProtocol xml = new XMLProtocol();
			TCPClient tcp = new TCPClient(cfg, log);

			// The server checks whether the card can be returned; an empty parse result means it
			// can, and p then carries the time and sum.
			String answer = tcp.Send(xml.getXMLBSKTryReturn(cfg.getKioskId(), cardId));

			ProtocolBSKTryReturn p = new ProtocolBSKTryReturn();
			error = p.Parse(answer);

			if (error != "") {
				// The plain "error" reply is replaced by a not-registered message.
				if (error == "error")
					error = "Карта не зарегистрирована";

				if (error != "")
					log.log(new Throwable(), error, true);

				ajaxLoader = null;

				// A card checked before this one can no longer be returned here.
				canReturn = false;
				updateUI();
				btOk.setVisible(false);
				btReturn.setVisible(false);
				btCancel2.setVisible(false);
				btCancel.setVisible(true);
				// Stopping the reader means another card cannot be tried here; the user must
				// cancel.
				RxtxStop();
			} else {
				ajaxLoader = null;
				// Only Return and the second cancel button are offered, while the amounts are
				// drawn by paintComponent.
				canReturn = true;
				returnBtime = p.btime;
				returnSum = p.sum;
				
				updateUI();
				btCancel.setVisible(false);
				btReturn.setVisible(true);
				btCancel2.setVisible(true);
			}

		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}
	
	/**
	 * Paper-out state: only OK is visible, so the next step is the ok case's ContinuePrint.
	 */
	private void actionCountinuePrint() {
		try {
			btCancel.setVisible(false);		
			btOk.setVisible(true);
			btReturn.setVisible(false);
			btCancel2.setVisible(false);
			
			error = "Заправьте бумагу";
			ajaxLoader = null;

			updateUI();
		} catch(Exception e) {
			log.log(new Throwable(), e);			
		}
	}
	
	/**
	 * Reports the return to the server with the paid time, the sum and the session and check
	 * number taken from kasbiFR, so a print must have created kasbiFR first. close decides whether
	 * success also ends the screen.
	 */
	private void sendReturnCard(String cardId, Boolean close) {
		try {
			// RETURN CARD
			XMLProtocol xmlReturn = new XMLProtocol();
			TCPClient tcp = new TCPClient(cfg, log);
			String answerReturn = tcp.Send(xmlReturn.getXMLBSKReturn(
					cfg.getKioskId(), cardId, returnBtime, returnSum,
					kasbiFR.Session(), kasbiFR.CheckNumber()));
			
			ProtocolBSKReturn pReturn = new ProtocolBSKReturn();
			error = pReturn.Parse(answerReturn);
			
			// When the server refuses, the loader is removed and only Cancel is made visible, and
			// the reader stops.
			if (error != "") {
				if (error == "error")
					error = "Операция завершилась неудачно";

				if (error != "")
					log.log(new Throwable(), error, true);

				ajaxLoader = null;
				
				updateUI();
				btCancel.setVisible(true);
								
				RxtxStop();
			} else {
				// The paper-out path passes false, so the screen stays open for the OK button.
				if (close) {
					succeed = true;
					canReturn = false;
					
					// AJAX LOADER
					ajaxLoader = null;
					
					updateUI();
					btCancel.setVisible(false);
					
					// One-shot timer, so the event thread paints the message before the close.
					Timer t = new Timer(1000, new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							((Timer) e.getSource()).stop();
							close();
						}
					});
					t.start();
				}
			}

		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	@Override
	public void SystemStateCompleted(SSActionData data) {
		try {
			systemState = data.state;
			updateUI();
			
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}		
	}	

	/**
	 * Called from the timers, both cancel buttons and a successful continued print. RxtxStop runs
	 * again in finally so the reader is stopped even if dispose throws; repeat calls find rxtx
	 * null and skip Stop.
	 */
	private void close() {
		try {
			if (timerClose != null)
				timerClose.stop();
			RxtxStop();
			actions.remove(this);
			parentFrame.dispose();
		} catch (Exception e) {
			log.log(new Throwable(), e);						
		} finally {
			RxtxStop();
		}
	}

	// RXTX - START
	private void RxtxStart() {
		try {
			// This panel is passed as the event target, so completed reads arrive at
			// ReadCompleted.
			rxtx = new RxtxClass(cfg, this, log);
			rxtx.Start();
		} catch (Exception e) {
			log.log(new Throwable(), e);			
		}
	}

	// RXTX - STOP
	private void RxtxStop() {
		try {
			if (rxtx != null)
				rxtx.Stop();
			// Setting rxtx to null makes later RxtxStop calls skip Stop.
			rxtx = null;
		} catch (Exception e) {
			log.log(new Throwable(), e);			
		} finally {
			if (rxtx != null)
				rxtx.Stop();
			rxtx = null;	
		}
	}
}

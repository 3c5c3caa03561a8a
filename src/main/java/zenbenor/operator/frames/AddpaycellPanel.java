/*
 * Shows a full-screen keypad where the operator types a cell number, then queries the server over
 * TCP for that cell's state. The screen closes on one of three paths: it hands a needed surcharge
 * to the shared SurchageClass and closes at once, it shows a message and closes three seconds
 * later, or it closes when a one-minute timer runs out. The OK action runs the network query on a
 * worker thread while the panel paints a loader image. The panel is also an SSAction, so the
 * system-state callback updates its clock, date and state text. close() removes it from the shared
 * action list and disposes the parent frame.
 */
package zenbenor.operator.frames;

import zenbenor.general.General;
import zenbenor.log.Logger;
import zenbenor.manager.ManagerEvents;
import zenbenor.manager.ManagerObject;
import zenbenor.manager.control.ManagerControlAddpaycell;
import zenbenor.manager.image.ManagerImage;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.tcp.SSAction;
import zenbenor.operator.tcp.SSActionData;
import zenbenor.operator.tcp.Session;
import zenbenor.operator.tcp.TCPClient;
import zenbenor.protocol.ProtocolFreeCell;
import zenbenor.protocol.ProtocolFreeCellItem;
import zenbenor.protocol.XMLProtocol;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import ra.RLabel;

public class AddpaycellPanel extends JPanel implements ManagerEvents, SSAction {

	private static final long serialVersionUID = 1L;
	private ManagerImage mI;
	private ManagerControlAddpaycell mC;
	private Timer timerClose;
	private Timer timerGen;
	private JLabel labelTime;
	private JLabel labelDate;
	private JFrame parentFrame;
	private General gen;
	private int screenWidth;
	private int screenHeight;
	private Configuration cfg;
	private Session session;
	private JLabel lbCell;
	private JLabel lbCellTitle;
	private JLabel btClear;
	private JLabel btOk;
	private JLabel btBack;
	private Image ajaxLoader;
	/**
	 * Set by mouseExited and cleared by mouseEntered, so a key only counts if the pointer is still
	 * over it when the button is released.
	 */
	private Boolean isExited;
	/**
	 * Holds the two parts of the typed number: index 0 is the whole part, and index 1 is the
	 * fraction with a leading "1" added.
	 */
	private int cash[];
	/**
	 * Is 0 until the "." key is pressed and 1 after it, choosing which cash element actionFigure
	 * updates.
	 */
	private int cashIndex;
	private final List<RLabel> btFigures;
	private String error;
	/**
	 * Blocks repeated "ok"/"back" actions while one is still running; the worker thread clears it
	 * when the query ends.
	 */
	private boolean lockInterface;
	private List<SSAction> actions;
	private String systemState;
	private ManagerFrames mF;
	private SurchageClass sClass;
	private Color colorError;
	private Logger log;

	public AddpaycellPanel(ManagerFrames mf, int screenwidth, int screenheight, Configuration config,
			JFrame parent, Session sess, List<SSAction> act, SurchageClass sClass, Logger log) {
		super();
		mI = null;
		mC = null;
		gen = new General();
		screenWidth = 0;
		screenHeight = 0;
		ajaxLoader = null;
		isExited = false;
		cash = new int[2];
		cashIndex = 0;
		btFigures = new ArrayList<RLabel>();
		error = "";
		lockInterface = false;
		systemState = "";
		this.colorError = Color.RED;
		this.log = log;
		log.log(new Throwable(),"creating...");
		
		try {
			
			mF = mf;
			mI = mF.miAddpaycell;
			mC = mF.mcAddpaycell;
			screenWidth = screenwidth;
			screenHeight = screenheight;
			cfg = config;
			parentFrame = parent;
			session = sess;
			session = new Session();
			actions = act;
			this.sClass = sClass;
			
			
			setLayout(null);
			
			// create manager object
			ManagerObject mo_clear = new ManagerObject();
			btClear = mo_clear.addManagerControlButton(mC.mciClear, this, this, "clear");
			ManagerObject mo_ok = new ManagerObject();
			btOk = mo_ok.addManagerControlButton(mC.mciOk, this, this, "ok");
			ManagerObject mo_back = new ManagerObject();
			btBack = mo_back.addManagerControlButton(mC.mciBack, this, this, "back");
			ManagerObject mo_user = new ManagerObject();
			mo_user.addManagerControlLabel(mC.mciUser, this, session.getName());
			ManagerObject mo_cell = new ManagerObject();
			lbCell = mo_cell.addManagerControlLabel(mC.mciCell, this, "0");
			ManagerObject mo_celltitle = new ManagerObject();
			lbCellTitle = mo_celltitle.addManagerControlLabel(mC.mciCellTitle, this, "Номер ячейки:");
			// label date and time
			ManagerObject mo_time = new ManagerObject();
			labelTime = mo_time.addManagerControlLabel(mC.mciTime, this, gen.getFormatCurrentTime());
			ManagerObject mo_date = new ManagerObject();
			labelDate = mo_date.addManagerControlLabel(mC.mciDate, this, gen.getFormatCurrentDate());

			// create buttons figures
			addFiguresButtons();
			
			// Fires once, 60000 ms after construction, and closes the panel; nothing in this class
			// restarts it, so key presses do not extend the time.
			timerClose = new Timer(60000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					log.log(new Throwable(),"AddpaycellPanel timer close");
					System.out.println("timer AddPayCell close");
					timerClose.stop();
					close();
	
				}
			});

			timerClose.start();

		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		log.log(new Throwable(),"created");
	}

	public void paintComponent(Graphics g) {
		try {
			Graphics2D g2 = (Graphics2D) g;
			// Clears the whole screen area before the managers, loader, error text and system
			// state are drawn on top.
			g2.clearRect(0, 0, screenWidth, screenHeight);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			gen.drawManagers(mI, g2, this);
			gen.drawAjaxLoader(screenWidth, screenHeight, g2, ajaxLoader, this);
			// Centres the message horizontally at mid-height: with a width of 1024 and text 300 px
			// wide, x = (1024 - 300) / 2 = 362.
			if (error != "") {
				Font f = new Font("Arial", Font.PLAIN, 24);
				FontMetrics fm = g2.getFontMetrics(f);
				g2.setFont(f);
				g2.setColor(colorError);
				g2.drawString(error, (screenWidth - fm.stringWidth(error)) / 2, screenHeight / 2);
			}
			gen.drawSystemState(mI, g2, systemState, screenWidth);
			g2.finalize();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	@Override
	public void activateManagerItem(String param) {

		try {
			// These strings match the names given to addManagerControlButton for the clear, ok and
			// back buttons in the constructor.
			switch (param) {
			// Resets the display and both number parts to zero; Process then disables OK because
			// "0" is not above zero.
			case "clear":
				lbCell.setText("0");
				cashIndex = 0;
				cash[0] = 0;
				cash[1] = 0;
				Process();
				break;
			case "ok":
				if (lockInterface) {
					return;
				}
				// The lock is set before the thread starts, so a second OK press during the query
				// returns at once.
				lockInterface = true;
				setModeQuery();
				// The request runs on its own thread, so the event thread paints the loader meanwhile.
				new Thread(new Runnable() {
					public void run() {
						getCellsState();
						lockInterface = false;
					}
				}).start();
				break;
			case "back":
				if (lockInterface) {
					return;
				}
				lockInterface = true;
				close();
				lockInterface = false;
				break;
			}
		} catch (Exception e) {
			// Releases the lock so the buttons still work after a failure.
			lockInterface = false;
			log.log(new Throwable(), e);
		}

	}

	/**
	 * Builds a 3 by 4 grid where number = k * 3 + i + 1 runs from 1 to 12: for example row k = 3,
	 * column i = 0 gives 10, shown as "0". Keys 11 (".") and 12 ("00") are created hidden, so only
	 * the digits 0 to 9 can be pressed. Each key sits at xBegin + (calc_width + Between) * i and
	 * yBegin + (calc_height + Between) * k.
	 */
	private void addFiguresButtons() {
		try {

			RLabel lbl;
			// моздать две оси
			int xcount = 3;
			int ycount = 4;
			int number;
			for (int k = 0; k < ycount; k++) {
				for (int i = 0; i < xcount; i++) {
					lbl = new RLabel(mC.mciFigures.getIcon1());
					lbl.setFontString(mC.mciFigures.font);
					lbl.setColorString(mC.mciFigures.color);
					number = k * xcount + i + 1;
					if (number >= 1 && number <= 9) {
						lbl.setText("" + number);
					} else {
						switch (number) {
						case 10:
							lbl.setText("0");
							break;
						case 11:
							lbl.setText(".");
							lbl.setVisible(false);
							break;
						case 12:
							lbl.setText("00");
							lbl.setVisible(false);
							break;
						}
					}
					lbl.setBounds(mC.mciFigures.xBegin + (mC.mciFigures.calc_width + mC.mciFigures.Between) * i,
							mC.mciFigures.yBegin + (mC.mciFigures.calc_height + mC.mciFigures.Between) * k,
							mC.mciFigures.calc_width, mC.mciFigures.calc_height);
					lbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					lbl.addMouseListener(new MouseListener() {

						@Override
						public void mouseReleased(MouseEvent event) {
							// Restores the normal icon, then acts only when isExited is false, so
							// dragging off a key cancels the press.
							RLabel rl = (RLabel) event.getSource();
							rl.setIcon(mC.mciFigures.getIcon1());
							if (isExited == false)
								actionFigure(rl);
						}

						@Override
						public void mousePressed(MouseEvent event) {
							RLabel rl = (RLabel) event.getSource();
							rl.setIcon(mC.mciFigures.getIcon3());

						}

						@Override
						public void mouseExited(MouseEvent event) {
							isExited = true;
							RLabel rl = (RLabel) event.getSource();
							rl.setIcon(mC.mciFigures.getIcon1());

						}

						@Override
						public void mouseEntered(MouseEvent event) {
							isExited = false;
							RLabel rl = (RLabel) event.getSource();
							rl.setIcon(mC.mciFigures.getIcon2());

						}

						@Override
						public void mouseClicked(MouseEvent event) {

						}
					});

					btFigures.add(lbl);

				}
			}

			// Keys are added to the panel only after all twelve are built and listed in btFigures.
			for (int i = 0; i < btFigures.size(); i++) {
				add(btFigures.get(i));
			}

		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	/**
	 * Appends the key to the current text, splits it at ".", and parses the active part. The
	 * fraction gets a leading "1" so its leading zeros survive parsing: ".05" becomes 105, and the
	 * "1" is stripped again to show "05". The whole part is parsed as an int, which drops leading
	 * zeros, so "0" then "7" shows "7". A whole part above 9999 (for example "1234" then "5"
	 * giving 12345) or a fraction longer than two digits puts back the old text.
	 */
	private void actionFigure(RLabel lbl) {
		try {
			// лейблу добавил желаемое знанчение
			if (lbl.getText() == ".") {
				cashIndex = 1;
			}

			String s = lbCell.getText() + lbl.getText();
			String s_old = lbCell.getText();
			String[] ss = s.split("\\.");
			// установить с какой массив проверяеть и устанавливать
			if (ss.length == 1) {
				String t = ss[0];
				ss = new String[2];
				ss[0] = t;
				ss[1] = "";
			}
			if (ss.length == 2) {
				ss[1] = "1" + ss[1];
			}

			cash[cashIndex] = 0;
			try {
				// If parsing fails, for example on an empty part, the value stays at the 0 set
				// just above.
				cash[cashIndex] = Integer.parseInt(ss[cashIndex]);
			} catch (Exception e) {
			}

			if (cashIndex == 0) {
				if (cash[cashIndex] <= 9999)
					lbCell.setText("" + cash[0]);
				else
					lbCell.setText(s_old);
			} else {
				if ((cash[0] > 9999)) {
					lbCell.setText(s_old);
				} else {
					// убрать единичку
					String n = "" + cash[1];
					n = n.substring(1, n.length());
					if (n.length() <= 2) {
						lbCell.setText("" + cash[0] + "." + n);
					} else {
						lbCell.setText(s_old);
					}
				}
			}
			Process();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	/**
	 * Enables OK only when the displayed text parses to a number above zero; text that cannot be
	 * parsed is logged and leaves the button as it was.
	 */
	private void Process() {
		try {
			float f = Float.parseFloat(lbCell.getText());
			if (f > 0) {
				btOk.setEnabled(true);
			} else {
				btOk.setEnabled(false);
			}

		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	private void figuresVisible(boolean b) {
		try {
			for (int i = 0; i < btFigures.size(); i++) {
				btFigures.get(i).setVisible(b);
			}
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	@Override
	public void SystemStateCompleted(SSActionData data) {
		try {
			systemState = data.state;
			labelTime.setText(gen.getFormatCurrentTime(data.time.getTime()));
			labelDate.setText(gen.getFormatCurrentDate(data.time));
			updateUI();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	/**
	 * Stops both timers if they exist and removes this panel from the action list so it gets no
	 * further callbacks before the frame is disposed.
	 */
	private void close() {
		try {
			if (timerClose != null) {
				timerClose.stop();
			}
			if (timerGen != null) {
				timerGen.stop();
			}
			actions.remove(this);
			parentFrame.dispose();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	/**
	 * Hides every input control and loads the loader image, which paintComponent draws while the
	 * query runs; the image path is relative to the working directory.
	 */
	private void setModeQuery() {
		try {
			btOk.setVisible(false);
			btBack.setVisible(false);
			lbCell.setVisible(false);
			lbCellTitle.setVisible(false);
			btClear.setVisible(false);
			figuresVisible(false);
			ajaxLoader = Toolkit.getDefaultToolkit().getImage("img/ajax-loader.gif");
			updateUI();
			
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}

	}

	/**
	 * Runs on the worker thread started by "ok". The label is parsed as an int, so it expects a
	 * whole cell number. A send failure sets error code 20 and a parse exception sets code 21; any
	 * non-empty text returned by Parse is also treated as a failure. Each failure goes to
	 * actionError, which closes the screen after a delay. A cell marked need_pay "yes" has its
	 * sum, time, card and number copied into sClass and closes at once. A missing cell or one with
	 * no payment due shows the noPay message first.
	 */
	private void getCellsState() {
		try {
			int cell_num = Integer.parseInt(lbCell.getText());
			// create tcp
			TCPClient tcp = new TCPClient(cfg, log);
			// create xml
			XMLProtocol xml = new XMLProtocol();
			// send data
			String answer = "";
			try {
				answer = tcp.Send(xml.getXMLStateCells(cfg.getKioskId(), cfg.Hall, cell_num));
			} catch (Exception e) {
				error = "Нет данных.Код ошибки 20.";
				log.log(new Throwable(), error, true);
			}
			if (error != "") {
				actionError();
				return;
			}
			// parse protocol
			ProtocolFreeCell p = new ProtocolFreeCell();
			try {
				error = p.Parse(answer);
			} catch (ParserConfigurationException | SAXException | IOException e) {
				error = "Нет данных.Код ошибки 21.";
				log.log(new Throwable(), error, true);

			}
			if (error != "") {
				actionError();
				return;
			}

			// select item
			ProtocolFreeCellItem pi = p.getItemByNum(cell_num);
			if (pi == null) {
				noPay();
				actionError();
				return;
			}
			if (pi.need_pay.equals("yes")) {
				sClass.pay_sum = pi.pay_sum;
				sClass.pay_time = pi.pay_time;
				sClass.cardId = pi.card;
				sClass.cell_num = pi.cell_num;
				close();
				return;
			} else {
				noPay();
				actionError();
				return;
			}
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	/**
	 * Removes the loader so the message becomes visible, then closes the panel after 3000 ms; the
	 * timer stops itself so it fires once.
	 */
	private void actionError() {
		try {
			ajaxLoader = null;
			updateUI();
			Timer t = new Timer(3000, new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					log.log(new Throwable(),"AddpaycellPanel.actionError timer t close");
					Timer t = (Timer) e.getSource();
					t.stop();
					close();
				}
			});
			t.start();

		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	/**
	 * Replaces the red error colour with the RGB colour (29, 87, 29), passed through HSB and back
	 * unchanged. It zeroes pay_sum and pay_time so the caller sees no surcharge; cardId and
	 * cell_num in sClass are left as they were.
	 */
	private void noPay() {
		try {
			error = "Доплата не требуется";
			float[] hsb = new float[3];
			Color.RGBtoHSB(29, 87, 29, hsb);
			colorError = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
			sClass.pay_sum = 0;
			sClass.pay_time = 0;
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}
}

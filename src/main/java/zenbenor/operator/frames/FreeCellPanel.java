/*
 * A Swing panel that shows one storage hall's cells as a grid of ten sections by four positions,
 * paged ten sections at a time. loadData fetches a page on a background thread, and
 * ConnectionCompleted parses the answer into pFreeCell. Then, by mode, paintComponent draws the
 * cells itself (mode 0), clickable cell labels are built or refreshed for admin work (modes 1 and
 * 2, with a 10-second refresh timer and a serial card reader), or labels are built for choosing a
 * free cell (mode 4). The handlers share the page offset secShift, the label lists, selectedItem
 * and the two lock flags, lockLoadData and lockInterface. close stops the timers and reader,
 * leaves the action list and disposes the frame; a one-hour timer forces it.
 */
package zenbenor.operator.frames;

import zenbenor.general.General;
import zenbenor.log.Logger;
import zenbenor.manager.ManagerEvents;
import zenbenor.manager.ManagerObject;
import zenbenor.manager.control.ManagerControlFreeCell;
import zenbenor.manager.image.ManagerImage;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.rxtx.RxtxClass;
import zenbenor.operator.rxtx.RxtxEvents;
import zenbenor.operator.tcp.SSAction;
import zenbenor.operator.tcp.SSActionData;
import zenbenor.operator.tcp.TCPClient;
import zenbenor.operator.tcp.TCPClientAction;
import zenbenor.operator.tcp.TCPClientLoadData;
import zenbenor.protocol.ProtocolAdminRootAccess;
import zenbenor.protocol.ProtocolCardInfo;
import zenbenor.protocol.ProtocolCellEnable;
import zenbenor.protocol.ProtocolFreeCell;
import zenbenor.protocol.ProtocolFreeCellItem;
import zenbenor.protocol.XMLProtocol;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import ra.RLabel;

/**
 * Its public callbacks are activateManagerItem for control buttons, ConnectionCompleted for cell
 * data, SystemStateCompleted for state and clock, and ReadCompleted for card reads.
 */
public class FreeCellPanel extends JPanel implements ManagerEvents, TCPClientAction, SSAction, RxtxEvents{

	private static final long serialVersionUID = 1L;

	/**
	 * Taken from the configuration; used to clear the background and to center the hall buttons
	 * and mode-4 cells.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Both managers come from the free-cell set held by ManagerFrames; mC supplies the images,
	 * positions and spacing for every control and cell.
	 */
	private ManagerImage mI = null;	
	private ManagerControlFreeCell mC = null;

	private JLabel labelTime;
	private JLabel labelDate;
	
	private JLabel labelHallNumber;
	private JLabel labelFreeCount;
	private General gen = new General();
	
	/**
	 * Replaced by a fresh object on each answer and null until the first one; drawData guards
	 * every early use.
	 */
	private ProtocolFreeCell pFreeCell;
	
	private JFrame parentFrame = null;
	/**
	 * Empty when the last answer was good; otherwise it holds the transport error or, failing
	 * that, the parse error.
	 */
	private String error = "";
	/**
	 * Stays false until the first answer, so mode 0 paints the loader and addHallButtons does
	 * nothing.
	 */
	private Boolean drawData = false;
	
	private Configuration cfg;
	
	private Thread threadLoadData = null;
	
	/**
	 * Closes the panel after an hour whatever the user is doing.
	 */
	private Timer timerClose;
	/**
	 * Shared by every cell label: leaving a label sets it and entering one clears it, so a release
	 * after the pointer has left selects nothing.
	 */
	private boolean isExited = false;

	/**
	 * Labels for the shown page; null until the first build. Cells that would overflow a column
	 * are not kept here, so they are never added to the panel.
	 */
	private List<RLabel> lbCells;
	private List<JLabel> lbCellsNull;
	private List<JLabel> lbHalls = new ArrayList<JLabel>();
	
	/**
	 * 0 draws cells directly; 1 and 2 use admin labels with refresh and card reading; 4 picks a
	 * free cell. The access buttons appear only in mode 1.
	 */
	private int mode = 0;
	/**
	 * The cell whose label is checked; it drives the access buttons and the text at the bottom of
	 * the screen.
	 */
	private ProtocolFreeCellItem selectedItem = null;

	private JLabel btAdminPermit;
	private JLabel btAdminDenied;
	private JLabel btFree;
	private JLabel btCellEnabled;
	private JLabel btCellDisabled;
		
	private Timer timerUpdate = null;
	
	/**
	 * True once labels are built from an answer without error, so later answers only refresh
	 * icons; false forces a full rebuild, for example after a page change.
	 */
	private boolean modeUpdate = false;
	/**
	 * Set by loadData and cleared only at the end of ConnectionCompleted, so one request runs at a
	 * time and timer ticks during a pending load are dropped.
	 */
	private boolean lockLoadData = false;
	/**
	 * Keeps a second button action from starting while one is running or while the release window
	 * is open.
	 */
	private boolean lockInterface = false;
	
	//SYSTEM STATE
	private String systemState = "";

	/**
	 * Card search status; when not empty it replaces the selected cell text at the bottom of the
	 * screen.
	 */
	private String sFind = "";
	
	private List<SSAction> actions;	
	private ManagerFrames mF;
	
	private RxtxClass rxtx;

	/**
	 * Set only in mode 4 when a free cell is released, just before the panel closes.
	 */
	public ProtocolFreeCellItem selectedCellForSale = null;
	
	private Logger log;
		
	/**
	 * Offset of the first shown section, moved in steps of 10; the page covers sections secShift+1
	 * to secShift+10.
	 */
	private int secShift = 0;
	private int secShiftMin = 0;
	/**
	 * Sections returned by the last answer; starts at 10, so the right arrow works before any
	 * data.
	 */
	private int secSecCount = 10;
		
	private JLabel lbCurSec;
	/**
	 * True while a page change is loading; the section arrows stay hidden until the answer is
	 * handled.
	 */
	private boolean hideSecSelect = false;

	private JLabel btSecLeft;
	private JLabel btSecRight;
	
	public FreeCellPanel(ManagerFrames mf, JFrame frame, Configuration config, List<SSAction> act, Logger log){
		
		// The logger is stored first so the catch below can use it even if setup fails.
		this.log = log;
		
		log.log(new Throwable(), "creating...");
		
		try{

			mF = mf;
			mI = mF.miFreeCell;
			mC = mF.mcFreeCell;
			
			parentFrame = frame;			
			cfg = config;
	
			Dimension d = new Dimension(config.getScreenWidth(), config.getScreenHeight());
			
			screenWidth = d.width;
			screenHeight = d.height;
			
			actions = act;
			
			// No layout manager: every control and cell label is placed by its own setBounds.
			setLayout(null);

			ManagerObject mo_back = new ManagerObject();
			// The back button is not kept, since it stays visible the whole time.
			mo_back.addManagerControlButton(mC.mciBack, this, this, "close");
			
			ManagerObject mo_cellenabled = new ManagerObject();
			// The five action buttons start hidden; manageAccessButtons shows them once a cell is
			// selected in mode 1.
			btCellEnabled = mo_cellenabled.addManagerControlButton(mC.mciCellEnabled, this, this, "cellenabled");			
			btCellEnabled.setVisible(false);
			
			ManagerObject mo_celldisabled = new ManagerObject();			
			btCellDisabled = mo_celldisabled.addManagerControlButton(mC.mciCellDisabled, this, this, "celldisabled");
			btCellDisabled.setVisible(false);
			
			ManagerObject mo_permit = new ManagerObject();
			btAdminPermit = mo_permit.addManagerControlButton(mC.mciAdminPermit, this, this, "permit");			
			btAdminPermit.setVisible(false);
					
			ManagerObject mo_denied = new ManagerObject();
			btAdminDenied = mo_denied.addManagerControlButton(mC.mciAdminDenied, this, this, "denied");			
			btAdminDenied.setVisible(false);
			
			ManagerObject mo_free = new ManagerObject();
			btFree = mo_free.addManagerControlButton(mC.mciFree, this, this, "free");			
			btFree.setVisible(false);
			
			ManagerObject mo_secleft = new ManagerObject();
			btSecLeft = mo_secleft.addManagerControlButton(mC.mciSecLeft, this, this, "secleft");			

			ManagerObject mo_secright = new ManagerObject();
			btSecRight = mo_secright.addManagerControlButton(mC.mciSecRight, this, this, "secright");			

			ManagerObject mo_cursec = new ManagerObject();
			lbCurSec = mo_cursec.addManagerControlLabel(mC.mciCurSec, this, "");			
			
			ManagerObject mo_time = new ManagerObject();
			labelTime = mo_time.addManagerControlLabel(mC.mciTime, this, gen.getFormatCurrentTime());
						
			ManagerObject mo_date = new ManagerObject();
			labelDate = mo_date.addManagerControlLabel(mC.mciDate, this, gen.getFormatCurrentDate());

			ManagerObject mo_hallnumber = new ManagerObject();
			labelHallNumber = mo_hallnumber.addManagerControlLabel(mC.mciHallNumber, this, "Зал хранения");
						
			ManagerObject mo_freecount = new ManagerObject();
			labelFreeCount = mo_freecount.addManagerControlLabel(mC.mciFreeCount, this, "Свободных ячеек");
						
			// Returns at once here because drawData is false; the real hall buttons come with each
			// answer.
			addHallButtons();
	
			mI.setVisible("cell-legend", false);
			mI.setVisible("cell-bg", true);
			
		    // 3600000 ms is one hour; the timer stops itself before closing so it cannot fire
		    // again.
		    timerClose = new Timer(3600000, new ActionListener() {		      
		    	public void actionPerformed(ActionEvent e) {
			    	log.log(new Throwable(), "FreeCellPanel timer close");
		    		timerClose.stop();
		    		close();
		    	}
		    });	        
	        timerClose.start();
			
		}catch (Exception e) {
			// A failure is only logged, so the panel can be returned partly built.
			log.log(new Throwable(), e);
		}
		
		log.log(new Throwable(), "created");
		
	}
	
	//MODE 0, 1, 2, 4
	public void setMode(int mode){

		// setMode starts no load itself; in modes 1 and 2 the first data comes from a loadData
		// call by the caller or from the first timer tick 10 seconds later.
		try{
			
			this.mode = mode;
			
			if (mode == 4){
				mI.setVisible("cell-legend", false);	
			}
			if (mode == 0){
				mI.setVisible("cell-legend", false);				
			}
			
			if (mode == 1 || mode == 2){

				// The hall and free-count labels are swapped for fixed ones at y = 120; the old
				// components must be removed so two copies are not shown.
				remove(labelHallNumber);
				labelHallNumber = new JLabel("Зал хранения №" + cfg.Hall);
				labelHallNumber.setForeground(Color.BLACK);
				labelHallNumber.setFont(new Font("Dialog", Font.PLAIN, 22));
				labelHallNumber.setBounds(20, 120, 250, 30);
				add(labelHallNumber);

				remove(labelFreeCount);
				labelFreeCount = new JLabel("Свободных ячеек - 0");
				labelFreeCount.setForeground(Color.BLACK);
				labelFreeCount.setFont(new Font("Dialog", Font.PLAIN, 22));
				labelFreeCount.setBounds(270, 120, 300, 30);
				add(labelFreeCount);

				// The net effect of these four calls is background hidden and legend shown.
				mI.setVisible("cell-bg", false);
				mI.setVisible("cell-legend", true);
				mI.setVisible("cell-legend", false);
				mI.setVisible("cell-legend", true);
				updateUI();
				
				// Every 10000 ms a reload is asked for; it is skipped while a previous load is
				// still pending.
				timerUpdate = new Timer(10000, new ActionListener() {		      
					public void actionPerformed(ActionEvent e) {
						System.out.println("UPDATE CELLS");
						try{ loadData(); }catch (Exception e1) { log.log(new Throwable(), e1); }
					}
				});	        
				timerUpdate.start();

				// Card numbers read by the serial reader come back through ReadCompleted.
				rxtxStart();				
			}
			
		}catch (Exception e) {
			log.log(new Throwable(), e);
		}
				
	}
	
	public void loadData(){

		// Starts one request for the current page; the answer is handled in ConnectionCompleted,
		// which also releases the lock.
		try{
			
			if (lockLoadData) return;
			// During a page change the arrows are hidden so no second shift can be made before the
			// answer arrives.
			if (hideSecSelect){
				btSecLeft.setVisible(false);
				btSecRight.setVisible(false);
			}
			lockLoadData = true;
			
			// Asks for sections secShift+1 to secShift+10 of hall cfg.Hall; with secShift 20 that
			// is sections 21 to 30.
			TCPClientLoadData ld = new TCPClientLoadData(
					cfg, this, "get_cells", log, 
					cfg.Hall, secShift + 1, secShift + 10);
			// The request runs on its own thread so the caller is not blocked; ConnectionCompleted
			// interrupts it when the answer is in.
			threadLoadData = new Thread(ld);
			threadLoadData.start();
			
		}catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	private void addHallButtons(){
		
		try{
		
			// Nothing to build before the first answer or after a failed one.
			if (!drawData) return;
			if (error != "") return;
	
			// The hall buttons of the previous answer are replaced.
			for (JLabel l : lbHalls) remove(l);
			List<JLabel> b = lbHalls = new ArrayList<JLabel>();
	                                
			// Centers the row of buttons: with screen width 1280, 3 halls, width 200 and gap 20,
			// the row is 3*200+2*20 = 640 wide, so xbegin = (1280-640)/2 = 320 and the buttons
			// start at 320, 540 and 760.
			int xbegin = (screenWidth - (pFreeCell.getHallCount()*mC.mciHall.calc_width + (pFreeCell.getHallCount()-1)*mC.mciHall.calc_between))/2;
	
			for(int i=0; i<pFreeCell.getHallCount(); i++){
				
				RLabel lbl = new RLabel(mC.mciHall.getIcon1());
				// Each button is created hidden; nothing in this class shows it.
				lbl.setVisible(false);
				lbl.setText("Зал " + pFreeCell.get(i).getNumber());
				
				lbl.setBounds(
						xbegin + (mC.mciHall.calc_width+mC.mciHall.calc_between)*i, 
						mC.mciHall.calc_y, mC.mciHall.calc_width, mC.mciHall.calc_height);
				lbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				// icon1 is the normal look, icon2 hover and icon3 pressed; release and exit go
				// back to icon1.
				lbl.addMouseListener(new MouseListener() {
					public void mouseReleased(MouseEvent arg0) {
						RLabel rl = (RLabel)arg0.getSource();
						rl.setIcon(mC.mciHall.getIcon1());
					}					
					public void mousePressed(MouseEvent arg0) {
						RLabel rl = (RLabel)arg0.getSource();
						rl.setIcon(mC.mciHall.getIcon3());
					}					
					public void mouseExited(MouseEvent arg0) {
						RLabel rl = (RLabel)arg0.getSource();
						rl.setIcon(mC.mciHall.getIcon1());
					}					
					public void mouseEntered(MouseEvent arg0) {
						RLabel rl = (RLabel)arg0.getSource();
						rl.setIcon(mC.mciHall.getIcon2());
					}					
					// The clicked label is matched against the hash codes stored in the hall
					// items; on a match the hall and free-count labels are refreshed.
					public void mouseClicked(MouseEvent arg0) {
						for(int m=0; m<pFreeCell.getHallCount(); m++){
							if (pFreeCell.get(m).buttonHashCode == arg0.getSource().hashCode()){
								labelHallNumber.setText("Зал хранения №" + cfg.Hall);
								labelFreeCount.setText("Свободных ячеек - " + pFreeCell.getFreeCellsCount(cfg.Hall));
								updateUI();
							}
						}
					}
				});
				// Stored on the item so the click handler above can find which hall the label
				// belongs to.
				pFreeCell.get(i).buttonHashCode = lbl.hashCode();
				b.add(lbl);

			}
				
			for(int i=0; i<pFreeCell.getHallCount(); i++){
				add(b.get(i));
			}
			
		}catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}

	public void paintComponent(Graphics g){
		
		try{ 
		
		Graphics2D g2 = (Graphics2D)g;
		
		// The whole screen area is cleared because the panel draws its background itself.
		g2.clearRect(0, 0, screenWidth, screenHeight);
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Managed images are drawn first so cells, text and state are painted on top of them.
		gen.drawManagers(mI, g2, this);

		
		// Only mode 0 paints cells here; the other modes show them as labels placed on the panel.
		if (mode == 0){
			if (drawData){
				if (error == ""){
					drawCells(g2);
				}else{
					gen.drawError(screenWidth, screenHeight, g2, error);
				}		
			}else{
				gen.drawAjaxLoader(screenWidth, screenHeight, g2, this);
			}
		}
		
		if (mode == 1 || mode == 2){
			
			// Bottom text: the selected cell's description, replaced by the card search status
			// when that is not empty.
			String s = "";
			if (selectedItem != null) s = selectedItem.getString();
			if (sFind != "") s = sFind;
			
			int x = 20;
			int y = 755;						
			g2.setColor(Color.black);
			g2.setFont(new Font("Dialog", Font.PLAIN, 20));
			g2.drawString(s, x, y);
						
		}
		
		// Drawn last so the system state stays on top of everything else.
		gen.drawSystemState(mI, g2, systemState, screenWidth);
		
		g2.finalize();
		
		}catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * Paints mode 0 straight onto the graphics with no components: ten columns for the page's
	 * sections, each with up to four positions stacked downward.
	 */
	private void drawCells(Graphics2D g2){
		
		try{ 

		lbCurSec.setText(pFreeCell.getCurNumbers(cfg.Hall, secShift + 1, secShift + 10));
		
		// Four size classes, each with an image for a free cell (on) and an occupied one (off).
		BufferedImage imgon1 = mC.mciCell.image_on1;
		BufferedImage imgoff1 = mC.mciCell.image_off1;

		BufferedImage imgon2 = mC.mciCell.image_on2;
		BufferedImage imgoff2 = mC.mciCell.image_off2;

		BufferedImage imgon3 = mC.mciCell.image_on3;
		BufferedImage imgoff3 = mC.mciCell.image_off3;

		BufferedImage imgon4 = mC.mciCell.image_on4;
		BufferedImage imgoff4 = mC.mciCell.image_off4;
				
		int w1 = imgon1.getWidth();
		int h1 = imgon1.getHeight();

		int w2 = imgon2.getWidth();
		int h2 = imgon2.getHeight();

		int w3 = imgon3.getWidth();
		int h3 = imgon3.getHeight();

		int w4 = imgon4.getWidth();
		int h4 = imgon4.getHeight();
		
		int x = 10;
		int y = mC.mciCell.calc_y;
				
		g2.setColor(mC.mciCell.color);
		FontMetrics fm = g2.getFontMetrics(mC.mciCell.font); 
		g2.setFont(mC.mciCell.font);
		
		int dy = 0;
		int curw = 0;
		int curh = 0;
		
		BufferedImage on = imgon1;
		BufferedImage off = imgoff1;
		
		// Share of a column's height used so far: size 1 adds 0.25, size 2 0.33, size 3 0.5 and
		// size 4 1. A cell is drawn only while the total is at most 1, so sizes 3, 3 give 1.0 and
		// both show, while a third size-3 cell would reach 1.5 and be skipped.
		float count = 0;

		// k is the column (section on this page), i the position from the top within it.
		for(int k=0; k<10; k++){

			dy = 0;
			count = 0;
			
			for(int i=0; i<4; i++){	
				
				curw = 0;
				curh = 0;								
				ProtocolFreeCellItem p = pFreeCell.getItem(cfg.Hall, k+1+secShift, i+1);						
				
				if (p != null){
									
					// Any other size leaves on and off from the previous cell, curw and curh at 0
					// and count unchanged.
					switch (p.cell_size) {
						
						case 1:
							on = imgon1;
							off = imgoff1;
							curw = w1;
							curh = h1;
							count = count + 0.25f;
						break;

						case 2:
							on = imgon2;
							off = imgoff2;
							curw = w2;
							curh = h2;		
							count = count + 0.33f;
						break;

						case 3:
							on = imgon3;
							off = imgoff3;
							curw = w3;
							curh = h3;		
							count = count + 0.50f;
						break;

						case 4:
							on = imgon4;
							off = imgoff4;
							curw = w4;
							curh = h4;		
							count = count + 1;
						break;
							
					}
										
					int num = p.cell_num;					
					String s = num + "";
					// -1 means no number is shown; 99999 below means no text is drawn at all.
					if (num == -1) s = "";
					
					if (count <= 1){
						if (p.isfree.equals("yes")){
							g2.drawImage(on, 
									x+ k*(curw + mC.mciCell.calc_between), 
									y+ dy,
									curw,curh,this);
						}else{
							g2.drawImage(off, 
									x+ k*(curw + mC.mciCell.calc_between), 
									y+ dy,
									curw,curh,this);							
							// Occupied cells are drawn without their number.
							s = "";
						}				
					}
					
					
					

					if (num != 99999){
					
						// The text is centered on the width of a size-1 image and on the height of
						// the current cell.
						g2.drawString(s,
								x+ k*(w1 + mC.mciCell.calc_between) + w1/2 - fm.stringWidth(s)/2,
								y+ (curh + fm.getHeight()) / 2 + dy);
						
					}
																
					// Moves down by the current image's height plus the gap, ready for the next
					// position in the column.
					dy = dy + on.getHeight() + mC.mciCell.calc_between;
											
				}
		
			}
			
		}

		}catch (Exception e) {
			log.log(new Throwable(), e);
		}
				
	}

	public void activateManagerItem(String param){
		
		try{
		
		// The keys are the action names given to the buttons in the constructor.
		switch (param) {
		
			case "close":
				
				// lockInterface keeps a repeated press from closing twice.
				if (lockInterface) return;
				lockInterface = true;					
				close();
				lockInterface = false;
				
			break;

			case "secright":
				
				// secSecCount holds the section count of the last response. Fewer than 10 means
				// the current page is the last, so there is nothing to the right. It starts at 10,
				// so a step is allowed before any data has arrived. No step while a load is pending.
				if (secSecCount < 10 || lockLoadData) return;
				
				hideSecSelect = true;
				// Going to the next page needs a full rebuild, so in-place updating is turned off
				// before the load.
				secShift = secShift + 10;				 
				modeUpdate = false;
				loadData();
				
			break;
				
			case "secleft":
				
				if (lockLoadData) return;
				hideSecSelect = true;
				secShift = secShift - 10;
				// Stepping left from 0 gives -10, which is reset to 0, so the first page is simply
				// reloaded.
				if (secShift < secShiftMin) secShift = 0;				 
				modeUpdate = false;
				loadData();
				
			break;
				
			// This button is shown when root_access is "yes", and pressing it sends "no"; the
			// printed text names the resulting access.
			case "permit":

				System.out.println("ADMIN ACCESS: DENIED");
				
				if (lockInterface) return;
				lockInterface = true;					

				sendAdminRootAccess("no");				
				
				lockInterface = false;					
				
			break;

			// Shown when root_access is "no"; sends "yes".
			case "denied":
				
				System.out.println("ADMIN ACCESS: PERMIT");
				
				if (lockInterface) return;
				lockInterface = true;					

				sendAdminRootAccess("yes");				
				
				lockInterface = false;					
			
			break;

			// Opens the release window for the selected cell; lockInterface stays set until that
			// window reports windowClosed, so no other action runs meanwhile.
			case "free":
				
				if (lockInterface) return;
				if (selectedItem == null) return;
				
				lockInterface = true;					

				FreeFrame f = new FreeFrame(mF, cfg, actions, selectedItem, log);
				f.addWindowListener(new WindowListener() {		
						
					public void windowOpened(WindowEvent arg0) {}						
					public void windowIconified(WindowEvent arg0) {}						
					public void windowDeiconified(WindowEvent arg0) {}						
					public void windowDeactivated(WindowEvent arg0) {}						
					public void windowClosing(WindowEvent arg0) {}						
					public void windowClosed(WindowEvent arg0) {
						log.log(new Throwable(), "windowClosed");
						lockInterface = false;
					}						
					public void windowActivated(WindowEvent arg0) {}
					
				});			
				f.setVisible(true);
				f.toFront();
				
			break;
			
			// Shown when the cell is active; sends "no" to disable it.
			case "cellenabled":

				System.out.println("CELL DISABLED");
				
				if (lockInterface) return;
				lockInterface = true;					

				sendCellEnable("no");				
				
				lockInterface = false;					
				
			break;

			// Shown when the cell is inactive; sends "yes" to enable it.
			case "celldisabled":

				System.out.println("CELL ENABLED");
				
				if (lockInterface) return;
				lockInterface = true;					

				sendCellEnable("yes");				
				
				lockInterface = false;					
				
			break;
			
		}

		}catch (Exception e) {
			// Released on failure so an exception does not leave all buttons dead.
			lockInterface = false;
			log.log(new Throwable(), e);
		}
		
	}

	public void ConnectionCompleted(String answer, String tcp_error) {
		
		try{
		
			// A rebuild is coming, so the old labels are taken off first; during in-place updates
			// they are kept.
			if (!modeUpdate) clearCellsButton();
			
			// A fresh object each time, so nothing from the previous answer carries over.
			pFreeCell = new ProtocolFreeCell();			
			String error_parse = pFreeCell.Parse(answer);
			pFreeCell.DataProcessing();
	        
			// A transport error takes precedence; the parse error is used only when the transport
			// reports none.
			error = tcp_error;
			if (error == "") error = error_parse;
			if (error != ""){
				log.log(new Throwable(), error, true);
			}

			threadLoadData.interrupt();
			drawData = true;
			
			// Used by the right arrow: fewer than 10 sections means this is the last page.
			secSecCount = pFreeCell.getCountSection();
			
			addHallButtons();
			
			// Refreshed on every answer so the free count follows the server.
			labelHallNumber.setText("Зал хранения №" + cfg.Hall);
			labelFreeCount.setText("Свободных ячеек - " + pFreeCell.getFreeCellsCount(cfg.Hall));
			
			updateUI();

			// The null check always passes here, because pFreeCell was just assigned.
			if ((mode == 1 || mode == 2) && pFreeCell != null){				
								
				if (!modeUpdate){

					// After an error the labels are built again from the next answer.
					addCellButtons();
					// The labels are rebuilt on every answer until one arrives without error.
					modeUpdate = (error == "");
										
				}else{				
					// An in-place update keeps the labels and the current selection; after an
					// error the old labels stay as they were.
					if (error == ""){
						updateCells();
					}
				}
									
			}
						
			// Mode 4 rebuilds its labels on every answer.
			if (mode == 4){			
				addCellButtonMode4();				
			}
			
		}catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
		lockLoadData = false;
		
		// This runs outside the try, so the guard above is released and the section arrows hidden
		// for a page change come back even when handling the answer threw.
		if (hideSecSelect){
			hideSecSelect = false;
			btSecLeft.setVisible(true);
			btSecRight.setVisible(true);			
		}
				
	}
	
	/**
	 * Builds the admin labels for the page: one RLabel per cell holding its item and icons, and a
	 * placeholder for each empty position. Labels that would overflow a column are left out.
	 */
	private void addCellButtons(){
		
		try{ 
		
		lbCurSec.setText(pFreeCell.getCurNumbers(cfg.Hall, secShift + 1, secShift + 10));
		clearCellsButton();
		
		this.lbCells = new ArrayList<RLabel>();
		this.lbCellsNull = new ArrayList<JLabel>();
		
		int xcount = 10;
		int ycount = 4;						

		// A red image of the first size sets the grid step for the empty placeholders.
		BufferedImage red1 = mC.mciCellAdmin.reds[0];
		int between = 0;		

		int w1 = red1.getWidth();
		int h1 = red1.getHeight();
		
		int w = xcount * (red1.getWidth() + between);		
		int x = (screenWidth - w)/2;		
		// Labels start at x = 20; the centered x computed just above is replaced.
		x = 20;		
		int y = mC.mciCellAdmin.calc_y;
		
		int dy = 0;
		int curw = 0;
		int curh = 0;
		
		float count = 0;
		
		// i is the column (section on this page), k the position within it.
		for(int i=0; i<xcount; i++){

			dy = 0;
			count = 0;			
			for(int k=0; k<ycount; k++){

				curw = 0;
				curh = 0;
								
				ProtocolFreeCellItem p = pFreeCell.getItem(cfg.Hall, i+1+secShift, k+1);
						
				if (p != null){

					// The width is always that of blues[0]; the height comes from blues[0], [2],
					// [4] or [6] according to the size.
					switch (p.cell_size) {
						
						case 1:
							curw = mC.mciCellAdmin.blues[0].getWidth();
							curh = mC.mciCellAdmin.blues[0].getHeight();
							count = count + 0.25f;
						break;
	
						case 2:
							curw = mC.mciCellAdmin.blues[0].getWidth();
							curh = mC.mciCellAdmin.blues[2].getHeight();
							count = count + 0.33f;
						break;
						
						case 3:
							curw = mC.mciCellAdmin.blues[0].getWidth();
							curh = mC.mciCellAdmin.blues[4].getHeight();							
							count = count + 0.50f;
							
						break;
						
						case 4:
							curw = mC.mciCellAdmin.blues[0].getWidth();
							curh = mC.mciCellAdmin.blues[6].getHeight();						
							count = count + 1;
							
						break;
							
					}
	
										
					// icon1 and icon2 (normal and hover) use the plain colors; icon3 and icon4
					// (pressed and checked) use the alternate set.
					final RLabel lbl = new RLabel( this.getCellIcon1(p));
					lbl.obj = p;
					lbl.icon1 = this.getCellIcon1(p);					
					lbl.icon2 = this.getCellIcon1(p);
					
					lbl.icon3 = this.getCellIcon2(p);					
					lbl.icon4 = this.getCellIcon2(p);
					
					lbl.hall_index = p.hall;
					lbl.sec_index = p.sec_index;
					lbl.cell_index = p.cell_index;
					lbl.cell_pos = p.cell_pos;
					
					lbl.setFontString(mC.mciCellAdmin.font);
					lbl.setColorString(mC.mciCellAdmin.color);
					
					cellSetText(p, lbl);
					
					lbl.setBounds(
							x+ i*(curw+between), 
							y + dy,
							curw,
							curh
							);
					lbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					lbl.addMouseListener(new MouseListener() {
						public void mouseReleased(MouseEvent arg0) {
							RLabel rl = (RLabel)arg0.getSource();		
							ProtocolFreeCellItem p = (ProtocolFreeCellItem)rl.obj;
							rl.setIcon(rl.icon1);							
							// Selects only if the pointer is still over the label; a drag that
							// leaves it does nothing.
							if (!isExited) cellRelease(rl, p);							
						}					
						public void mousePressed(MouseEvent arg0) {
							RLabel rl = (RLabel)arg0.getSource();
							rl.setIcon(rl.icon3);							
						}					
						public void mouseExited(MouseEvent arg0) {
							isExited = true;
							RLabel rl = (RLabel)arg0.getSource();
							if (!rl.checked){
								rl.setIcon(rl.icon1);							
							}							
						}					
						public void mouseEntered(MouseEvent arg0) {
							isExited = false;
							RLabel rl = (RLabel)arg0.getSource();
							if (!rl.checked){
								rl.setIcon(rl.icon2);							
							}
						}					
						public void mouseClicked(MouseEvent arg0) { }
					});
					// The same height budget as in drawCells: a cell past a full column is created
					// but never added.
					if (count <= 1){
						lbCells.add(lbl);
					}
						 
				}else{
									
					// Placed on the regular grid k*(h1+between), so it does not follow the stacked
					// heights of real cells.
					JLabel lbl = new RLabel(mC.mciCellAdmin.getCellNull());
					lbl.setBounds(x+ i*(w1+between), y + k*(h1+between), w1, h1);
					if (count <= 1){
						lbCellsNull.add(lbl);
					}
				}
				// The vertical gap comes from the mode-0 cell settings, while the horizontal gap
				// here is 0.
				dy = dy + curh + mC.mciCell.calc_between;
				
			}
		
		}

		for(int i=0; i<lbCells.size(); i++){
	        add(lbCells.get(i));		
		}

		for(int i=0; i<lbCellsNull.size(); i++){
	        add(lbCellsNull.get(i));		
		}
		
		manageAccessButtons();		

		updateUI();

		}catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	private void cellSetText(ProtocolFreeCellItem p, RLabel lbl){		
		
		try{
					
			// A null item leaves the label's text unchanged.
			if (p == null) return;
		
			// 99999 leaves the text unchanged; an admin cell gets an "A" after its number, for
			// example "12A".
			if (p.cell_num != 99999){
				String sa = "";
				if (p.adm_cell.equals("yes")){
					sa = "A";
				}		
				lbl.setText(p.cell_num + sa);
			}
		}catch (Exception e) {
			log.log(new Throwable(), e);
		}		
	}
	
	/**
	 * Chooses the normal icon for a cell: the state gives the color, pending payment turns it
	 * yellow unless the state is alarm or open key, and an inactive cell is black whatever else
	 * applies. An unknown state, or a null item, gives the empty-cell icon.
	 */
	private ImageIcon getCellIcon1(ProtocolFreeCellItem p){
		
		ImageIcon res = null;
	
		try{ 
			
		res = mC.mciCellAdmin.getCellNull();		
		if (p == null) return res;									
		
		switch (p.state){
			case "open": res = mC.mciCellAdmin.getLime(p.cell_size); break;
			case "opened": res = mC.mciCellAdmin.getLime(p.cell_size); break;
			case "activisation": res = mC.mciCellAdmin.getLime(p.cell_size); break;
			case "guard": res = mC.mciCellAdmin.getGreen(p.cell_size); break;
			case "repay": res = mC.mciCellAdmin.getYel(p.cell_size); break;
			case "open key": res = mC.mciCellAdmin.getRed(p.cell_size); break;
			case "alarm": res = mC.mciCellAdmin.getRed(p.cell_size); break;
			case "free": res = mC.mciCellAdmin.getBlue(p.cell_size); break;
			case "free2": res = mC.mciCellAdmin.getBlue(p.cell_size); break;
			case "error_com": res = mC.mciCellAdmin.getGray(p.cell_size); break;
		}
			
		if (p.need_pay.equals("yes") && !p.state.equals("alarm") && !p.state.equals("open key")){
			res = mC.mciCellAdmin.getYel(p.cell_size);
		}
	
		if (p.active.equals("no")){
			res = mC.mciCellAdmin.getBlack(p.cell_size);
		}

		}catch (Exception e) {
			log.log(new Throwable(), e);
		}		

		return res;
		 
	}

	/**
	 * The same rules as getCellIcon1, but returning the alternate images used for pressed and
	 * checked cells.
	 */
	private ImageIcon getCellIcon2(ProtocolFreeCellItem p){
		
		ImageIcon res = null;
	
		try{ 
			
		res = mC.mciCellAdmin.getCellNull();		
		if (p == null) return res;									
		
		switch (p.state){
			case "open": res = mC.mciCellAdmin.getLime_(p.cell_size); break;
			case "opened": res = mC.mciCellAdmin.getLime_(p.cell_size); break;
			case "activisation": res = mC.mciCellAdmin.getLime_(p.cell_size); break;
			case "guard": res = mC.mciCellAdmin.getGreen_(p.cell_size); break;
			case "repay": res = mC.mciCellAdmin.getYel_(p.cell_size); break;
			case "open key": res = mC.mciCellAdmin.getRed_(p.cell_size); break;
			case "alarm": res = mC.mciCellAdmin.getRed_(p.cell_size); break;
			case "free": res = mC.mciCellAdmin.getBlue_(p.cell_size); break;
			case "free2": res = mC.mciCellAdmin.getBlue_(p.cell_size); break;
			case "error_com": res = mC.mciCellAdmin.getGray_(p.cell_size); break;
		}
			
		if (p.need_pay.equals("yes") && !p.state.equals("alarm") && !p.state.equals("open key")){
			res = mC.mciCellAdmin.getYel_(p.cell_size);
		}
	
		if (p.active.equals("no")){
			res = mC.mciCellAdmin.getBlack_(p.cell_size);
		}

		}catch (Exception e) {
			log.log(new Throwable(), e);
		}		

		return res;
		 
	}
	
	
	/**
	 * Clears the checked flag on every page label and restores its normal icon and text color.
	 */
	private void uncheckedAll(){

		try{ 
			
		for (int i=0; i<lbCells.size(); i++){
			lbCells.get(i).checked = false;
			lbCells.get(i).setIcon(lbCells.get(i).icon1);
			lbCells.get(i).setColorString(mC.mciCellAdmin.color);
		}
		
		}catch (Exception e) {
			log.log(new Throwable(), e);
		}
	
	}
	
	/**
	 * updateUI with any exception logged, for use from cellRelease.
	 */
	private void thisUpdateUI(){
		
		try{
		
			updateUI();

		}catch (Exception e) {
			log.log(new Throwable(), e);
		}
	
	}
	
	/**
	 * Refreshes the existing labels from a new answer without rebuilding: each label looks up its
	 * item again by hall, section and position, and a checked label keeps its check and becomes
	 * selectedItem again, so the selection survives the 10-second refresh.
	 */
	private void updateCells(){
		
		try{ 
		
			// Cleared first, so when no label is checked it ends up null and the buttons hide.
			this.selectedItem = null;
			
			for(int i=0; i<lbCells.size(); i++){
				
				RLabel l = lbCells.get(i);
				// If the cell is missing from the new answer, p is null and the label gets the
				// empty-cell icon.
				ProtocolFreeCellItem p = pFreeCell.getItem(l.hall_index, l.sec_index, l.cell_pos);
				
				l.obj = p;				
				l.icon1 = getCellIcon1(p);	
				l.icon2 = getCellIcon1(p);				
				l.icon3 = getCellIcon2(p);
				l.icon4 = getCellIcon2(p);				
				cellSetText(p, l);
				
				if (l.checked){					
					l.setIcon(getCellIcon2(p));	
					selectedItem = p;
				}else{
					l.setIcon(getCellIcon1(p));
				}
				
			}		

			if (selectedItem != null){
				System.out.println("SELECTED: " + selectedItem.getString());
			}
			manageAccessButtons();
			updateUI();

		}catch (Exception e) {
			log.log(new Throwable(), e);
		}	
		
	}
	
	/**
	 * In mode 1, with a cell selected, release is offered and the access and enable buttons show
	 * the opposite of the current state. A value other than "yes" or "no" leaves that pair as it
	 * was.
	 */
	private void manageAccessButtons(){
		
		try{
			
			if (mode == 1){
			
				if (this.selectedItem == null){
					this.btAdminPermit.setVisible(false);
					this.btAdminDenied.setVisible(false);
					this.btFree.setVisible(false);
					this.btCellEnabled.setVisible(false);
					this.btCellDisabled.setVisible(false);
				}else{
					this.btFree.setVisible(true);
					if (this.selectedItem.root_access.equals("yes")){
						this.btAdminPermit.setVisible(true);
						this.btAdminDenied.setVisible(false);						
					}
					if (this.selectedItem.root_access.equals("no")){
						this.btAdminPermit.setVisible(false);
						this.btAdminDenied.setVisible(true);						
					}
					if (this.selectedItem.active.equals("yes")){
						this.btCellEnabled.setVisible(true);
						this.btCellDisabled.setVisible(false);						
					}
					if (this.selectedItem.active.equals("no")){
						this.btCellEnabled.setVisible(false);
						this.btCellDisabled.setVisible(true);						
					}
				}
	
			}else{
				this.btAdminPermit.setVisible(false);
				this.btAdminDenied.setVisible(false);
				this.btCellEnabled.setVisible(false);
				this.btCellEnabled.setVisible(false);
			}

		}catch (Exception e) {
			log.log(new Throwable(), e);
		}	

	}
	
	
	/**
	 * Sends the root-access change for the selected cell and waits for the reply in the calling
	 * code. A reload follows only when the reply parses without error, and it is skipped if a load
	 * is already pending.
	 */
	private void sendAdminRootAccess(String access){
		
		try{
			
			if (selectedItem == null) return;

	        TCPClient tcp = new TCPClient(cfg, log);
	        XMLProtocol xml = new XMLProtocol();
	        String s = tcp.Send(xml.getXMLAdminRootAccess(
	        		cfg.getKioskId(),  selectedItem.sec_num, selectedItem.cell_index, access));
	        
	        ProtocolAdminRootAccess p = new ProtocolAdminRootAccess();
	        String er = p.Parse(s);	
	        
	        System.out.println("ROOT ACCESS ERROR: " + er);
	        
	        if (er != ""){
				log.log(new Throwable(), "Root Access Error: " + er, true);
	        }
	        
	        if (er == "") loadData();				
			
		}catch (Exception e) {
			log.log(new Throwable(), e);
		}		
		
	}

	/**
	 * Like sendAdminRootAccess, but sets whether the selected cell is active.
	 */
	private void sendCellEnable(String active){
		
		try{
			
			if (selectedItem == null) return;

	        TCPClient tcp = new TCPClient(cfg, log);
	        XMLProtocol xml = new XMLProtocol();
	        String s = tcp.Send(xml.getXMLCellEnable(
	        		cfg.getKioskId(),  selectedItem.sec_num, selectedItem.cell_index, active));
	        
	        ProtocolCellEnable p = new ProtocolCellEnable();
	        String er = p.Parse(s);	
	        
	        System.out.println("CELL ENABLE ERROR: " + er);
	        
	        if (er != ""){
				log.log(new Throwable(), "Cell Enable Error: " + er, true);
	        }
	        
	        if (er == "") loadData();				
			
		}catch (Exception e) {
			log.log(new Throwable(), e);
		}		
		
	}
	


	public void SystemStateCompleted(SSActionData data) {

		try{ 
		
			// The clock labels take their time from the state data, not from the local clock.
			systemState = data.state;			
			labelTime.setText(gen.getFormatCurrentTime(data.time.getTime()));
			labelDate.setText(gen.getFormatCurrentDate(data.time));
	
			updateUI();
			
		}catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}

	/**
	 * Timers stop first so no tick fires after disposal. The panel then leaves the shared action
	 * list and its frame is disposed.
	 */
	private void close(){

		try{ 

			if (timerUpdate != null) timerUpdate.stop();
			if (timerClose != null) timerClose.stop();
			rxtxStop();			
			actions.remove(this);			
		    parentFrame.dispose();
		
		}catch (Exception e) {
			log.log(new Throwable(), e);
		}finally{
			// Runs again even if something above threw; after a first call has set rxtx to null it
			// does nothing.
			rxtxStop();
		}
			
	}
	
	private void rxtxStart(){

		try{ 
		
			// A new reader is made on each start; rxtxStop stops it and drops the reference.
			rxtx = new RxtxClass(cfg, this, log);
			rxtx.timeOutRead = 2000;
			
			rxtx.Start();

		}catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	private void rxtxStop(){
		
		try{ 
						
			if (rxtx != null){				
				rxtx.Stop();
				rxtx = null;				
			}
		
		}catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}

	/**
	 * Handles a card read: drops the current selection, asks the server which cell the card
	 * belongs to, and selects that cell's label if it is on the shown page. Otherwise the bottom
	 * text reports that no information or no cell was found.
	 */
	public void ReadCompleted(String cardId) {
		
		try{
			
			sFind = "Поиск...";
			// The previous selection is dropped before the lookup, so a failed search leaves
			// nothing selected.
			uncheckChecked();

	        TCPClient tcp = new TCPClient(cfg, log);
	        XMLProtocol xml = new XMLProtocol();
	        
	        String s = tcp.Send(xml.getXMLInfoCard(cfg.getKioskId(), cardId));
	        ProtocolCardInfo p = new ProtocolCardInfo();
	        String er = p.Parse(s);	        
	        
	        if (er == ""){
	        	
	        	sFind = "Нет информации";
	        
				// Only labels on the current page are searched; a card for another page ends with
				// the no-information text.
				for(int j=0; j<lbCells.size(); j++){
					RLabel rl = lbCells.get(j);
					if (rl.sec_index == p.sec_index && rl.cell_index == p.cell_index){
						sFind = "";
						// cellRelease selects the label, since uncheckChecked has just unchecked
						// every other one.
						cellRelease(rl, (ProtocolFreeCellItem)rl.obj);						
						break;
					}
				}
		        				
	        }else{
				log.log(new Throwable(), er, true);
	        	sFind = "Ячейка не найдена";
	        }
						
			updateUI();
	        
		}catch (Exception e) {
			updateUI();
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * Called when a cell label is released or chosen by card. In mode 4 a free cell is recorded
	 * and the panel closes; occupied cells do nothing. In modes 1 and 2 the label's check is
	 * toggled, and at most one label stays checked.
	 */
	private void cellRelease(RLabel rl, ProtocolFreeCellItem p){
		
		try{
		
			if (mode == 4){
				if (p.isfree.equals("yes")){
					this.selectedCellForSale = p;
					close();
				}
			}
			
			if (mode == 1 || mode == 2){
						
				sFind = "";
				rl.checked = !rl.checked;	
				
				if (rl.checked){
					
					// uncheckedAll also clears this label's flag, so it is set again right after.
					uncheckedAll();
					
					rl.checked = true;
					// icon4 with white text marks the checked cell.
					rl.setIcon(rl.icon4);
					rl.setColorString(Color.WHITE);
					selectedItem = p;
					manageAccessButtons();
					thisUpdateUI();
					
				}else{

					rl.setIcon(rl.icon1);
					rl.setColorString(mC.mciCellAdmin.color);
					selectedItem = null;
					manageAccessButtons();
					thisUpdateUI();
					
				}		
				
			}
		
		}catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * Unchecks the first checked label through cellRelease; one is enough, because cellRelease
	 * keeps at most one checked.
	 */
	private void uncheckChecked(){
		
		try{ 
						
			for(int i=0; i<lbCells.size(); i++){
				
				RLabel rl = lbCells.get(i);
				if (rl.checked){
					cellRelease(rl, (ProtocolFreeCellItem)rl.obj);
					break;
				}
					
			}
			
		}catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	
	/**
	 * Builds mode-4 labels on the same grid as addCellButtons but with the mode-0 free or occupied
	 * images. All four icon slots hold the same image, so hover and press do not change the look.
	 */
	private void addCellButtonMode4(){
		
		try{ 
		
		lbCurSec.setText(pFreeCell.getCurNumbers(cfg.Hall, secShift + 1, secShift + 10));
		clearCellsButton();
		
		this.lbCells = new ArrayList<RLabel>();
		this.lbCellsNull = new ArrayList<JLabel>();		
		
		BufferedImage imgon1 = mC.mciCell.image_on1;
		BufferedImage imgon2 = mC.mciCell.image_on2;
		BufferedImage imgon3 = mC.mciCell.image_on3;
		BufferedImage imgon4 = mC.mciCell.image_on4;
				
		int w1 = imgon1.getWidth();
		int h1 = imgon1.getHeight();

		int w2 = imgon2.getWidth();
		int h2 = imgon2.getHeight();

		int w3 = imgon3.getWidth();
		int h3 = imgon3.getHeight();

		int w4 = imgon4.getWidth();
		int h4 = imgon4.getHeight();

				
		int xcount = 10;
		int ycount = 4;						

		int between = mC.mciCell.calc_between;		
		int w = xcount * (imgon1.getWidth() + between);		
		// The grid is centered: with screen width 1280, w1 100 and gap 10, w = 10*110 = 1100 and x
		// = (1280-1100)/2 = 90.
		int x = (screenWidth - w)/2;		
		int y = mC.mciCell.calc_y;
		
		int dy = 0;
		int curw = 0;
		int curh = 0;
		
		BufferedImage on = imgon1;
		
		ImageIcon i1 = mC.mciCell.getIconOn1();
		ImageIcon i2 = i1;
		ImageIcon i3 = i1;
		ImageIcon i4 = i1;

		float count = 0;
		
		for(int i=0; i<xcount; i++){

			dy = 0;
			count = 0;
			
			for(int k=0; k<ycount; k++){
				
				curw = 0;
				curh = 0;
								
				ProtocolFreeCellItem p = pFreeCell.getItem(cfg.Hall, i+1+secShift, k+1);
						
				if (p != null){
					
					switch (p.cell_size) {
						
						case 1:							
							on = imgon1;
							if (p.isfree.equals("yes")){
								i1 = mC.mciCell.getIconOn1();
							}else{
								i1 = mC.mciCell.getIconOff1();
							}
							i2 = i1;
							i3 = i1;
							i4 = i1;							
							curw = w1;
							curh = h1;
							count = count + 0.25f;
						break;
	
						case 2:					
							on = imgon2;
							if (p.isfree.equals("yes")){
								i1 = mC.mciCell.getIconOn2();
							}else{
								i1 = mC.mciCell.getIconOff2();
							}
							i2 = i1;
							i3 = i1;
							i4 = i1;														
							curw = w2;
							curh = h2;		
							count = count + 0.33f;
						break;

						case 3:					
							on = imgon3;
							if (p.isfree.equals("yes")){
								i1 = mC.mciCell.getIconOn3();
							}else{
								i1 = mC.mciCell.getIconOff3();
							}
							i2 = i1;
							i3 = i1;
							i4 = i1;														
							curw = w3;
							curh = h3;							
							count = count + 0.50f;							
						break;
						
						case 4:					
							on = imgon4;
							if (p.isfree.equals("yes")){
								i1 = mC.mciCell.getIconOn4();
							}else{
								i1 = mC.mciCell.getIconOff4();
							}
							i2 = i1;
							i3 = i1;
							i4 = i1;														
							curw = w4;
							curh = h4;						
							count = count + 1;
						break;
							
					}
	
										
					final RLabel lbl = new RLabel(i1);
					lbl.obj = p;				
					lbl.icon1 = i1;
					lbl.icon2 = i2;					
					lbl.icon3 = i3;
					lbl.icon4 = i4;			
					
					lbl.hall_index = p.hall;
					lbl.sec_index = p.sec_index;
					lbl.cell_index = p.cell_index;
					lbl.cell_pos = p.cell_pos;
					
					lbl.setFontString(mC.mciCellAdmin.font);
					lbl.setColorString(mC.mciCellAdmin.color);
					
					cellSetText(p, lbl);
					
					lbl.setBounds(
							x+ i*(curw+between), 
							y + dy,
							curw,
							curh
							);
					lbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					lbl.addMouseListener(new MouseListener() {
						public void mouseReleased(MouseEvent arg0) {
							RLabel rl = (RLabel)arg0.getSource();		
							ProtocolFreeCellItem p = (ProtocolFreeCellItem)rl.obj;
							rl.setIcon(rl.icon1);							
							if (!isExited) cellRelease(rl, p);							
						}					
						public void mousePressed(MouseEvent arg0) {
							RLabel rl = (RLabel)arg0.getSource();
							rl.setIcon(rl.icon3);							
						}					
						public void mouseExited(MouseEvent arg0) {
							isExited = true;
							RLabel rl = (RLabel)arg0.getSource();
							if (!rl.checked){
								rl.setIcon(rl.icon1);							
							}							
						}					
						public void mouseEntered(MouseEvent arg0) {
							isExited = false;
							RLabel rl = (RLabel)arg0.getSource();
							if (!rl.checked){
								rl.setIcon(rl.icon2);							
							}
						}					
						public void mouseClicked(MouseEvent arg0) { }
					});
	
					if (count <= 1){
						lbCells.add(lbl);
					}
						 
				}else{
									
					JLabel lbl = new RLabel(mC.mciCellAdmin.getCellNull());
					lbl.setBounds(x+ i*(w1+between), y + k*(h1+between), w1, h1);
					if (count <= 1){
						lbCellsNull.add(lbl);
					}
				}
				// For an empty position, on keeps the image of the last sized cell, so dy advances
				// by that height.
				dy = dy + on.getHeight() + mC.mciCell.calc_between;
				
			}
		
		}

		for(int i=0; i<lbCells.size(); i++){
	        add(lbCells.get(i));		
		}

		for(int i=0; i<lbCellsNull.size(); i++){
	        add(lbCellsNull.get(i));		
		}
		
		manageAccessButtons();		

		updateUI();

		}catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * Takes both label lists off the panel; before the first build they are null and are skipped.
	 * The lists themselves are kept until the next build replaces them.
	 */
	private void clearCellsButton(){

		if (lbCells != null){
			for(int i=0; i<lbCells.size(); i++){
			    JLabel l = lbCells.get(i);
			    remove(l);				
			}
		}
		
		if (lbCellsNull != null){
			for(int i=0; i<lbCellsNull.size(); i++){
			    JLabel l = lbCellsNull.get(i);
			    remove(l);				
			}
		}
		
		updateUI();
		
	}
	
}

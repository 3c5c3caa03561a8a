/*
 * Asks the operator to confirm freeing one cell, given as a ProtocolFreeCellItem. Its text is
 * drawn under the question, and its section number and cell index go into the request. Cancel
 * disposes the parent frame. OK sends a single free-cell request and closes only when the parsed
 * reply is empty; any other result stays on screen for a retry or cancel. System-state text from
 * SystemStateCompleted is drawn until close removes the panel from the shared actions list.
 */
package zenbenor.operator.frames;

import zenbenor.general.General;
import zenbenor.log.Logger;
import zenbenor.manager.ManagerEvents;
import zenbenor.manager.ManagerObject;
import zenbenor.manager.control.ManagerControlOSaleAction;
import zenbenor.manager.image.ManagerImage;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.tcp.SSAction;
import zenbenor.operator.tcp.SSActionData;
import zenbenor.operator.tcp.TCPClient;
import zenbenor.protocol.ProtocolCellFree;
import zenbenor.protocol.ProtocolFreeCellItem;
import zenbenor.protocol.XMLProtocol;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Confirmation of freeing the cell selected on the admin map. OK asks the server to free it (the
 * card is unlinked) and closes; the map shows the change on its next load.
 */
public class FreePanel extends JPanel implements ManagerEvents, SSAction {
	private static final long serialVersionUID = 1L;
	private ManagerImage mI = null;
	private ManagerControlOSaleAction mC = null;
	private General gen = new General();
	private int screenWidth = 0, screenHeight = 0;
	private Configuration cfg;
	private JFrame parentFrame;
	private List<SSAction> actions;
	/**
	 * The cell to free, kept from the constructor; paintComponent reads its text and sendFreeCell
	 * reads sec_num and cell_index.
	 */
	private ProtocolFreeCellItem cell;
	/**
	 * Latest state text, empty until SystemStateCompleted first runs.
	 */
	private String systemState = "";
	/**
	 * Empty while there is nothing to report; set by sendFreeCell and drawn by paintComponent.
	 */
	private String error = "";

	// FREEZE BUTTONS
	private boolean lockInterface = false;
	private Logger log;

	public FreePanel(ManagerFrames mf, int screenwidth, int screenheight, Configuration config, List<SSAction> act, JFrame parent,
			ProtocolFreeCellItem p, Logger log) {
		this.log = log;
		log.log(new Throwable(), "creating...");
		try {
			mI = mf.miFree;
			mC = mf.mcFree;
			screenWidth = screenwidth;
			screenHeight = screenheight;
			cfg = config;
			actions = act;
			parentFrame = parent;
			cell = p;

			// A null layout leaves the two buttons at the absolute bounds of the shared mcFree
			// items.
			setLayout(null);

			ManagerObject mo_cancel = new ManagerObject();
			// "close" and "ok" are the params later passed to activateManagerItem, whose switch
			// acts on them.
			mo_cancel.addManagerControlButton(mC.mciCancel, this, this, "close");
			ManagerObject mo_ok = new ManagerObject();
			mo_ok.addManagerControlButton(mC.mciOk, this, this, "ok");
		} catch (Exception e) {
			// Construction errors are logged only; the panel is created anyway.
			log.log(new Throwable(), e);
		}
		log.log(new Throwable(), "created");
	}

	@Override
	public void paintComponent(Graphics g) {
		try {
			Graphics2D g2 = (Graphics2D) g;
			// Clears the full configured screen area before the background and text are drawn
			// again.
			g2.clearRect(0, 0, screenWidth, screenHeight);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			gen.drawManagers(mI, g2, this);

			String s1 = "Освободить ячейку?";
			// The second line is the cell's own text, so the operator sees which cell will be
			// freed.
			String s2 = cell.getString();
			Font f = new Font("Dialog", Font.BOLD, 28);
			FontMetrics fm = g2.getFontMetrics(f);
			g2.setFont(f);
			float[] hsb = new float[3];
			Color.RGBtoHSB(0, 71, 114, hsb);
			g2.setColor(Color.getHSBColor(hsb[0], hsb[1], hsb[2]));
			// Centred by half the unused width: a 300 px heading on a 1280 px screen starts at x
			// 490. The heading is 100 px above the centre and the cell text 60 px above it.
			g2.drawString(s1, (screenWidth - fm.stringWidth(s1)) / 2, screenHeight / 2 - 100);
			f = new Font("Dialog", Font.PLAIN, 24);
			fm = g2.getFontMetrics(f);
			g2.setFont(f);
			g2.drawString(s2, (screenWidth - fm.stringWidth(s2)) / 2, screenHeight / 2 - 60);

			// Drawn only while an error message is pending; the system state follows and is
			// painted on top.
			if (error != "")
				gen.drawError(screenWidth, screenHeight, g2, error);

			gen.drawSystemState(mI, g2, systemState, screenWidth);
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	@Override
	public void activateManagerItem(String param) {
		try {
			// Any param other than "close" or "ok" falls to default and does nothing.
			switch (param) {
			case "close":
				if (lockInterface)
					break;
				// Set while the action runs so a press handled meanwhile is ignored, and cleared
				// in the catch as well so a failure cannot freeze the buttons.
				lockInterface = true;
				close();
				lockInterface = false;
				break;
			case "ok":
				if (lockInterface)
					break;
				lockInterface = true;
				sendFreeCell();
				lockInterface = false;
				break;
			default:
				break;
			}
		} catch (Exception e) {
			lockInterface = false;
			log.log(new Throwable(), e);
		}
	}

	/**
	 * Closes on success; otherwise the error is shown and both buttons stay for a retry or cancel.
	 */
	private void sendFreeCell() {
		try {
			TCPClient tcp = new TCPClient(cfg, log);
			XMLProtocol xml = new XMLProtocol();
			// The request carries the kiosk id plus the cell's section number and index, and a
			// fresh TCPClient is used for each press.
			String s = tcp.Send(xml.getXMLFreeCell(cfg.getKioskId(), cell.sec_num, cell.cell_index));
			ProtocolCellFree p = new ProtocolCellFree();
			error = p.Parse(s);
			// An empty result from the parser means the cell was freed.
			if (error == "") {
				log.log(new Throwable(), "cell freed: " + cell.getString());
				close();
			} else {
				// The generic "error" answer becomes a readable failure text; other parser
				// messages are shown unchanged.
				if (error == "error")
					error = "Операция завершилась неудачно";
				log.log(new Throwable(), error, true);
				updateUI();
			}
		} catch (Exception e) {
			log.log(new Throwable(), e);
			// Any exception in sending or parsing becomes the no-connection message, and the panel
			// stays open for retry or cancel.
			error = "Нет связи с сервером";
			updateUI();
		}
	}

	@Override
	public void SystemStateCompleted(SSActionData data) {
		try {
			// Keeps the state text and repaints through updateUI so it shows immediately.
			systemState = data.state;
			updateUI();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	private void close() {
		try {
			// Removal from the shared actions list comes before the frame is disposed.
			actions.remove(this);
			parentFrame.dispose();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}
}

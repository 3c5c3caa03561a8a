/*
 * Holds the hall map screen's controls as public fields, each null until assigned. These are the
 * ManagerControlItem buttons and labels plus two cell image sets: mciCell with on and off looks,
 * and mciCellAdmin with a look for each colour.
 */
package zenbenor.manager.control;

/**
 * Controls of the hall map screen.
 */
public class ManagerControlFreeCell {
	public ManagerControlItem mciBack;
	public ManagerControlItem mciCellEnabled;
	public ManagerControlItem mciCellDisabled;
	public ManagerControlItem mciAdminPermit;
	public ManagerControlItem mciAdminDenied;
	public ManagerControlItem mciFree;
	public ManagerControlItem mciSecLeft;
	public ManagerControlItem mciSecRight;
	public ManagerControlItem mciCurSec;
	public ManagerControlItem mciTime;
	public ManagerControlItem mciDate;
	public ManagerControlItem mciHallNumber;
	public ManagerControlItem mciFreeCount;
	public ManagerControlItem mciHall;
	public ManagerControlCell mciCell;
	public ManagerControlCellAdmin mciCellAdmin;
}

/*
 * Holds the admin screen's controls as public fields, each null until assigned, including two
 * ManagerControlKeypad grids, mciFigures and mciOpersPwd. The tariff value and its title are
 * separate items, so each gets its own box, font and colour.
 */
package zenbenor.manager.control;

/**
 * Controls of the admin screen.
 */
public class ManagerControlAdmin {
	public ManagerControlItem mciCells;
	public ManagerControlItem mciOperators;
	public ManagerControlItem mciTariff;
	public ManagerControlItem mciRateDouche;
	public ManagerControlItem mciRateMobile;
	public ManagerControlItem mciMainMenu;
	public ManagerControlItem mciCancel;
	public ManagerControlItem mciClear;
	public ManagerControlItem mciTariffOk;
	public ManagerControlItem mciTariffCancel;
	public ManagerControlItem mciOpersPwdCancel;
	public ManagerControlItem mciAnti;
	public ManagerControlItem mciAntidis;
	public ManagerControlItem mciUser;
	public ManagerControlItem mciTariffValue;
	public ManagerControlItem mciTariffValueTitle;
	public ManagerControlItem mciTime;
	public ManagerControlItem mciDate;
	public ManagerControlKeypad mciFigures;
	public ManagerControlKeypad mciOpersPwd;
}

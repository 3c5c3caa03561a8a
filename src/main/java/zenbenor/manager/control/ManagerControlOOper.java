/*
 * Holds the operator menu's buttons and its user, time and date labels as public fields, each null
 * until assigned.
 */
package zenbenor.manager.control;

/**
 * Controls of the operator menu.
 */
public class ManagerControlOOper {
	public ManagerControlItem mciSale;
	public ManagerControlItem mciReturn;
	public ManagerControlItem mciMap;
	public ManagerControlItem mciMainMenu;
	public ManagerControlItem mciKassa;
	public ManagerControlItem mciWC;
	public ManagerControlItem mciDouche;
	public ManagerControlItem mciMobile;
	public ManagerControlItem mciUser;
	public ManagerControlItem mciTime;
	public ManagerControlItem mciDate;
}

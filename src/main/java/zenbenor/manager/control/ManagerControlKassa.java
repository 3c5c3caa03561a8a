/*
 * Holds the fiscal register screen's buttons and its user, time and date labels as public fields,
 * each null until assigned.
 */
package zenbenor.manager.control;

/**
 * Controls of the fiscal register screen.
 */
public class ManagerControlKassa {
	public ManagerControlItem mciSutrep;
	public ManagerControlItem mciCloseses;
	public ManagerControlItem mciBack;
	public ManagerControlItem mciOk;
	public ManagerControlItem mciUser;
	public ManagerControlItem mciTime;
	public ManagerControlItem mciDate;
}

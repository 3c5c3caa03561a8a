/*
 * Record of one cell with public fields, built by ProtocolFreeCell.read; getString renders it as
 * one Russian line for lists.
 */
package zenbenor.protocol;

/**
 * One cell: hall, section place in the hall (sec_index, from 1), the section's controller number
 * (sec_num), the cell's index in the section (cell_index) and place from the top (cell_pos, 1..4),
 * its number and size (1 smallest .. 4 largest). Strings hold "yes"/"no" except state
 * ("free", "guard", ...) and card (the card holding the cell, or "").
 */
public class ProtocolFreeCellItem {
	public int hall, sec_index, sec_num, cell_index, cell_pos, cell_num, cell_size;
	public String isfree, state, need_pay, active, root_access, card;
	public String adm_cell = "no";
	public int pay_sum = 0;
	public int pay_time = 0;

	public ProtocolFreeCellItem(String card, int hall, int sec_index, int sec_num, int cell_index, int cell_pos,
			int cell_num, String isfree, String state, String need_pay, String active, String root_access,
			int cell_size) {
		// A null card becomes "" so callers can test for emptiness without a null check.
		this.card = card == null ? "" : card;
		this.hall = hall;
		this.sec_index = sec_index;
		this.sec_num = sec_num;
		this.cell_index = cell_index;
		this.cell_pos = cell_pos;
		this.cell_num = cell_num;
		this.isfree = isfree;
		this.state = state;
		this.need_pay = need_pay;
		this.active = active;
		this.root_access = root_access;
		this.cell_size = cell_size;
	}

	/** A line describing the cell for the screen. */
	public String getString() {
		// adm_cell "yes" tags the cell number with A. Every flag is compared through "yes".equals,
		// so a null or "" flag counts as not yes, and isfree then reads as taken.
		String s = "Зал " + hall + "  Секция " + sec_index + "  Ячейка " + cell_num + ("yes".equals(adm_cell) ? "A" : "")
				+ "  Размер " + cell_size + "  " + ("yes".equals(isfree) ? "свободна" : "занята") + " (" + state + ")";
		// Integer division drops the kopecks, so a pay_sum of 15050 shows as 150.
		if ("yes".equals(need_pay)) s += "  доплата " + (pay_sum / 100) + " руб.";
		// Only an explicit "no" marks the cell as switched off; "" or null does not.
		if ("no".equals(active)) s += "  отключена";
		if ("yes".equals(root_access)) s += "  доступ админ.";
		return s;
	}
}

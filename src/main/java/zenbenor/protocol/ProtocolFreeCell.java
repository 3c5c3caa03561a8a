/*
 * Parser for the cells and state_cells answers. read collects halls and cells in document order.
 * The caller then runs DataProcessing to sort the cells and count sections before using
 * getCountSection. The lookups scan the lists linearly and return null or 0 when nothing matches.
 * read only appends, so a second Parse on the same object adds to the earlier halls and cells.
 */
package zenbenor.protocol;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Answer to the cells requests (a range of sections of a hall, or one cell by number): every hall
 * with its free cells count, and the cells asked for.
 */
public class ProtocolFreeCell extends ProtocolAnswer {
	private List<ProtocolFreeCellHall> halls = new ArrayList<ProtocolFreeCellHall>();
	private List<ProtocolFreeCellItem> items = new ArrayList<ProtocolFreeCellItem>();
	private int countSection = 0;

	@Override
	protected void read(Element root) throws SAXException {
		for (Element e : children(root, "hall")) {
			halls.add(new ProtocolFreeCellHall(number(e, "number"), number(e, "free")));
		}
		for (Element e : children(root, "cell")) {
			// Every value read with number is required, so a single cell lacking, for example,
			// cell_size makes the whole Parse throw.
			ProtocolFreeCellItem p = new ProtocolFreeCellItem(e.getAttribute("card"), number(e, "hall"),
					number(e, "sec_index"), number(e, "sec_num"), number(e, "cell_index"), number(e, "cell_pos"),
					number(e, "cell_num"), e.getAttribute("isfree"), e.getAttribute("state"), e.getAttribute("need_pay"),
					e.getAttribute("active"), e.getAttribute("root_access"), number(e, "cell_size"));
			// A missing adm_cell becomes "", replacing the "no" default.
			p.adm_cell = e.getAttribute("adm_cell");
			p.pay_sum = number(e, "pay_sum");
			p.pay_time = number(e, "pay_time");
			items.add(p);
		}
	}

	/** Orders the cells by hall, section and place, and counts the sections (call after Parse). */
	public void DataProcessing() {
		// Sorting makes the cells of one section adjacent, so the loop below counts a section
		// whenever hall or sec_index changes: cells in (1,1), (1,1), (1,2), (2,1) give 3.
		items.sort(Comparator.comparingInt((ProtocolFreeCellItem p) -> p.hall).thenComparingInt(p -> p.sec_index)
				.thenComparingInt(p -> p.cell_pos));
		countSection = 0;
		for (int i = 0; i < items.size(); i++) {
			if (i == 0 || items.get(i).hall != items.get(i - 1).hall || items.get(i).sec_index != items.get(i - 1).sec_index)
				countSection++;
		}
	}

	/** Sections in the answer (after DataProcessing); fewer than a page means the last page. */
	public int getCountSection() {
		return countSection;
	}

	public int getHallCount() {
		return halls.size();
	}

	public ProtocolFreeCellHall get(int index) {
		return halls.get(index);
	}

	public int getFreeCellsCount(int hall) {
		for (ProtocolFreeCellHall h : halls) {
			if (h.getNumber() == hall) return h.free;
		}
		// An unknown hall gives 0, the same as a hall with no free cells.
		return 0;
	}

	/** The cell at place position (from the top, 1..4) of section place section of a hall, or null. */
	public ProtocolFreeCellItem getItem(int hall, int section, int position) {
		for (ProtocolFreeCellItem p : items) {
			// If the answer holds duplicate places, the first one found wins.
			if (p.hall == hall && p.sec_index == section && p.cell_pos == position) return p;
		}
		return null;
	}

	public ProtocolFreeCellItem getItemByNum(int cell_num) {
		for (ProtocolFreeCellItem p : items) {
			if (p.cell_num == cell_num) return p;
		}
		return null;
	}

	/** The sections and cell numbers of the hall shown between firstSection and lastSection. */
	public String getCurNumbers(int hall, int firstSection, int lastSection) {
		// 0 means "not set yet", which relies on section and cell numbers starting at 1.
		int s1 = 0, s2 = 0, c1 = 0, c2 = 0;
		for (ProtocolFreeCellItem p : items) {
			if (p.hall != hall || p.sec_index < firstSection || p.sec_index > lastSection) continue;
			if (s1 == 0 || p.sec_index < s1) s1 = p.sec_index;
			if (p.sec_index > s2) s2 = p.sec_index;
			if (c1 == 0 || p.cell_num < c1) c1 = p.cell_num;
			if (p.cell_num > c2) c2 = p.cell_num;
		}
		// Example: for hall 1 and sections 3..5, cells 9..16 found only in sections 3 and 4 give
		// sections 3 - 4, cells 9 - 16; with no match, the requested range is shown with a
		// no-cells note.
		if (s1 == 0) return "Секции " + firstSection + " - " + lastSection + ": нет ячеек";
		return "Секции " + s1 + " - " + s2 + ", ячейки " + c1 + " - " + c2;
	}
}

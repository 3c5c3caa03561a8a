/*
 * Hall number and free count are fixed at construction by ProtocolFreeCell; only code in this
 * package reads free.
 */
package zenbenor.protocol;

/**
 * One hall of a cells answer: its number and count of free cells. buttonHashCode is kept for the
 * screen that draws a button per hall.
 */
public class ProtocolFreeCellHall {
	public int buttonHashCode = 0;
	private int number;
	int free;

	ProtocolFreeCellHall(int number, int free) {
		this.number = number;
		this.free = free;
	}

	public int getNumber() {
		return number;
	}
}

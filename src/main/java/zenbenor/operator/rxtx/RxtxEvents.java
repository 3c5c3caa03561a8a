/*
 * Callback receiving each card identifier that a reader thread delivers.
 */
package zenbenor.operator.rxtx;

public interface RxtxEvents {
    public void ReadCompleted(String cardId);
}

package zenbenor.protocol;

/**
 * Answer to freeing a cell.
 */
public class ProtocolCellFree extends ProtocolAnswer {
}

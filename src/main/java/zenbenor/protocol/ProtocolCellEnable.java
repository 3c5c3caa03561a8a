package zenbenor.protocol;

/**
 * Answer to switching a cell on or off.
 */
public class ProtocolCellEnable extends ProtocolAnswer {
}

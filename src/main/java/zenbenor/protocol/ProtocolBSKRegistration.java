package zenbenor.protocol;

/**
 * Answer to the registration of a card for a cell.
 */
public class ProtocolBSKRegistration extends ProtocolAnswer {
}

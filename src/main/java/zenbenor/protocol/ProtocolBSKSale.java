package zenbenor.protocol;

/**
 * Answer to the sale of storage time on a card.
 */
public class ProtocolBSKSale extends ProtocolAnswer {
}

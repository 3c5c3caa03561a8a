package zenbenor.protocol;

/**
 * Answer to the return of a card.
 */
public class ProtocolBSKReturn extends ProtocolAnswer {
}

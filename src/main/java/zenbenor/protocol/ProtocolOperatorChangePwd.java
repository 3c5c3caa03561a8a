package zenbenor.protocol;

/**
 * Answer to giving an operator a new card.
 */
public class ProtocolOperatorChangePwd extends ProtocolAnswer {
}

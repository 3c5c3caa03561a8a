package zenbenor.protocol;

/**
 * Answer to recording the sale of a service (wc, dhc, bat).
 */
public class ProtocolServiceSale extends ProtocolAnswer {
}

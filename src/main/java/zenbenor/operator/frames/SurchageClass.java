/*
 * Plain holder of surcharge data; SaleActionPanel treats pay_time 0 as an ordinary sale.
 */
package zenbenor.operator.frames;

public class SurchageClass {
	public int pay_time = 0;
	public int pay_sum = 0;
	public String cardId = "";
	public int cell_num = 0; 
}

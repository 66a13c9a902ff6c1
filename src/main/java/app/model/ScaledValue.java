package app.model;

/** An amount times a factor (a limit price from the previous close and the limit percentage). */
public class ScaledValue {

	private Double amount, factor, result;

	public Double getAmount() { return amount; }
	public void setAmount(Double amount) { this.amount = amount; }
	public Double getFactor() { return factor; }
	public void setFactor(Double factor) { this.factor = factor; }
	public void setResult(Double result) { this.result = result; }
}

package app.depth;

/** A field value read as an order ratio (field OrderRatioAH). */
public interface OrderRatioValue {
	double getValue();
}

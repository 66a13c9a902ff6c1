package fieldvalues;

/** A field value read as an order ratio (field OrderRatioAH). */
public interface RatioValue {
	double getValue();
}

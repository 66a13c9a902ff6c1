package fieldvalues;

/** A field value read as a rate (turnover rate, field 324S1). */
public interface RateValue {
	Double getValue();
}

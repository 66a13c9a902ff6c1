package app.depth;

/** A field value read as a ratio (turnover rate, field 324S1). */
public interface ShareRatio {
	Double getRatio();
}

/*
 * Sorts a product type into warrant, bull/bear or other by substring; warrant markers are tested
 * first, so "CALL_BULL" counts as a warrant.
 */
package app.quote4;

public class ProductTypeClassifier {
	
	public final int KIND_OTHER = 0;
	public final int KIND_WARRANT = 1;
	public final int KIND_BULL_BEAR = 2;
	
	public int classify(String productType) {
		if (productType.contains("WAR_OTHER") 
				|| productType.contains("CALL") 
				|| productType.contains("PUT")) {
			return KIND_WARRANT;
		} else if (productType.contains("BULL") || productType.contains("BEAR")) {
			return KIND_BULL_BEAR;
		}
		
		return KIND_OTHER;
	}

}

package app.model;

/**
 * Two split bars: the top bar is the bid side's share of the total (totalTop), split into its
 * first and second parts; the bottom bar is the offer side's. Bar one is the top bar, bar two
 * the bottom one; left and right are the first and second parts.
 */
public class PercentBar {

	private Double topFirst, topSecond, bottomFirst, bottomSecond, totalTop, totalBottom;

	public void setTopFirst(double v) { topFirst = v; }
	public void setTopSecond(double v) { topSecond = v; }
	public void setBottomFirst(double v) { bottomFirst = v; }
	public void setBottomSecond(double v) { bottomSecond = v; }
	public void setTotalTop(double v) { totalTop = v; }
	public void setTotalBottom(double v) { totalBottom = v; }

	public Double getTopRatio() { return totalTop; }
	public Double getTopLeft() { return topFirst; }
	public Double getTopRight() { return topSecond; }
	public Double getBottomRatio() { return totalBottom; }
	public Double getBottomLeft() { return bottomFirst; }
	public Double getBottomRight() { return bottomSecond; }

	public Double getBarOneRatio() { return totalTop; }
	public Double getBarOneLeft() { return topFirst; }
	public Double getBarOneRight() { return topSecond; }
	public Double getBarTwoRatio() { return totalBottom; }
	public Double getBarTwoLeft() { return bottomFirst; }
	public Double getBarTwoRight() { return bottomSecond; }
}

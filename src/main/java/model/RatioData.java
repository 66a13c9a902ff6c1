package model;

/** Two counts (up and down), their total, and each one's share of it. */
public class RatioData {

	private Long first, second, total;
	private double firstRatio, secondRatio;

	public void setFirst(Long first) { this.first = first; }
	public void setSecond(Long second) { this.second = second; }
	public void setTotal(Long total) { this.total = total; }
	public void setFirstRatio(double ratio) { firstRatio = ratio; }
	public void setSecondRatio(double ratio) { secondRatio = ratio; }
}

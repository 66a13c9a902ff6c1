package app.model;

import app.depth.ShareRatio;
import fieldvalues.RateValue;

/** Volume over a share count (field 324): the turnover rate, read by the pages as its ratio. */
public class VolumeData implements ShareRatio, RateValue {

	private Long volume;
	private Double price, ratio;

	public Long getVolume() { return volume; }
	public void setVolume(Long volume) { this.volume = volume; }
	public Double getPrice() { return price; }
	public void setPrice(Double price) { this.price = price; }
	public void setRatio(Double ratio) { this.ratio = ratio; }
	public Double getRatio() { return ratio; }
	public Double getValue() { return ratio; }
}

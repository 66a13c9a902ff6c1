/*
 * One conversion rate from fromCcy to toCcy. exRate is a boxed Double that stays null until set,
 * so unboxing it before then throws.
 */
package com.telvezo.nstd.msg;

public class ExRates {
	Double exRate;
	String fromCcy, toCcy;

	public Double getExRate() {
		return exRate;
	}

	public String getFromCcy() {
		return fromCcy;
	}

	public String getToCcy() {
		return toCcy;
	}

	public void setExRate(Double exRate) {
		this.exRate = exRate;
	}

	public void setFromCcy(String fromCcy) {
		this.fromCcy = fromCcy;
	}

	public void setToCcy(String toCcy) {
		this.toCcy = toCcy;
	}
}

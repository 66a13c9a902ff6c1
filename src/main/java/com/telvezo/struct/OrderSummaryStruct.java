/*
 * Holds per-account order counts for buy, sell and outstanding orders, and sorts summaries by
 * accountId in descending string order.
 */
package com.telvezo.struct;

public class OrderSummaryStruct implements Comparable<OrderSummaryStruct> {
	
	private String accountId = "";
	private int buyOrder = 0;	
	private int sellOrder = 0;	
	private int outstandingOrder = 0;
	
	@Override
	public int compareTo(OrderSummaryStruct another) {
		int compare;
		// Negation puts "B" before "A"; a null accountId on either side throws, though the field
		// starts as "".
		compare = accountId.compareTo(another.getAccountId()) * -1;

		return compare;
	}
	
	public String getAccountId() {
		return accountId;
	}
	public int getBuyOrder() {
		return buyOrder;
	}
	public int getOutstandingOrder() {
		return outstandingOrder;
	}
	public int getSellOrder() {
		return sellOrder;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public void setBuyOrder(int buyOrder) {
		this.buyOrder = buyOrder;
	}
	public void setOutstandingOrder(int outstandingOrder) {
		this.outstandingOrder = outstandingOrder;
	}
	public void setSellOrder(int sellOrder) {
		this.sellOrder = sellOrder;
	}
	
	

}

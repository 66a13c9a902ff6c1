package app.model;

/** The broker codes queued at one position of the bid and ask sides. */
public class BrokerEntry {

	private Integer position;
	private String[] bidBrokers, askBrokers;

	public void setPosition(Integer position) { this.position = position; }
	public String[] getBidBrokers() { return bidBrokers; }
	public void setBidBrokers(String[] brokers) { bidBrokers = brokers; }
	public String[] getAskBrokers() { return askBrokers; }
	public void setAskBrokers(String[] brokers) { askBrokers = brokers; }
}

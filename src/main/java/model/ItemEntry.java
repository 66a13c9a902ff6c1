package model;

/**
 * One raw value of a quote update, under its field id (the item code). A prefixed value is one
 * pushed under a tag; its text is the value in "$"-separated form.
 */
public class ItemEntry {

	private final String itemCode;
	private String value;
	private boolean prefixed;

	public ItemEntry(String itemCode) {
		this.itemCode = itemCode;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getData() {
		return value;
	}

	public String getText() {
		return value;
	}

	public void setPrefixed(boolean prefixed) {
		this.prefixed = prefixed;
	}

	public boolean isDollarFormat() {
		return prefixed;
	}

	public String getItemCode() {
		return itemCode;
	}

	public String getCode() {
		return itemCode;
	}

	/** The value, for readers that take the text of whatever they are given. */
	@Override
	public String toString() {
		return value;
	}
}

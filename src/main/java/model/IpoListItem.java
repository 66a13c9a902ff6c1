package model;

/**
 * One event of the IPO calendar: a stock (code and name) under one of its dates. The type tells
 * which date it is: 1 listing date, 2 application start, 3 application end, 4 result date.
 */
public class IpoListItem {

	private final int type;
	private final String code;
	private final String name;

	public IpoListItem(int type, String code, String name) {
		this.type = type;
		this.code = code;
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}

/*
 * Plain holder for a search result's name, code and selected flag, with public fields and
 * accessors but no name getter.
 */
package app.watchlist;

public class SearchItem {
	public String name;
	public String code;
	public boolean selected;

	public String getCode() {
		return code;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setCode(String code) {
		this.code = code;
	}
}

package app.quote4;

/**
 * One button of the bottom menu: the page id MainActivity opens, its icon and title. The menu builder
 * also passes a tag and whether the page has a landscape view and streaming data, which nothing reads.
 */
public class MenuItem2 {

	private final int id;
	private final int icon;
	private final int titleRes;

	public MenuItem2(int id, int icon, int titleRes, String tag, boolean landscape, boolean streaming) {
		this.id = id;
		this.icon = icon;
		this.titleRes = titleRes;
	}

	public int getId() {
		return id;
	}

	public int getIcon() {
		return icon;
	}

	public int getTitleRes() {
		return titleRes;
	}
}

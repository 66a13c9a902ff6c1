package styleable;

/**
 * Attribute sets read with obtainStyledAttributes (ids in ascending order, as the framework needs).
 */
public final class StyleableAttrs {

	/** Text attributes of the quota bar view; index 5 is android:textSize. */
	public static final int[] TEXT_ATTRS = {
			android.R.attr.textAppearance, android.R.attr.textColorPrimary, android.R.attr.textColorSecondary,
			android.R.attr.textAppearanceLarge, android.R.attr.textAppearanceSmall, android.R.attr.textSize};

	private StyleableAttrs() {
	}
}

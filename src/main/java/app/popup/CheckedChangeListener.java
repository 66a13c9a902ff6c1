package app.popup;

/**
 * Told when a two-state control (MySlipButton) is switched on or off.
 */
public interface CheckedChangeListener {

	void onCheckedChanged(boolean isChecked);
}

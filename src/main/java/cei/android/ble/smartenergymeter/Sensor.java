package cei.android.ble.smartenergymeter;

/**
 * Parts of the dashboard that the preferences show or hide; the name is the preference key.
 */
public enum Sensor {
	SIMPLE_KEYS
}

/*
 * Lists four constants, one for each on/off pairing of two values.
 */
package cei.android.ble.smartenergymeter;

public enum SimpleKeysStatus {
	OFF_OFF,
	OFF_ON,
	ON_OFF,
	ON_ON
}

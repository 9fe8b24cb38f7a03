/*
 * Shared UUIDs of the standard Bluetooth SIG profiles, in the 16-bit base-UUID form.
 */
package cn.zalvazo.vigor.api.common;

import java.util.UUID;

/**
 * Standard Bluetooth SIG UUIDs the SDK uses.
 */
public class ZalvaZoGattInfo {
	/**
	 * Descriptor written to switch notifications on or off.
	 */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
}

/*
 * Static helpers for the BLE SDK: startup checks that the Bluetooth permissions are granted and
 * the service is declared, plus byte-to-hex and int-to-byte conversions.
 */
package cn.zalvazo.vigor.api.common;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import cn.zalvazo.vigor.api.core.ZalvaZoBluetoothLeService;

public class ZalvaZoAppUtils {

	/**
	 * 检查蓝牙权限: BLUETOOTH_SCAN and BLUETOOTH_CONNECT from Android 12, BLUETOOTH and BLUETOOTH_ADMIN before.
	 */
	public static boolean checkPermisson(Context context) {
		// Android 12 (API 31) replaced the old install-time Bluetooth permissions with runtime
		// ones, so the set checked depends on the running version.
		String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
				: new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
		for (String permission : permissions) {
			// The first missing permission is logged and ends the check with false.
			if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				Log.e("ZalvaZo_Api_Wrist_Android", "permission not granted: " + permission);
				return false;
			}
		}
		return true;
	}

	/**
	 * 检查服务组件: ZalvaZoBluetoothLeService is declared in the manifest.
	 */
	public static boolean checkServiceComponent(Context context) {
		try {
			// getServiceInfo throws NameNotFoundException when the component is not in the
			// manifest, which is how an undeclared service is detected.
			context.getPackageManager().getServiceInfo(new ComponentName(context, ZalvaZoBluetoothLeService.class), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("ZalvaZo_Api_Wrist_Android", "ZalvaZoBluetoothLeService is not declared in the manifest");
			return false;
		}
	}

	public static String bytes2HexStr(byte[] bytes) {
		if (bytes == null) {
			// Null gives the text "null" instead of throwing.
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Each byte becomes two lower-case hex digits and a space: {0x0A, (byte) 0xFF} gives
			// "0a ff ".
			sb.append(String.format("%02x ", b));
		}
		return sb.toString();
	}

	/** 4 bytes, little-endian. */
	public static byte[] int2Bytes(int value) {
		// Lowest byte first: 0x12345678 gives 78 56 34 12.
		return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
	}

	/** 4 bytes, big-endian. */
	public static byte[] int2BytesBigEnd(int value) {
		return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
	}

	/** The first len bytes of b, little-endian (the order of int2Bytes). */
	public static long byteArrayToBasicType(byte[] b, int len) {
		long value = 0;
		for (int i = len - 1; i >= 0; i--) {
			// Walks from the last byte back, and & 0xFF stops sign extension: {0x78, 0x56} with
			// len 2 gives 0x5678.
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}
}

package com.zenrivio.android.familyprotection.policy;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zenrivio.android.util.DeviceIds;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceInfo {

    /** Shared instance */
    private static DeviceInfo instance = null;

    public final String macAddress;
    public final String imei;
    public final String deviceKey;
    public final String hashedId;
    public final byte[] digestBytes;
    public final String formattedId;
    public final String digestString;
    public final int deviceType;
    public String deviceName;

    private static String toHex(byte[] ar) {
        StringBuilder s = new StringBuilder();
        for (byte b : ar) {
            s.append(DeviceIds.toHexDigit((b >> 4) & 0x0F))
                    .append(DeviceIds.toHexDigit(b & 0x0F));
        }

        return s.toString();
    }

	/** Creates a new DeviceInfo. */
	public DeviceInfo(Context context) throws UnsupportedEncodingException,
			NoSuchAlgorithmException {

		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

	    deviceKey = DeviceIds.getDeviceId(context);
	    deviceType = DeviceIds.isTablet(context) ? 2 : 1;
        String num = tm == null ? null : tm.getLine1Number();
        deviceName = Build.MODEL;
        if(!(deviceType == 2 || num == null))
            deviceName = num;
        else
            if(Build.MODEL == null || Build.MODEL.length() == 0)
                deviceName = Build.PRODUCT;
            else
                deviceName = Build.MODEL;
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(deviceKey.getBytes("UTF-8"));
        md.update((byte)Build.VERSION.SDK_INT);
        hashedId = toHex(md.digest());
        String mac = wm != null ? wm.getConnectionInfo().getMacAddress() : null;
        macAddress = mac != null ? mac : "00:00:00:00:00:00";
        String imeistr = tm == null ? null : tm.getDeviceId();
        imei = imeistr != null ? imeistr : "00000000000000";
        md.reset();
        md.update(macAddress.getBytes("UTF-8"));
        md.update(imei.getBytes("UTF-8"));
        digestBytes = md.digest();
        String strFormat = "{%1$02X%2$02X%3$02X%4$02X-%5$02X%6$02X-%7$02X%8$02X-%9$02X%10$02X-%11$02X%12$02X%13$02X%14$02X%15$02X%16$02X}";
        digestString = new String(digestBytes, "US-ASCII");
        formattedId = String.format(strFormat, digestBytes[0], digestBytes[1],
                digestBytes[2], digestBytes[3], digestBytes[4], digestBytes[5],
				digestBytes[6], digestBytes[7], digestBytes[8], digestBytes[9],
				digestBytes[10], digestBytes[11], digestBytes[12], digestBytes[13],
				digestBytes[14], digestBytes[15]);
	}

	public synchronized static DeviceInfo getInstance(Context context) throws Exception {
		if (instance == null) {
			instance = new DeviceInfo(context);
			if (instance == null)
				throw new Exception("Unable to instantiate Device Identifier");
		}

		return instance;
	}
}

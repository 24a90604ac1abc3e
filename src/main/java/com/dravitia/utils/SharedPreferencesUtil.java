/*
 * Persists WifiChanelInfo objects in the private "channelInfo" SharedPreferences file, one string
 * entry per channel number. Saving Java-serializes the object and Base64-encodes the bytes, then
 * stores them under the channel number as the key. Reading reverses those steps, and clearing
 * writes an empty string, which the reader treats as no entry. The class also copies fields
 * between WifiChanelInfo and WifiDeviceInfo, and converts between byte arrays and hex strings.
 */
package com.dravitia.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import com.dravitia.model.WifiChanelInfo;
import com.dravitia.model.WifiDeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * @Description: 一般工具集合
 */
public class SharedPreferencesUtil {
    /**
     * The key is String.valueOf(getChannel()), so a later readWifiChanelInfo must pass the same
     * decimal text (channel 3 gives key "3"); saving the same channel again overwrites the earlier
     * entry.
     */
    public static void saveWifiChanelInfo(WifiChanelInfo chanelInfo, Activity context) {
        SharedPreferences preferences = context.getSharedPreferences("channelInfo",
                context.MODE_PRIVATE);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(chanelInfo);
            // putString only holds text, so the serialized bytes are Base64-encoded into a string
            // first.
            String channelInfoBase64 = new String(Base64.encodeBase64(baos.toByteArray()));
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(String.valueOf(chanelInfo.getChannel()), channelInfoBase64);
            // commit writes to storage synchronously before returning, so a read right after this
            // sees the new value.
            editor.commit();
            oos.close();
            baos.close();
        } catch (IOException e) {
        }
    }
    /**
     * 获取配置
     *
     * @param context
     * @param chanelNum
     * @return
     */
    public static WifiChanelInfo readWifiChanelInfo(Activity context, String chanelNum) {
        WifiChanelInfo wifiChanelInfo = null;
        SharedPreferences prefs = context.getSharedPreferences("channelInfo", context.MODE_PRIVATE);
        // A missing key defaults to "", so never-saved and cleared channels both fall to the null
        // result.
        String WifiChanelInfoString = prefs.getString(chanelNum, "");
        if (WifiChanelInfoString != null && !WifiChanelInfoString.equals("")) {
            try {
                byte[] base64 = Base64.decodeBase64(WifiChanelInfoString.getBytes());
                ByteArrayInputStream bis = new ByteArrayInputStream(base64);
                ObjectInputStream is = new ObjectInputStream(bis);
                // A decode, stream or cast failure is caught and printed, and the method then
                // returns null as for an absent entry.
                wifiChanelInfo = (WifiChanelInfo) is.readObject();
                is.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            wifiChanelInfo = null;
        return wifiChanelInfo;
    }
    /**
     * 清楚某个通道配置
     *
     * @param context
     * @param chanelNum
     */
    public static void cleanWifiChannel(Activity  context, String chanelNum) {
        SharedPreferences prefs = context.getSharedPreferences("channelInfo", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The key is kept with an empty value rather than removed; readWifiChanelInfo treats "" as
        // no entry.
        editor.putString(chanelNum, "");
        editor.commit();
    }

    /**
     * 字节数组转换为十六进制字串
     */
    public static String bytesToHexString(byte[] bArray) {
        String sReturn;
        if (bArray == null) {
            sReturn = null;
        } else if (bArray.length == 0)   {
            sReturn = "";
        } else   {
            StringBuffer sb = new StringBuffer(bArray.length);
            String sTemp;
            for (int i = 0; i < bArray.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255: (byte)0xEF is -17, which
                // masks to 239 and becomes "ef", then "EF"; 0x0A gives "a", padded below to "0A".
                sTemp = Integer.toHexString(0xFF & bArray[i]);
                if (sTemp.length() < 2)   {
                    sb.append(0);
                }
                sb.append(sTemp.toUpperCase());
            }
            sReturn = sb.toString();
        }

        return sReturn;
    }

    /**
     * 将两个ASCII字符合成一个字节；
     * 如："EF"--> 0xEF
     *
     * @param src0
     *            byte
     * @param src1
     *            byte
     * @return byte
     */
    private static byte uniteBytes(byte src0, byte src1) {
        // Each ASCII character is parsed as one hex digit 0..15 and the first is shifted into the
        // high nibble: "E","F" gives 0x0E<<4 = 0xE0, OR 0x0F = 0xEF; a non-hex character makes
        // Byte.decode throw NumberFormatException.
        byte _b0 = Byte.decode("0x" + new String(new byte[]{src0}))
                .byteValue();
        _b0 = (byte) (_b0 << 4);
        byte _b1 = Byte.decode("0x" + new String(new byte[]{src1}))
                .byteValue();
        return (byte) (_b0 | _b1);
    }
    /**
     * 十六进制转字节
     * @param src
     * @return
     */
    public static byte[] HexString2Bytes(String src){
        // Exactly 12 characters are read into 6 bytes, e.g. "0A1B2C3D4E5F"; characters after the
        // twelfth are ignored and a shorter string runs past the end of tmp.
        byte[] ret = new byte[6];
        byte[] tmp = src.getBytes();
        for (int i = 0; i<6; i++){
            ret[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
        }
        return ret;
    }




    /**
     * Builds a new WifiChanelInfo tagged with the given channel; the device's maximum channel
     * count is stored as channelNum, which getWifiDeviceInfo maps back to maxChannel.
     */
    public static WifiChanelInfo toChannelInfo(int  channel,WifiDeviceInfo device) {
            WifiChanelInfo info = new WifiChanelInfo();
            info.setChannel(channel);
            info.setSerialNumber(device.getSerialNo());
            info.setGetConnection(device.getConnection());
            info.setIp(device.getIp());
            info.setPort(device.getPort());
            info.setDeviceName(device.getDeviceName());
            info.setUsername(device.getUserName());
            info.setPassword(device.getPassword());
            info.setChannelNum(device.getMaxChannel());
            return info;
    }
    /**
     * Inverse of toChannelInfo, except that the channel index is not copied back to the device.
     */
    public static WifiDeviceInfo getWifiDeviceInfo(WifiChanelInfo wifiChanelInfo) {
            WifiDeviceInfo device = new WifiDeviceInfo();

        device.setSerialNo(wifiChanelInfo.getSerialNumber());
        device.setConnection(wifiChanelInfo.getGetConnection());
        device.setIp(wifiChanelInfo.getIp());
        device.setPort(wifiChanelInfo.getPort());
        device.setDeviceName(wifiChanelInfo.getDeviceName());
        device.setUserName(wifiChanelInfo.getUsername());
        device.setPassword(wifiChanelInfo.getPassword());
        device.setMaxChannel(wifiChanelInfo.getChannelNum());

        return device;
    }

}

/*
 * Builds fixed-length little-endian byte packets for on/off, brightness, RGB and device-address
 * commands, and reads a device address back out of a packet. Each builder allocates a zeroed array
 * and passes it through the same private helpers, which write into disjoint slots. Those slots are
 * the sequence number at 0-2, the destination at 5-6, the vendor bytes at 8-9 and a kind byte at
 * 7. Command-specific values follow from index 10. The helpers change the array in place and
 * return that same array.
 */
package com.tormetec.smartHome.LightApp.Equipment.Config;

public class BLELightDataBase {

    /**
     * Emits the int least significant byte first, e.g. 0x1234 gives {0x34, 0x12, 0x00, 0x00}. The
     * unsigned shift makes a negative number yield its two's-complement bytes.
     */
    public static byte[] intToBytes(int number) {
        byte[] data = new byte[4];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((number >>> (i * 8)) & 0xFF);
        }
        return data;
    }

    //将字节数组转换为整数,小端显示
    public static int bytesToInt(byte[] bytes) {
        // Little-endian inverse of intToBytes: {0x34, 0x12} gives 0x1234. Masking with 0xff stops
        // sign extension, so a two-byte input always lands in 0..65535.
        int result = 0;
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            result += b << (i * 8);
        }
        return result;
    }

    /**
     * Copies only the low three bytes of index into data[0..2], so data needs at least 3 bytes.
     * Every builder here passes 1, giving {0x01, 0x00, 0x00}.
     */
    protected static byte[] setSequenceNumber(int index, byte[] data) {
        byte[] number = intToBytes(index);
        for (int i = 0; i < 3; i++) {
            data[i] = number[i];
        }
        return data;
    }

    /**
     * Writes two fixed bytes at indexes 8 and 9, so data must be at least 10 bytes long.
     */
    private static byte[] setDefaultVendorID(byte[] data) {
        data[8] = 0x11;
        data[9] = 0x02;
        return data;
    }

    /**
     * Keeps only the low 16 bits, little-endian, in data[5] and data[6]. For example 0x8011 gives
     * data[5]=0x11 and data[6]=0x80.
     */
    private static byte[] setDestAddr(int destAddr, byte[] data) {
        byte[] destAddrBytes = intToBytes(destAddr);
        for (int i = 0; i < 2; i++) {
            data[i + 5] = destAddrBytes[i];
        }
        return data;
    }

    /**
     * on/off数据包组装
     *
     * @param isOn     是否开灯
     * @param destAddr 设备地址的索引
     * @param delayTime 延时时间
     * @return data
     */
    protected static byte[] setOnOffBytes(boolean isOn, int destAddr, int delayTime) {

        // The 13-byte layout is seq 0-2, zeros 3-4, dest 5-6, kind 7, vendor 8-9, on flag 10 and
        // delay 11-12. Example: isOn with delay 300 gives data[10]=0x01, data[11]=0x2C and
        // data[12]=0x01.
        byte[] data = new byte[13];
        data = setDefaultVendorID(data);
        data = setSequenceNumber(1, data);
        // Clamping to 65535 keeps an oversized address at 0xFFFF instead of letting setDestAddr
        // wrap it to its low 16 bits.
        data = setDestAddr(destAddr > 65535 ? 65535 : destAddr, data);
        data[7] = (byte) 0xd0;
        // Off is expressed by leaving data[10] at its zero default.
        if (isOn) {
            data[10] = 0x01;
        }
        // A zero delay leaves bytes 11-12 zero. A larger one is capped to 65535 so it fits in two
        // bytes.
        if (delayTime != 0) {
            byte[] delayTimeBytes = intToBytes(delayTime > 65535 ? 65535 : delayTime);
            for (int i = 0; i < 2; i++) {
                data[i + 11] = delayTimeBytes[i];
            }
        }

        return data;
    }
    protected static byte[] setOnOffBytes(boolean isOn, int destAddr) {
        // Delay 0 means bytes 11-12 stay zero.
        return setOnOffBytes( isOn,  destAddr,  0);
    }

    /**
     * 亮度设置数据包组装
     *
     * @param brightness 亮度
     * @param destAddr   设备地址
     * @return data
     */
    protected static byte[] setBrigtnessBytes(int brightness, int destAddr) {
        // The 11-byte packet carries brightness at index 10. The cast keeps only its low 8 bits,
        // so 256 becomes 0. This method does not clamp destAddr, so values above 65535 are cut to
        // 16 bits.
        byte[] data = new byte[11];
        data = setDefaultVendorID(data);
        data = setSequenceNumber(1, data);
        data = setDestAddr(destAddr, data);
        data[7] = (byte) 0xd2;
        data[10] = (byte) brightness;
        return data;
    }

    /**
     * 音乐模式开始包组装
     * @param destAddr 设备地址
     * @return data
     */
    protected static byte[] musicStartBytes(int destAddr) {
        // Reuses the brightness packet with 254 in the brightness slot.
        return setBrigtnessBytes(254, destAddr);
    }

    /**
     * 音乐模式结束包组装
     * @param destAddr 设备地址
     * @return data
     */
    protected static byte[] musicEndBytes(int destAddr) {
        // Reuses the brightness packet with 255 in the brightness slot.
        return setBrigtnessBytes(255, destAddr);
    }

    /**
     * 颜色亮度设置数据包组装
     * @param red 红色亮度
     * @param green 绿色亮度
     * @param blue 蓝色亮度
     * @param destAddr 设备地址
     * @return data
     */
    protected static byte[] setRGBBytes(int red, int green, int blue, int destAddr) {
        // The helpers touch separate indexes, so calling setDestAddr first gives the same bytes as
        // in the other builders. Colour channels sit at 11-13 after a fixed 0x04 at index 10, each
        // cut to its low 8 bits.
        byte[] data = new byte[14];
        data = setDestAddr(destAddr, data);
        data = setDefaultVendorID(data);
        data = setSequenceNumber(1, data);
        data[7] = (byte) 0xe2;
        data[10] = 0x04;
        data[11] = (byte) red;
        data[12] = (byte) green;
        data[13] = (byte) blue;
        return data;
    }

    /**
     * 设备地址设置数据包组装
     * @param deviceAddr 设备地址
     * @return data
     */
    protected static byte[] setDeviceAddrBytes(int deviceAddr) {
        // The 12-byte packet goes to destination 0x0000 and puts the new address little-endian at
        // indexes 10-11. Bits above 16 are dropped.
        byte[] data = new byte[12];
        data = setDefaultVendorID(data);
        data = setSequenceNumber(1, data);
        data = setDestAddr(0x0000, data);
        data[7] = (byte) 0xe0;
        byte[] addressData = intToBytes(deviceAddr);
        for (int i = 0; i < 2; i++) {
            data[i + 10] = addressData[i];
        }
        return data;
    }

    /**
     * 获取设备地址
     * @param data 数据包
     * @return 设备地址索引
     */
    protected static int getDeviceAddrFromData(byte[] data) {
        // Reads bytes 3 and 4 little-endian, so data must hold at least 5 bytes. {.., .., ..,
        // 0x11, 0x80} yields 0x8011.
        byte[] addressBytes = new byte[2];
        for (int i = 0; i < addressBytes.length; i++) {
            addressBytes[i] = data[i + 3];
        }
        return bytesToInt(addressBytes);
    }

}

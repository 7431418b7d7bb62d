/*
 * Converts ints and shorts to and from their little-endian bytes for packet fields.
 */
package com.jaldetix.gingyusb.Protocol;

/**
 * Byte order helpers; every value is laid out lowest byte first.
 */
public class Utils {
	public static byte[] intToByteArray(int value){
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	public static int bytesToInt(byte b0, byte b1, byte b2, byte b3){
		// Masking with 0xFF stops a negative byte from sign-extending, so E8 03 00 00 reads as
		// 1000.
		return (b0 & 0xFF) | (b1 & 0xFF) << 8 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 24;
	}

	public static short byteToShort(byte low, byte high){
		return (short) ((low & 0xFF) | (high & 0xFF) << 8);
	}

	public static byte[] shortTobytes(short value){
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}
}

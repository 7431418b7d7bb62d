/*
 * Holds the payload bytes that UsbHelper.bulkData cuts out of a data packet.
 */
package com.jaldetix.gingyusb.Protocol;

public class DataPacket {
	public byte[] Data;
}

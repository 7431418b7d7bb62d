/*
 * Carries the reply code and 32-bit parameter that UsbHelper.SendCmd decodes from a 12-byte reply.
 */
package com.jaldetix.gingyusb.Protocol;

public class ResponsePacket {
	public int Response; // 48 (0x30): the command was accepted
	public int Parameter;
}

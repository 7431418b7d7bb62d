/*
 * Round-trips offsets, gain and exposure through the byte layout and back. It then checks that a
 * copy with bytes 6 and 15 changed is refused, that a 17-byte array is refused, and that a refused
 * array leaves the earlier values intact.
 */
package com.jaldetix.gingyusb.Protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SensorInfoTest {
	@Test
	public void flashLayoutReadsBackAndRejectsBadData() {
		SensorInfo info = new SensorInfo();
		info.setOffset_x((byte) 5);
		info.setOffset_y((byte) -3);
		info.setGain((byte) 200);
		info.setExposure((short) 1000);
		byte[] data = info.GetSensorByteData();
		SensorInfo read = new SensorInfo();
		assertTrue(read.SetSensorInfo(data));
		assertArrayEquals(data, read.GetSensorByteData());
		byte[] wrong = data.clone();
		wrong[6] = 1;
		wrong[15] = 0;
		assertFalse(read.SetSensorInfo(wrong));
		assertFalse(read.SetSensorInfo(new byte[17]));
		assertArrayEquals(data, read.GetSensorByteData());
	}
}

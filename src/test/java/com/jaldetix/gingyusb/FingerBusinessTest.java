/*
 * Tests FingerBusiness against ShadowSensor through the real UsbHelper, and separately tests
 * UsbHelper's packet framing. The handler keeps a copy of every message it gets. Await idles the
 * main looper until a message with the wanted number appears among those copies. The Open helper
 * attaches the sensor, sets the log path and waits for message 2, which the tests treat as open
 * finished.
 */
package com.jaldetix.gingyusb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sensorstub.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class FingerBusinessTest {
	Context context = RuntimeEnvironment.getApplication();
	List<Message> messages = new ArrayList<>();
	FingerBusiness finger = new FingerBusiness(context, new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Copied because the looper recycles a message once handleMessage returns.
			messages.add(Message.obtain(msg));
		}

		// Runs as message 2 is sent.
		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			if (msg.what == 2) {
				exposureOnOpen = finger.GetExposure();
			}
			return super.sendMessageAtTime(msg, uptimeMillis);
		}
	});
	short exposureOnOpen;

	Message Await(int what) throws InterruptedException {
		// Up to 500 rounds 10 ms apart, about five seconds, before giving up.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message msg : messages) {
				if (msg.what == what) {
					return msg;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no message " + what);
	}

	void Open() throws InterruptedException {
		ShadowSensor.attach(context);
		finger.SetLogPath("logs/finger.log");
		assertTrue(finger.Open());
		Await(2);
	}

	@Test
	public void openReadsVersionAndSettings() throws Exception {
		Open();
		Map<?, ?> versionMap = (Map<?, ?>) Await(2).getData().getSerializable("VERSION_MAP");
		// The serial bytes 12 AB 00 05 come back as lowercase hex.
		assertEquals("12ab0005", versionMap.get("DEVICE_SN"));
		assertEquals(ShadowSensor.FIRMWARE, versionMap.get("FIRMWARE_VERSION"));
		// Registers 0x03 and 0x04 start at 0x01 and 0x90, so the exposure read at open is 0x0190,
		// which is 400.
		assertEquals(0x0190, exposureOnOpen);
		assertEquals(0x40, finger.GetGain());
		messages.clear();
		finger.usbHandler.sendEmptyMessage(2);
		Await(2);
	}

	@Test
	public void openNeedsLogPathAndSensor() throws Exception {
		// Open returns false until a log path is set. Once a path is set, Open still returns true
		// for a missing sensor and for a sensor missing register 0x0C, and both failures are
		// reported through message 6.
		assertFalse(finger.Open());
		finger.SetLogPath("logs/finger.log");
		assertTrue(finger.Open());
		assertEquals("Sensor is not found.", Await(6).getData().getString("info"));
		messages.clear();
		ShadowSensor.attach(context);
		ShadowSensor.registers.remove(0x0C);
		assertTrue(finger.Open());
		assertEquals("Device Open failed.", Await(6).getData().getString("info"));
	}

	@Test
	public void captureSendsImageThenTurnsLedOff() throws Exception {
		Open();
		finger.GetRawImage();
		// The image, message 7, must arrive before message 22. The LED is polled for up to a
		// second rather than checked once.
		Message done = Await(22);
		assertEquals("Place your finger.", Await(6).getData().getString("info"));
		Message image = Await(7);
		assertArrayEquals(ShadowSensor.Capture(), image.getData().getByteArray("DATA"));
		assertTrue(messages.indexOf(image) < messages.indexOf(done));
		for (int i = 0; i < 100 && ShadowSensor.led; i++) {
			Thread.sleep(10);
		}
		assertFalse(ShadowSensor.led);
	}

	@Test
	public void setExposureWritesBothRegisters() throws Exception {
		Open();
		// 1000 is 0x03E8, split into a high byte 0x03 and a low byte 0xE8, while 2049 is refused.
		assertTrue(finger.SetExposure((short) 1000));
		assertEquals(0x03, (int) ShadowSensor.registers.get(0x03));
		assertEquals(0xE8, (int) ShadowSensor.registers.get(0x04));
		assertFalse(finger.SetExposure((short) 2049));
	}

	@Test
	public void setGainWritesRegister() throws Exception {
		Open();
		assertTrue(finger.SetGain((short) 200));
		assertEquals(200, (int) ShadowSensor.registers.get(0x70));
		assertEquals(200, finger.GetGain());
		assertFalse(finger.SetGain((short) 256));
	}

	@Test
	public void saveWritesSettingsToFlash() throws Exception {
		Open();
		finger.SetGain((short) 100);
		assertTrue(finger.SaveToFlash());
		assertArrayEquals(finger.mSensor.GetSensorByteData(), ShadowSensor.flash);
	}

	@Test
	public void closeEndsTheConnectionAndLogs() throws Exception {
		Open();
		finger.Close();
		// After Close, commands return false, and a capture still ends with message 22, with the
		// message before the last reporting the lost connection.
		assertFalse(finger.SetGain((short) 100) || finger.SaveToFlash());
		finger.GetRawImage();
		Await(22);
		assertEquals("connection failed.", messages.get(messages.size() - 2).getData().getString("info"));
		String log = new String(Files.readAllBytes(new File(context.getFilesDir(), "logs/finger.log").toPath()));
		assertTrue(log.contains("FingerBusiness OPEN") && log.contains("UsbHelper open") && log.contains("FingerBusiness Close"));
	}

	@Test
	public void packetCheckRejectsBadStartOrChecksum() {
		byte[] packet = UsbHelper.MakePacket(UsbHelper.DATA_START, 2, 2, new byte[] { 1, 2, 3 }, 2);
		assertTrue(UsbHelper.CheckPacket(packet, UsbHelper.DATA_START, 2, 2));
		assertFalse(UsbHelper.CheckPacket(packet, UsbHelper.CMD_START, 2, 2));
		// Byte 5 is the second body byte, so changing it breaks the checksum.
		packet[5]++;
		assertFalse(UsbHelper.CheckPacket(packet, UsbHelper.DATA_START, 2, 2));
	}
}

/*
 * Each answered packet builds its reply at once and replaces any unread one, and the reply waits
 * until the next IN transfer reads it.
 */
package sensorstub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the USB fingerprint sensor, a device that is not rebuilt here: a Robolectric shadow
 * of UsbDeviceConnection whose bulk OUT transfers reach a small simulated sensor and whose bulk IN
 * transfers hand back its waiting reply. It keeps registers, an 18-byte flash, the LED, a serial
 * and a firmware text, and runs commands 1, 0x12, 20, 21, 22 and 99; any other command, an unknown
 * register or a packet with a bad start code or checksum is answered with 0x31.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowSensor extends ShadowUsbDeviceConnection {
	public static final byte[] SERIAL = { 0x12, (byte) 0xAB, 0x00, 0x05 };
	public static final String FIRMWARE = "GFP-2.0.3";
	public static final Map<Integer, Integer> registers = new HashMap<>();
	public static byte[] flash;
	public static volatile boolean led;
	static boolean flashPending;
	static ByteArrayInputStream waiting;

	/** Resets the sensor and plugs it in, with permission granted. */
	public static synchronized void attach(Context context) {
		registers.clear();
		registers.put(0x03, 0x01);
		registers.put(0x04, 0x90);
		registers.put(0x70, 0x40);
		registers.put(0x0C, 0x10);
		registers.put(0x0A, 0x08);
		flash = new byte[18];
		led = false;
		flashPending = false;
		waiting = new ByteArrayInputStream(new byte[0]);
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
		UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
		config.setInterfaces(new Parcelable[] { usbInterface });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0xFFFF, 0x0001, 0, 0, 0, null,
				"Fingerprint sensor", "1.0", new UsbConfiguration[] { config }, null, false, false, false,
				false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return null;
					}
				});
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
	}

	/**
	 * In this stub the timeout is ignored: when no reply is waiting, an IN transfer returns -1 at
	 * once, unlike Android, which waits up to the timeout. An OUT transfer here always reports
	 * every byte as sent.
	 */
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		synchronized (ShadowSensor.class) {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				return waiting.read(buffer, offset, length);
			}
			Receive(Arrays.copyOfRange(buffer, offset, offset + length));
			return length;
		}
	}

	static void Receive(byte[] packet) {
		if (flashPending) { // the data packet that follows command 20
			flashPending = false;
			boolean ok = packet.length == 24 && Valid(packet, 0x5A, 0xA5);
			if (ok) {
				flash = Arrays.copyOfRange(packet, 4, 22);
			}
			Answer(ok ? 0x30 : 0x31, 0, null);
			return;
		}
		if (packet.length != 12 || !Valid(packet, 0x55, 0xAA)) {
			Answer(0x31, 0, null);
			return;
		}
		ByteBuffer fields = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
		int param = fields.getInt(4);
		switch (fields.getShort(8)) {
		case 1:
			Answer(0x30, 0, ByteBuffer.allocate(24).put(SERIAL).put(new byte[4]).put(FIRMWARE.getBytes()).array());
			break;
		case 0x12:
			led = param != 0;
			Answer(0x30, 0, null);
			break;
		case 20:
			flashPending = true;
			break;
		case 21:
			Integer value = registers.get(param);
			Answer(value == null ? 0x31 : 0x30, value == null ? 0 : value, null);
			break;
		case 22:
			boolean known = registers.containsKey(param >>> 16);
			if (known) {
				registers.put(param >>> 16, param & 0xFF);
			}
			Answer(known ? 0x30 : 0x31, 0, null);
			break;
		case 99:
			Answer(0x30, 0, Capture());
			break;
		default:
			Answer(0x31, 0, null);
		}
	}

	/** A ridge pattern whose brightness follows the exposure and gain registers. */
	public static byte[] Capture() {
		int exposure = registers.get(0x03) << 8 | registers.get(0x04);
		int level = Math.min(255, exposure * registers.get(0x70) / 256);
		byte[] image = new byte[240 * 192];
		for (int i = 0; i < image.length; i++) {
			int x = i % 240;
			int y = i / 240;
			image[i] = (byte) (level * (1 + Math.sin(x / 2.5 + 3 * Math.sin(y / 20.0))) / 2);
		}
		return image;
	}

	static void Answer(int code, int param, byte[] data) {
		ByteBuffer fields = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putInt(param).putShort((short) code);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(Packet(0x55, 0xAA, fields.array()));
		if (data != null) {
			out.writeBytes(Packet(0x5A, 0xA5, data));
		}
		waiting = new ByteArrayInputStream(out.toByteArray());
	}

	static byte[] Packet(int start0, int start1, byte[] body) {
		ByteBuffer packet = ByteBuffer.allocate(body.length + 6).order(ByteOrder.LITTLE_ENDIAN);
		packet.put((byte) start0).put((byte) start1).putShort((short) 1).put(body);
		return packet.putShort((short) Sum(packet.array(), body.length + 4)).array();
	}

	/** Start code, device id 1 and checksum as this sensor would have made them. */
	static boolean Valid(byte[] packet, int start0, int start1) {
		return Arrays.equals(packet, Packet(start0, start1, Arrays.copyOfRange(packet, 4, packet.length - 2)));
	}

	static int Sum(byte[] bytes, int len) {
		int sum = 0;
		for (int i = 0; i < len; i++) {
			sum += bytes[i] & 0xFF;
		}
		return sum;
	}
}

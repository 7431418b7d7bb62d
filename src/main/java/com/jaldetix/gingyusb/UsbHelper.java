/*
 * The constructor picks the first attached device with an interface that holds both a bulk IN and
 * a bulk OUT endpoint. It then opens that device through the handler, or after a permission
 * broadcast. Every later exchange goes through Transfer on the shared connection: SendCmd writes a
 * command and an optional data packet, then reads a 12-byte reply, and bulkData reads one data
 * packet. SetLogPath must come first, because opening, closing and failed transfers all write to
 * fileLog.
 */
package com.jaldetix.gingyusb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.jaldetix.gingyusb.Protocol.DataPacket;
import com.jaldetix.gingyusb.Protocol.ResponsePacket;
import com.jaldetix.gingyusb.Protocol.Utils;

import java.util.Arrays;

/**
 * The USB link to the sensor: message 0 to the handler once it is open, 9 when there is none or it
 * can't be opened. Packets: start code, device id, body, then the sum of the bytes before it, each
 * field lowest byte first.
 */
public class UsbHelper {
	static final String ACTION_USB_PERMISSION = "com.jaldetix.gingyusb.USB_PERMISSION";
	/**
	 * Written lowest byte first, so a command packet starts 0x55 0xAA and a data packet, using
	 * DATA_START, starts 0x5A 0xA5.
	 */
	static final int CMD_START = 0xAA55;
	static final int DATA_START = 0xA55A;
	static final int DEVICE_ID = 1;
	static final int TIMEOUT = 3000;
	Context context;
	Handler handler;
	fileHelp fileLog;
	UsbManager manager;
	UsbDevice device;
	UsbInterface usbInterface;
	UsbEndpoint epIn;
	UsbEndpoint epOut;
	UsbDeviceConnection connection;
	BroadcastReceiver permissionReceiver;
	/**
	 * These field sizes apply to data packets only; command packets and replies always use a
	 * 2-byte start code, id and checksum. Sizes above 4 make MakePacket throw, because the arrays
	 * it copies from hold only 4 bytes.
	 */
	int startLen = 2;
	int idLen = 2;
	int checkLen = 2;

	public UsbHelper(Context c, Handler h) {
		context = c;
		handler = h;
		manager = (UsbManager) c.getSystemService(Context.USB_SERVICE);
		for (UsbDevice d : manager.getDeviceList().values()) {
			// The device == null test ends the search at the first matching interface and also
			// skips every later device.
			for (int i = 0; i < d.getInterfaceCount() && device == null; i++) {
				FindEndpoints(d, d.getInterface(i));
			}
		}
		if (device == null) {
			handler.sendEmptyMessage(9);
		} else if (manager.hasPermission(device)) {
			// Runs once the caller has set the log path.
			handler.post(this::OpenDevice);
		} else {
			// Only a granted permission opens the device; a refusal sends no message to the
			// handler.
			permissionReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context ctx, Intent intent) {
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						OpenDevice();
					}
				}
			};
			context.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION),
					Context.RECEIVER_NOT_EXPORTED);
			Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
			manager.requestPermission(device,
					PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
		}
	}

	void FindEndpoints(UsbDevice d, UsbInterface intf) {
		UsbEndpoint in = null;
		UsbEndpoint out = null;
		for (int i = 0; i < intf.getEndpointCount(); i++) {
			UsbEndpoint ep = intf.getEndpoint(i);
			if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
				continue;
			}
			if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
				in = ep;
			} else {
				out = ep;
			}
		}
		if (in != null && out != null) {
			device = d;
			usbInterface = intf;
			epIn = in;
			epOut = out;
		}
	}

	void OpenDevice() {
		connection = manager.openDevice(device);
		// Claiming with force true detaches any kernel driver. On failure connection is cleared,
		// so later Transfer calls fail at once.
		if (connection == null || !connection.claimInterface(usbInterface, true)) {
			fileLog.writeLog("UsbHelper open failed");
			connection = null;
			handler.sendEmptyMessage(9);
			return;
		}
		fileLog.writeLog("UsbHelper open " + device.getDeviceName());
		handler.sendEmptyMessage(0);
	}

	public void SetLogPath(String sPath) {
		fileLog = new fileHelp(context, sPath);
	}

	public void SetExtraDataLen(int startCodeLen, int deviceIdLen, int checksumLen) {
		startLen = startCodeLen;
		idLen = deviceIdLen;
		checkLen = checksumLen;
	}

	public ResponsePacket SendCmd(short cmd, int param) {
		return SendCmd(cmd, param, null);
	}

	public ResponsePacket SendCmd(short cmd, int param, byte[] data) {
		// The 6-byte body is the parameter followed by the command. For example, command 21 with
		// parameter 3 gives 03 00 00 00 15 00, which is framed into a 12-byte packet.
		byte[] body = Arrays.copyOf(Utils.intToByteArray(param), 6);
		System.arraycopy(Utils.shortTobytes(cmd), 0, body, 4, 2);
		byte[] reply = new byte[12];
		// The steps run in order and stop at the first failure: the command, the data packet if
		// one is given, the reply read, then the reply framing check. A failure at any step yields
		// null.
		if (!Transfer(epOut, MakePacket(CMD_START, 2, 2, body, 2))
				|| data != null && !Transfer(epOut, MakePacket(DATA_START, startLen, idLen, data, checkLen))
				|| !Transfer(epIn, reply) || !CheckPacket(reply, CMD_START, 2, 2)) {
			return null;
		}
		ResponsePacket rec = new ResponsePacket();
		rec.Parameter = Utils.bytesToInt(reply[4], reply[5], reply[6], reply[7]);
		rec.Response = Utils.byteToShort(reply[8], reply[9]);
		return rec;
	}

	public DataPacket bulkData(int len) {
		byte[] packet = new byte[startLen + idLen + len + checkLen];
		if (!Transfer(epIn, packet) || !CheckPacket(packet, DATA_START, startLen, checkLen)) {
			return null;
		}
		DataPacket data = new DataPacket();
		data.Data = Arrays.copyOfRange(packet, startLen + idLen, startLen + idLen + len);
		return data;
	}

	public void Close() {
		if (connection != null) {
			connection.releaseInterface(usbInterface);
			connection.close();
			connection = null;
		}
		if (permissionReceiver != null) {
			context.unregisterReceiver(permissionReceiver);
			permissionReceiver = null;
		}
		fileLog.writeLog("UsbHelper close");
	}

	/**
	 * Moves the whole buffer over as many bulk transfers as that takes; false when one fails.
	 */
	boolean Transfer(UsbEndpoint ep, byte[] buf) {
		// bulkTransfer may move fewer bytes than asked, so the loop resumes at done. A missing
		// connection counts as a failed transfer.
		for (int done = 0, n; done < buf.length; done += n) {
			n = connection == null ? -1 : connection.bulkTransfer(ep, buf, done, buf.length - done, TIMEOUT);
			if (n <= 0) {
				fileLog.writeLog("UsbHelper bulkTransfer failed: " + done + " of " + buf.length);
				return false;
			}
		}
		return true;
	}

	/**
	 * Each header field takes the low bytes of its value, and the checksum is the low cLen bytes
	 * of the sum of every byte before it. For DATA_START with sizes 2 and 2 and body 1 2 3, the
	 * bytes 5A A5 01 00 01 02 03 sum to 262, written as 06 01.
	 */
	static byte[] MakePacket(int start, int sLen, int iLen, byte[] body, int cLen) {
		byte[] packet = new byte[sLen + iLen + body.length + cLen];
		int end = packet.length - cLen;
		System.arraycopy(Utils.intToByteArray(start), 0, packet, 0, sLen);
		System.arraycopy(Utils.intToByteArray(DEVICE_ID), 0, packet, sLen, iLen);
		System.arraycopy(body, 0, packet, sLen + iLen, body.length);
		System.arraycopy(Utils.intToByteArray(Sum(packet, end)), 0, packet, end, cLen);
		return packet;
	}

	/**
	 * The device id is never compared; only the start code and a checksum recomputed over the
	 * bytes before it are checked.
	 */
	static boolean CheckPacket(byte[] packet, int start, int sLen, int cLen) {
		int end = packet.length - cLen;
		return Arrays.equals(Arrays.copyOf(packet, sLen), Arrays.copyOf(Utils.intToByteArray(start), sLen))
				&& Arrays.equals(Arrays.copyOfRange(packet, end, packet.length),
						Arrays.copyOf(Utils.intToByteArray(Sum(packet, end)), cLen));
	}

	static int Sum(byte[] bytes, int len) {
		int sum = 0;
		for (int i = 0; i < len; i++) {
			sum += bytes[i] & 0xFF;
		}
		return sum;
	}
}

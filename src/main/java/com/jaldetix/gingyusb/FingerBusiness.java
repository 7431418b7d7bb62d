/*
 * Drives a USB fingerprint sensor through UsbHelper and reports every outcome to the caller's
 * Handler as Messages. SetLogPath must come before Open, because Open refuses to start without a
 * log file. Open creates the UsbHelper, which reports back through usbHandler. On code 0 a
 * background OPEN task reads the device info block and the sensor registers, fills mSensor and
 * moduleInfo, and posts code 2. Capture, exposure and gain calls use those two fields, so they
 * assume that step succeeded. Response 48 is the only reply treated as success.
 */
package com.jaldetix.gingyusb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jaldetix.gingyusb.Protocol.DataPacket;
import com.jaldetix.gingyusb.Protocol.ModuleInfo;
import com.jaldetix.gingyusb.Protocol.ResponsePacket;
import com.jaldetix.gingyusb.Protocol.SensorInfo;
import com.jaldetix.gingyusb.Protocol.Utils;

import java.util.HashMap;

public class FingerBusiness {
	final String TAG = "FingerBusiness";
	fileHelp fileLog;
	Context context;
	UsbHelper theUsb;
	String sLogPath;
	Handler pHandler;
	String sVersion = "Ver.1.0.1";
	public int safety ;
	public int BIN = 2;
	public int exit = 0;
	public boolean isModuleInfoSupport = false;

	public ModuleInfo moduleInfo;
	
	public SensorInfo mSensor;
	
	/**
	 * h receives code 2 (VERSION_MAP), 6 (text under "info"), 7 (image bytes under "DATA"), 22
	 * (capture finished) and the USB init messages forwarded by usbHandler.
	 */
	public FingerBusiness(Context c, Handler h) {
		context = c;
		pHandler = h;		
	}

	public String GetVersion() {
		return sVersion;
	}

	public void SetLogPath(String sPath) {
		sLogPath = sPath;
		fileLog = new fileHelp(context, sLogPath);
	}

	/**
	 * A true result only means the helper was created; the device connection continues
	 * asynchronously through usbHandler.
	 */
	public boolean Open() {
		if (fileLog == null) {
			return false;
		}

		theUsb = new UsbHelper(context, usbHandler);
		theUsb.SetLogPath(sLogPath);
		theUsb.SetExtraDataLen(2, 2, 2);

		return true;
	}

	/**
	 * Requires a prior successful Open, since both fileLog and theUsb are dereferenced.
	 */
	public void Close() {
		fileLog.writeLog("FingerBusiness Close");
		theUsb.Close();
	}

	/**
	 * Returns at once; the image arrives later as a code 7 message, followed by code 22.
	 */
	public void GetRawImage() {
		fileLog.writeLog("FingerBusiness GetRawImage");
		new Thread(new GetRawImage()).start();
	}
	
	/**
	 * Values outside 0..2048 return false without touching the device. The cached mSensor value is
	 * updated before the writes, so it holds the new exposure even when a write fails. &= is not
	 * short-circuit, so the low byte is still sent to register 0x04 after the high-byte write to
	 * 0x03 fails.
	 */
	public boolean SetExposure(short exposure) {					
		if(exposure >= 0 && exposure <= 2048){
			boolean bRet;
			mSensor.setExposure(exposure);						
			bRet = SetReg((byte)0x03, mSensor.getExposure_High());
			bRet &= SetReg((byte)0x04, mSensor.getExposure_Low());
			if(bRet != true){
				return false;
			}
			else{
				return true;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * The cast stores values above 127 as negative bytes, for example 200 becomes -56; GetGain
	 * undoes this.
	 */
	public boolean SetGain(short gain){		
		if(gain >= 0 && gain <=255){
			mSensor.setGain((byte)gain);		
			boolean bRet = SetReg((byte)0x70,(byte)gain);
			if(bRet != true){
				return false;
			}
			else
				return true;
		}else{
			return false;
		}
	}
	
	public short GetExposure(){		
		return mSensor.getExposure();
	}
	
	public short GetGain(){		
		// Masking restores the unsigned value: byte -56 & 0xFF gives 200.
		return (short) (mSensor.getGain() & 0xFF);
	}
	
	/**
	 * Persists the 18-byte block built by SensorInfo with command 20.
	 */
	public boolean SaveToFlash(){
		return WriteToFlash(mSensor.GetSensorByteData());
	}	

	void LED_ONOFF(int para) {	
		theUsb.SendCmd((short) 0x12, para);// LED on/off
	}

	void BackMessage(String strMessage) {
		Message msg = new Message();
		msg.what = 6;
		Bundle bundle = new Bundle();
		bundle.putString("info", strMessage);
		msg.setData(bundle);
		pHandler.sendMessage(msg);
	}

	/**
	 * Runs on its own thread. A NullPointerException from a missing moduleInfo or a null response
	 * is reported as "connection failed." The finally block always posts code 22, turns the LED
	 * off and resets BIN and exit, whether capture succeeded or not.
	 */
	class GetRawImage implements Runnable {
		public void run() {
			try {
				LED_ONOFF(1);
				BackMessage("Place your finger.");
				Message msg = new Message();
				Bundle bundle = new Bundle();
				msg.what = 7;
				double stime = System.currentTimeMillis();
				// GetLiveImage may return null, in which case "DATA" holds null in the code 7
				// message.
				bundle.putByteArray("DATA", GetLiveImage());
				double TotalTime = System.currentTimeMillis() - stime;
				Log.d(TAG, "GetLiveImage totaltime : " + TotalTime + "ms");
				fileLog.writeLog("FingerBusiness GetLiveImage Done");
				
				msg.setData(bundle);
				pHandler.sendMessage(msg);
			} catch (NullPointerException e) {
				BackMessage("connection failed.");
			} finally {
				Message msg1 = new Message();
				msg1.what = 22;
				pHandler.sendMessage(msg1);
				LED_ONOFF(0);
				BIN = 2;
				exit = 0;
			}
		}
	}

	/**
	 * Sends command 1 with parameter 1. On response 48 it reads a 24-byte info block; any other
	 * response is reported with its codes and then also ends as "Device Open failed."
	 */
	class OPEN implements Runnable {
		short cmd = 1;
		short UsbInternalCheck = 0x03;
		int para = 1;

		public void run() {
			fileLog.writeLog("FingerBusiness OPEN");
			DataPacket InfoData = null;
			ResponsePacket rec = theUsb.SendCmd(cmd, para);

			if (rec == null) {
				BackMessage("open rec null...");
				return;
			}

			if (rec.Response == 48) {
				InfoData = theUsb.bulkData(24);
			} else {
				fileLog.writeLog("FingerBusiness"+String.format(
						"Response: %d Parameter: %d", rec.Response,
						rec.Parameter));
				BackMessage(String.format("Response: %d Parameter: %d",
						rec.Response, rec.Parameter));
			}

			// 1. get device version
			if (InfoData == null) { // USB connection failed
				BackMessage("Device Open failed.");
			} else { // USB connection success
				HashMap<String, String> versionMap = generateProductInfo(InfoData);// get version information

				// A failed register read aborts here before moduleInfo is set, so later captures
				// throw and report "connection failed."
				mSensor = GetSensorDefaultValue();
				if (mSensor == null) {
					BackMessage("Device Open failed.");
					return;
				}
				// Fixed geometry: a raw image is 240 * 192 = 46080 bytes.
				moduleInfo = new ModuleInfo();
				moduleInfo.EnrollCount = 3;
				moduleInfo.MaxRecordCount = 200;
				moduleInfo.RawImageWidth = 240;
				moduleInfo.RawImageHeight = 192;
				moduleInfo.CaptureImageWidth = 240;
				moduleInfo.CaptureImageHeight = 192;
				moduleInfo.TemplateSize = 498;

				Message msg = new Message();
				Bundle bundle = new Bundle();
				msg.what = 2;
				bundle.putSerializable("VERSION_MAP", versionMap);
				msg.setData(bundle);
				pHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Sends command 99 and bulk-reads one raw frame. Returns null when the response is not 48 or
	 * the bulk read yields nothing; a null response throws.
	 */
	byte[] GetLiveImage() throws NullPointerException {
		DataPacket GetImageData = null;

		int dataSize = moduleInfo.RawImageWidth * moduleInfo.RawImageHeight; // 240 * 192
		byte[] rec = null;
		ResponsePacket GetImageResponse = theUsb.SendCmd(
				(short) 99, 0);
		if (GetImageResponse.Response == 48) {
			GetImageData = theUsb.bulkData(dataSize);
		}
		if (GetImageData != null) {
			rec = GetImageData.Data;
		}
		
		return rec;
	}
	
	boolean WriteToFlash(byte[] data_array) {
		ResponsePacket oResponse = theUsb.SendCmd(
				(short) 20, 0x00, data_array);
		if (oResponse != null && oResponse.Response == 48) {
			return true;
		}
		return false;
	}

	/**
	 * Command 21 with the register address. On success the reply parameter is split into bytes,
	 * and callers use only element 0.
	 */
	byte[] GetReg(byte reg_addr) {
		ResponsePacket oRegResponse = theUsb.SendCmd(
				(short) 21, reg_addr);
		if (oRegResponse != null && oRegResponse.Response == 48) {
			return Utils.intToByteArray(oRegResponse.Parameter);
		}
		return null;
	}

	/**
	 * Value and address are packed into the single int parameter of command 22, with zero bytes
	 * between them.
	 */
	boolean SetReg(byte reg_addr, byte reg_value) {
		byte[] param_data = new byte[4];
		param_data[0] = reg_value;
		param_data[1] = 0x00;
		param_data[2] = reg_addr;
		param_data[3] = 0x00;
		int param = Utils.bytesToInt(param_data[0], param_data[1],
				param_data[2], param_data[3]);
		ResponsePacket oRegResponse = theUsb.SendCmd(
				(short) 22, param);
		if (oRegResponse != null && oRegResponse.Response == 48) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * new Handler() binds to the Looper of the thread that constructs FingerBusiness, so these
	 * callbacks run there.
	 */
	@SuppressLint("HandlerLeak")
	Handler usbHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.e(TAG, "USB handler start" + msg.what);
			switch (msg.what) {
			case 0:// USB_PERMISSION
				fileLog.writeLog("FingerBusiness USBPermission");

				// USB I/O runs on a new thread so the handler thread is not blocked.
				new Thread(new OPEN()).start();
				break;
			case 2:// USBINIt
				fileLog.writeLog("FingerBusiness USBINI");
				// A copy is sent because the incoming Message is still being dispatched and cannot
				// be queued again.
				pHandler.sendMessage(Message.obtain(msg));
				break;
			case 9: // no device
				fileLog.writeLog("FingerBusiness USB Device is not found.");
				BackMessage("Sensor is not found.");
				break;
			default:
				Log.e(TAG, "Default event happen");
				break;
			}
		}
	};
	
	/**
	 * Null when a register read fails.
	 */
	SensorInfo GetSensorDefaultValue(){
		// All five reads are issued before any result is checked; only the first byte of each
		// reply is used.
		SensorInfo oSensor = new SensorInfo();
		byte[] exposure_h = GetReg((byte) 0x03);
		byte[] exposure_l = GetReg((byte) 0x04);
		byte[] gain = GetReg((byte) 0x70);
		byte[] x_offset_l = GetReg((byte) 0x0C);
		byte[] y_offset_l = GetReg((byte) 0x0A);
		if (exposure_h == null || exposure_l == null || gain == null || x_offset_l == null || y_offset_l == null) {
			return null;
		}
		
		oSensor.setExposure(exposure_h[0], exposure_l[0]);
		oSensor.setGain(gain[0]);
		oSensor.setOffset_x(x_offset_l[0]);
		oSensor.setOffset_y(y_offset_l[0]);
		
		return oSensor;
	}
	
	/**
	 * Expects at least 24 bytes: bytes 0-3 become the serial as lowercase hex, bytes 4-7 are
	 * skipped, and bytes 8-23 hold the firmware text.
	 */
	private HashMap<String, String> generateProductInfo(DataPacket dataPack) {
		HashMap<String, String> versionMap;
		if (dataPack == null) {
			return null;
		}
		byte[] info = null;
		byte[] sn_bytes = new byte[4];
		byte[] version_bytes = new byte[16];
		StringBuffer FirmwareVersion = new StringBuffer();
		StringBuffer DeviceSN = new StringBuffer();

		/***************************************************************/
		/*************************** DeviceSN ***************************/
		/***************************************************************/
		info = dataPack.Data;
		for (int i = 0; i < 4; i++) {
			sn_bytes[i] = info[i];
		}
		for (byte b : sn_bytes) {
			// For example, bytes 0x1A 0x02 0xFF 0x00 give "1a02ff00".
			DeviceSN.append(String.format("%02x", b));
		}

		/*******************************************************************/
		/*********************************FirmwareVersion********************/
		/*******************************************************************/
		for (int i = 0; i < 16; i++) {
			version_bytes[i] = info[8 + i];
		}
		// Decoded with the platform default charset; the zero padding is left out.
		FirmwareVersion.append(new String(version_bytes).replace("\0", ""));

		/***************************Final Result*****************************/
		versionMap = new HashMap<String, String>();
		versionMap.put("FIRMWARE_VERSION", FirmwareVersion.toString());
		versionMap.put("DEVICE_SN", DeviceSN.toString());
		return versionMap;
	}
}

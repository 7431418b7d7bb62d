/*
 * Holds the sensor's offsets, gain and exposure and converts them to and from an 18-byte block:
 * offsets at 0 and 1, gain at 6, exposure high and low at 7 and 8, and a marker at 14 and 15.
 * Exposure is kept both as a short and as its two bytes, and both setExposure overloads update all
 * three so they agree.
 */
package com.jaldetix.gingyusb.Protocol;

public class SensorInfo {
	private byte offset_x; //camera x offset
	private byte offset_y; //camera y offset
	private byte gain;   //camera gain
	private byte exposure_low; //setting exposure lower value 
	private byte exposure_high;//setting exposure higher value
	private short exposure;    //setting exposure total value
	
	private final int data_len = 18; //sensor data array len
	
	public SensorInfo(){
	}
	
	public byte getOffset_x(){
		return offset_x;
	}
	
	public void setOffset_x(byte offset_x){
		this.offset_x = offset_x;
	}
	
	public byte getOffset_y(){
		return offset_y;
	}
	
	public void setOffset_y(byte offset_y){
		this.offset_y = offset_y;
	}
	
	public int getDataLen(){
		return data_len;
	}
	
	public short getExposure(){
		return exposure;
	}
	
	public void setExposure(byte high_byte, byte low_byte){
		this.exposure_low = low_byte;
		this.exposure_high = high_byte;		
		this.exposure = Utils.byteToShort(exposure_low, exposure_high);
	}
	
	public void setExposure(short exposure){
		byte[] tmp = Utils.shortTobytes(exposure);
		this.exposure_low = tmp[0];
		this.exposure_high = tmp[1];
		this.exposure = exposure;
	}
	
	public byte getExposure_Low(){
		return exposure_low;
	}
	
	public byte getExposure_High(){
		return exposure_high;
	}
	
	public byte getGain(){
		return gain;
	}
	
	public void setGain(byte gain){
		this.gain = gain;
	}
	
	/**
	 * Wrong length or a missing marker returns false and leaves every field unchanged; null input
	 * throws.
	 */
	public boolean SetSensorInfo(byte[] byte_data){
		if (byte_data.length != data_len){
			return false;
		}
		
		if (!(byte_data[14] == 0x47) || !(byte_data[15] == 0x47))
		{
			return false;
		}
		
		offset_x = byte_data[0];
		offset_y = byte_data[1];
		gain = byte_data[6];
		exposure_high = byte_data[7];
		exposure_low = byte_data[8];
		this.exposure = Utils.byteToShort(exposure_low, exposure_high);
		
		return true;
	}

	public byte[] GetSensorByteData(){				
		// Bytes never assigned below stay zero.
		byte[] outArray = new byte[data_len];
		outArray[0] = offset_x;
		outArray[1] = offset_y;
		outArray[6] = gain; 
		outArray[7] = exposure_high;
		outArray[8] = exposure_low;
		// 'G' 'G' marker
		outArray[14] = 0x47;
		outArray[15] = 0x47; 
		
		return outArray;
	}
}

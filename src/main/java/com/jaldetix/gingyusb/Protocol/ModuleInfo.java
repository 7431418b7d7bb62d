/*
 * Plain field holder for a module's enroll and record counts, its image sizes and its template
 * size.
 */
package com.jaldetix.gingyusb.Protocol;

public class ModuleInfo {
	public int EnrollCount;
	public int MaxRecordCount;
	public int RawImageWidth;
	public int RawImageHeight;
	public int CaptureImageWidth;
	public int CaptureImageHeight;
	public int TemplateSize;
}

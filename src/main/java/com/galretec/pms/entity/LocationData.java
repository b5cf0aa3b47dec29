/*
 * Mutable record of one location fix: address parts, type flags, accuracy, heading and
 * coordinates. Latitude and longitude start at 0.0 until set.
 */
package com.galretec.pms.entity;

public class LocationData {
	public String locateType;
	public String address;
	public String province;
	public String city;
	public String district;
	public String message;
	public int locationType;// 定位结果类型
	public String obtainTime;
	public int flag;// 定位类型标示
	public float radius;// 精度
	public double latitude = 0.0;
	public double longitude = 0.0;
	public float direction;
}

/*
 * Mutable holder that pairs a scanned Bluetooth device's name with its address, both plain strings
 * stored without checks.
 */
package com.gardanex.watermaster.model;

/**
 * 扫描到的蓝牙设备：名称和地址
 */
public class BTDeviceInfo {
	private String name;
	private String address;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}

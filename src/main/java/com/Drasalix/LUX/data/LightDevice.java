/*
 * Represents one light or a group of lights. addLightDevice adds a member unless one with the same
 * Bluetooth address is already there.
 */
package com.Drasalix.LUX.data;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class LightDevice {
	public BluetoothDevice btDevice;
	// 如果是灯组ldList才有值
	public List<LightDevice> ldList = new ArrayList<LightDevice>();
	// 组和灯共用
	public boolean isGroup = false;
	public boolean isConnect = false;
	// 单灯开关
	public boolean isOn = true;
	// 单灯才有该参数
	public DatabaseHelper.LightData ld;
	// 组才有该参数
	public DatabaseHelper.GroupData gd;

	// 添加
	public boolean addLightDevice(LightDevice ld) {
		// 条件1不能重复添加
		for (LightDevice ldv : ldList) {
			// Returns false on a duplicate address; otherwise the list add returns true.
			if (ldv.btDevice.getAddress().equals(ld.btDevice.getAddress())) {
				return false;
			}
		}

		// 添加，将灯加入灯组区中
		return ldList.add(ld);
	}
}

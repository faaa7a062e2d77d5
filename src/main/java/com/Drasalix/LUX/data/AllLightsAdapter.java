/*
 * Feeds a grid of lights and light groups from the data list to an Android list view. Each entry
 * is either a single light with its Bluetooth device or a group whose member lights sit in ldList.
 * The connection methods match entries by Bluetooth address, against
 * BluetoothLeService.addressList or a supplied list, and set isConnect flags. getView turns those
 * flags into highlighted or plain icons.
 */
package com.Drasalix.LUX.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Drasalix.LUX.R;
import com.Drasalix.LUX.service.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;

public class AllLightsAdapter extends BaseAdapter {

	// 组显示和单灯显示需要分别注意
	// 所有设备
	public static List<LightDevice> allDevices = new ArrayList<LightDevice>();
	private Context context = null;
	private LayoutInflater inflater = null;
	public List<LightDevice> data = new ArrayList<LightDevice>();

	public AllLightsAdapter(Context ctx) {
		this.context = ctx;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	public void clearAllDevice() {
		// The index advances only when an entry is kept, because removing at i shifts the next
		// entry into i. Groups stay but lose all their members, and single lights are removed.
		for (int i = 0; i < data.size();) {
			LightDevice dv = data.get(i);
			if (dv.isGroup) {
				dv.ldList.clear();
				i++;
			} else {
				data.remove(i);
			}
		}
	}

	// 清除所有已断开的设备
	public void clearAllNoConnectDevice() {
		for (int i = 0; i < data.size();) {
			LightDevice dv = data.get(i);
			if (dv.isGroup) {
				// Uses the same keep-or-remove index pattern as the outer loop. Group entries
				// themselves are never removed, even when left empty.
				for (int j = 0; j < dv.ldList.size();) {
					LightDevice ldv = dv.ldList.get(j);
					if (!BluetoothLeService.addressList.contains(ldv.btDevice
							.getAddress())) {
						dv.ldList.remove(j);
					} else {
						j++;
					}
				}
				i++;
			} else {
				if (BluetoothLeService.addressList.contains(dv.btDevice
						.getAddress())) {
					i++;
				} else {
					data.remove(i);
				}
			}
		}
	}

	// 设备连接状态改变
	public void deviceConnectStateChange(boolean isConnect, String address) {
		// A group's flag is written only while it is false, so a connecting member marks the group
		// connected but a disconnecting member leaves it set. The break in the single-light branch
		// ends the whole scan, while the break in the group branch ends only that group's member
		// loop.
		for (LightDevice dv : data) {
			if (dv.isGroup) {
				for (LightDevice cdv : dv.ldList) {
					if (address.equals(cdv.btDevice.getAddress())) {
						if (!dv.isConnect) {
							dv.isConnect = isConnect;
						}
						cdv.isConnect = isConnect;
						break;
					}
				}
			} else {
				if (address.equals(dv.btDevice.getAddress())) {
					dv.isConnect = isConnect;
					break;
				}
			}
		}
	}

	// 设备连接状态改变
	public void deviceAllConnectStateChange(List<String> alladdress) {
		// Every flag is reset first, so only addresses in alladdress end up connected. For
		// example, with a group of A and B and the list [B], the group and B become true and A
		// stays false.
		for (LightDevice dv : data) {
			if (dv.isGroup) {
				for (LightDevice cdv : dv.ldList) {
					cdv.isConnect = false;
				}
			}
			dv.isConnect = false;
		}
		for (String address : alladdress) {
			deviceConnectStateChange(true, address);
		}
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a new view stores its holder as its tag, so later calls skip the
		// findViewById lookups.
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.home_grid_item, null);
			holder.img = (ImageView) convertView
					.findViewById(R.id.homeGridViewItemImg);
			holder.text = (TextView) convertView
					.findViewById(R.id.homeGridViewItemText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		LightDevice ld = data.get(position);
		if (ld.isGroup) {
			if (ld.gd != null) {
				holder.text.setText(ld.gd.groupname);
			} else {
				holder.text.setText("group");
			}
			if (ld.isConnect) {
				holder.img.setImageResource(R.drawable.light_group_hl);
			} else {
				holder.img.setImageResource(R.drawable.light_group);
			}
		} else {
			if (ld.ld != null) {
				holder.text.setText(ld.ld.name);
			} else {
				holder.text.setText("light");
			}
			if (ld.isConnect) {
				holder.img.setImageResource(R.drawable.light_hl);
			} else {
				holder.img.setImageResource(R.drawable.light);
			}
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView img;
		TextView text;
	}

	public void addDevice(LightDevice light) {
		data.add(light);
	}

	// 返回所有灯和灯组下的灯
	public String[] getAllDevices() {
		// Group entries are replaced in place by their members. For data [L1, G(L2, L3)] the
		// result is the addresses of L1, L2 and L3, in that order.
		allDevices.clear();
		for (LightDevice ld : data) {
			if (ld.isGroup) {
				for (LightDevice ldv : ld.ldList) {
					allDevices.add(ldv);
				}
			} else {
				allDevices.add(ld);
			}
		}
		String[] allDevicesAddress = new String[allDevices.size()];
		for (int i = 0; i < allDevices.size(); i++) {
			allDevicesAddress[i] = allDevices.get(i).btDevice.getAddress();
		}
		return allDevicesAddress;
	}

	public LightDevice hasGroup(int groupId) {
		for (LightDevice ld : data) {
			if (ld.isGroup) {
				// Reads gd from every group entry and returns the first group whose id matches, or
				// null if none does.
				if (ld.gd.id == groupId) {
					return ld;
				}
			}
		}
		return null;
	}

	public LightDevice getLightDevice(int position) {
		// Out-of-range positions, including negative ones, give null instead of throwing.
		return (position >= 0 && position < data.size()) ? data.get(position)
				: null;
	}
}

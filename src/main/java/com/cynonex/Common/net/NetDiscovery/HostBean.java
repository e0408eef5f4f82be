/*
 * Describes a host found on the network as a Parcelable so it can travel between components in a
 * Parcel. writeToParcel and readFromParcel handle the fields in the same order: type, version,
 * five strings, port, state, two maps and two lists. A Parcel is read positionally, so adding or
 * reordering a field means changing both methods together. CREATOR rebuilds instances through the
 * Parcel constructor.
 */
package com.cynonex.Common.net.NetDiscovery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 主机信息
 */
public class HostBean implements Parcelable {

	/**
	 * The default state value of 0 equals STATE_OFFLINE.
	 */
	public static final int STATE_OFFLINE = 0;
	public static final int STATE_ONLINE = 1;
	public static final int STATE_BUSY = 2;

	/**
	 * Required by Parcelable to rebuild a HostBean from a Parcel and to create typed arrays.
	 */
	public static final Creator<HostBean> CREATOR = new Creator<HostBean>() {
		@Override
		public HostBean createFromParcel(Parcel in) {
			return new HostBean(in);
		}

		@Override
		public HostBean[] newArray(int size) {
			return new HostBean[size];
		}
	};

	// 主机类型
	public int type = 1;
	// 主机版本
	public int version = 1;
	// 主机状态
	public int state = 0;
	// 主机服务端口
	public int port = 0;
	// 主机IP地址
	public String ipAddress = null;
	// 主机名称
	public String hostName = null;
	// 主机的MAC地址
	public String macAddress = "00:00:00:00:00:00";
	// 运行平台
	public String platform = "Unknown";
	// 运行实体的型号
	public String model = "Unknown";
	// 各种连接用的端口
	public HashMap<Integer, String> portMap = null;
	// 运行时 一些额外信息
	public HashMap<Integer, String> extraInfoMap = null;
	// 兼容的命令列表
	public ArrayList<Integer> codeList = null;
	// 标签列表
	public ArrayList<Integer> tagList = null;

	public HostBean() {

	}

	private void readFromParcel(Parcel in) {

		type = in.readInt();
		version = in.readInt();
		ipAddress = in.readString();
		hostName = in.readString();
		macAddress = in.readString();
		platform = in.readString();
		model = in.readString();
		port = in.readInt();
		state = in.readInt();

		// A map or list that was null when written with writeMap or writeList is read back as
		// null, so these fields may stay null after unparcelling.
		portMap = in.readHashMap(null);
		extraInfoMap = in.readHashMap(null);
		codeList = in.readArrayList(Integer.class.getClassLoader());
		tagList = in.readArrayList(Integer.class.getClassLoader());

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(type);
		out.writeInt(version);
		out.writeString(ipAddress);
		out.writeString(hostName);
		out.writeString(macAddress);
		out.writeString(platform);
		out.writeString(model);
		out.writeInt(port);
		out.writeInt(state);
		out.writeMap(portMap);
		out.writeMap(extraInfoMap);
		out.writeList(codeList);
		out.writeList(tagList);

	}

	public HostBean(Parcel parcel) {
		readFromParcel(parcel);
	}

}

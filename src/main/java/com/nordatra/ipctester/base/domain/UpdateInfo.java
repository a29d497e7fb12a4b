/*
 * Pairs an integer update version with its name, set once in the constructor and read through
 * getters.
 */
package com.nordatra.ipctester.base.domain;

/**
 * 服务器上的升级信息：版本号和版本名称
 */
public class UpdateInfo {

	private int version;
	private String name;

	public UpdateInfo(int version, String name) {
		this.version = version;
		this.name = name;
	}

	public int getVersion() {
		return version;
	}

	public String getName() {
		return name;
	}
}

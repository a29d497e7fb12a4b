/*
 * Holds six camera status flags as public booleans with getter and setter pairs; the flag names
 * match the bit constants in TestorUserDate. clone builds a new instance and copies each flag, so
 * changing the copy leaves the original alone. It does not call Object.clone.
 */
package com.nordatra.ipctester.base.domain;

/**
 * 本实体是表示摄像头的状态的实体
 */

public class CameraState {

	public boolean portOn;//开放网口 
	public boolean netLock;//锁网口
	public boolean searchLock;//锁搜索
	public boolean ipcamLock;//锁相机
	public boolean authLock;//锁定用户
	public boolean bufferFull;//缓存已满

	@Override
	public CameraState clone() {
		CameraState c = new CameraState();
		c.portOn = this.portOn;
		c.netLock = this.netLock;
		c.searchLock = this.searchLock;
		c.ipcamLock = this.ipcamLock;
		c.authLock = this.authLock;
		c.bufferFull = this.bufferFull;
		return c;
	}

	public boolean isPortOn() {
		return portOn;
	}

	public void setPortOn(boolean portOn) {
		this.portOn = portOn;
	}

	public boolean isNetLock() {
		return netLock;
	}

	public void setNetLock(boolean netLock) {
		this.netLock = netLock;
	}

	public boolean isSearchLock() {
		return searchLock;
	}

	public void setSearchLock(boolean searchLock) {
		this.searchLock = searchLock;
	}

	public boolean isIpcamLock() {
		return ipcamLock;
	}

	public void setIpcamLock(boolean ipcamLock) {
		this.ipcamLock = ipcamLock;
	}

	public boolean isAuthLock() {
		return authLock;
	}

	public void setAuthLock(boolean authLock) {
		this.authLock = authLock;
	}

	public boolean isBufferFull() {
		return bufferFull;
	}

	public void setBufferFull(boolean bufferFull) {
		this.bufferFull = bufferFull;
	}

}

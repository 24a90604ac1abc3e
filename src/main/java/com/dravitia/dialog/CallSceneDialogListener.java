/*
 * Callback the scene dialogs use to report running a system scene, a device update, or a deletion.
 */
package com.dravitia.dialog;

import com.dravitia.model.Device;

/**
 * 
 * @说明:调用，编辑,删除场景dialog监听器<BR/>
 */
public interface CallSceneDialogListener {
	public void executeSystem(int actionType);// 执行系统场景
	public void updateDevice(Device device);//更新设备状态
	public void deleteUserDeviceAfter(Device device);//删除用户场景之后更新视图
}

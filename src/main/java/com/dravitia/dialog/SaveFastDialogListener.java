package com.dravitia.dialog;

/**
 * 保存快捷方式回调
 */
public interface SaveFastDialogListener {
	/**
	 * 刷新场景
	 */
	public void refreshSceneUI(int type, String id, int execute);
	
	/**
	 * Takes the same type, id and execute arguments as refreshSceneUI.
	 */
	public void refreshPriorityUI(int type, String id, int execute);
	
	public void refreshDesktop();
}

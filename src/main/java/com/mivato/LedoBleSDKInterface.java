package com.mivato;

/**
 * SDK Callback.
 */
public interface LedoBleSDKInterface {

	/**
	 * 添加设备回调函数.
	 *
	 * @param status 状态: 0:devices full,1:wrong password,2:look timeout
	 *               3:wrong mesh id, 4: too many night light
	 */
	void addCallBack(int status);

	/**
	 * The mess:
	 * 0x00	:All OK.
	 * 0x01	:Disconnected.
	 * 0x02	:Auth successfully finished. But the firmware hasn't been properly initialized.
	 * 0x03	:Auth successfully finished. The firmware has been patched. Should reboot device.
	 * 0xEA	:Auth failed (Unknown error).
	 * 0xEB	:Auth failed (Password length too long).
	 * 0xEC	:Auth failed (Wrong password).
	 * 0xED	:Auth failed (Device need rest first).
	 * 0xEE	:Auth failed (Need to change password).
	 * 0xEF	:Auth failed (Same password).
	 * 0xFF	:Auth failed (Timeout).
	 * @param message
	 */
	void loginCallBack(int message);

	/**
	 * 连接回调函数.
	 *
	 * @param status 返回值
	 */
	void connectCallBack(int status);

	/**
	 * 查找手机附近周围设备回调函数.
	 *
	 * @param status 返回值
	 * @param mess   返回值
	 */
	void scanCallBack(int status, String mess);

	/**
	 * 获取组信息回调函数.
	 *
	 * @param status 返回值
	 * @param mess   返回值
	 */
	void getGroupCallback(int status, String mess);

	/**
	 * 底层回执函数 实际无作用.
	 *
	 * @param status 返回值
	 * @param mess   返回值
	 * @param type   0:switch_off_callback 1:switch_on_callback 1:white_callback
	 *               2:seek2_callback 3:color_callback 10:play_mode_callback
	 *               11:play_music_callback
	 */
	void netReqCallback(int status, int mess, int type);

	/**
	 * 写Switch状态时回调函数.
	 *
	 * @param status 返回值
	 */
	void switchWriteCallback(int status);

	/**
	 * WhenLvFF配置回调函数.
	 *
	 * @param status 返回值
	 * @param mess   返回值
	 */
	void revConfigCallback(int status, String mess);

	/**
	 * 手机蓝牙状态时回调函数.
	 *
	 * @param status 返回值
	 */
	void detectCallback(String status);

	/**
	 * 读取switch状态返回.
	 *
	 * @param status 返回值
	 * @param mess   返回值
	 */
	void switchReadCallback(int status, String mess);

	/**
	 * Color_2100_2500_callback时回调函数.
	 *
	 * @param status 返回值
	 */
	void setSunCallback(int status);

	/**
	 * 升级回调函数.
	 *
	 * @param status 返回值
	 * @param mess   1.OK、2. Under Upgrading、3. Configure Success、4. Disconnected、-1. Null Data、-2. Not Connected、-3. Over RF
	 *               Time、-4. Upgrade Fail.
	 */
	void upgradeCallBack(int status, int mess);

	/**
	 * 获取deviceInfo回调函数.
	 *
	 * @param status 返回值
	 * @param mess   返回值
	 */
	void getDevInfoCallBack(int status, String mess);

	/**
	 * 获取定时器回调函数.
	 *
	 * @param status 返回值
	 * @param mess   返回值
	 */
	void getTimerCallback(int status, String mess);

	/**
	 * 设置定时器回调函数.
	 *
	 * @param status 返回值
	 * @param mess   返回值
	 */
	void setTimerCallback(int status, String mess);

	/**
	 * 删除定时函数.
	 *
	 * @param status 返回值
	 * @param mess   返回值
	 */
	void delTimerCallback(int status, String mess);

	/**
	 * 未配置灯回调函数.
	 *
	 * @param status 返回值
	 * @param mess   返回值
	 */
	void rfResetCallback(int status, String mess);

	/**
	 * 设置组回调函数.
	 *
	 * @param status 返回值
	 * @param mess   返回值
	 */
	void setGroupCallBack(int status, String mess);

	/**
	 * 音乐回调函数.
	 * 0 屏幕无交互 没有使用
	 * 1 屏幕无启动 没有使用
	 * 2 点击mySurf 没有使用
	 * 3 长按 没有使用
	 * 4 开始播放 音乐信号播放
	 * 5 暂停 wave停止接收
	 * 6  都停止
	 *
	 * @param status 参数
	 */
	void musicCallback(int status);

}

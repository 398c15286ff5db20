/*
 * String constants for device data-point keys: on/off, brightness, colour temperature, RGB
 * channels, firmware version, timer switch and colour, mode and action. It also holds a product
 * name string. The class only declares these values; nothing in it reads them.
 */
package com.tormetec.smartHome.LightApp.Equipment.Config;

/**
 * 数据点常量
 * */
public class JsonKeys {
	/** 开关 */
	public static final String ON_OFF = "OnOff";
	/** 七彩亮灯模块 */
	public static final String COLORFUL = "UNUSED";
	/** 亮度 */
	public static final String BRIGHTNESS = "COLORBRIGHT";
	/** 色温 */
	public static final String COLOR_TEMPERATURE = "COLORVALUE";
	/** 红 */
	public static final String COLOR_RED = "Color_R";
	/** 绿 */
	public static final String COLOR_GREEN = "Color_G";
	/** 蓝 */
	public static final String COLOR_BLUE = "Color_B";
	/** 产品名称 */
	public static final String PRODUCT_NAME = "智能灯泡（单品）";
	/** 固件版本*/
	public static final String SOFT_VERSION = "SOFT_VER";
	/** 定时功能开关 */
	public static final String TIMER = "TIMER";
	/** 定时功能颜色 */
	public static final String TIMER_COL_VAL = "TIMER_COL_VAL";

	public static final String MODE="mode";

	public static final String KEY_ACTION="entity0";

}

/*
 * Selects how lights are managed; Constant uses it to choose the write path.
 */
package com.tormetec.smartHome.LightApp.Equipment.Config;

/**
 * 灯的管理方式
 */
public enum LightType {
    /**
     * WIFI方式管理
     */
    WIFI,

    /**
     * 使用蓝牙mesh管理
     */
    BLE,
    OUTLET,

}

/*
 * Subclass of BLELightDataBase, so it can reach the base class's protected static packet builders.
 */
package com.tormetec.smartHome.LightApp.Equipment.Config;

public class BLELightData extends BLELightDataBase {

    /***
     * 全开
     */
    public static void allON() {

    }
}

/*
 * Holds a group's name and image id, plus a nested cell name.
 */
package com.tormetec.smartHome.LightApp.Drawer;

public class Group {
    private String name;
    private int imageId;
    private class cell{
        private String cellName;
    }
}

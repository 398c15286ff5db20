package com.tormetec.smartHome.sqlite.Model;

/**
 * A row of the equipment table: a device key (the mac column) and its name.
 */
public class DBEquipmentModel {
    /**
     * Both fields start as the literal "": DBEquipment.update tests getMac()=="" by reference to
     * tell a missing row.
     */
    private String mac = "";
    private String name = "";

    public DBEquipmentModel() {
    }

    public DBEquipmentModel(String mac, String name) {
        this.mac = mac;
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

/*
 * Holds one device's type, names, MAC address and connection status.
 */
package com.tormetec.smartHome.WeighScale;

public class Equip 
{
    public int _id;
	public int _equipType;
	public String _typeName;
	public String _mac;
	public String _name;
	public int _status; // 0:disconnect; 1:connect
}

/*
 * Declares one no-argument callback method, click, for callers to implement.
 */
package com.tormetec.smartHome.WeighScale;

public interface ITitleBarLeftClick 
{
	public void click();
}

/*
 * A marker interface that adds nothing to the SDK's callback interface.
 */
package com.tormetec.smartHome.LightApp.BlurToothLight_Second;

import com.mivato.LedoBleSDKInterface;

public interface BleSdkInterface extends LedoBleSDKInterface {
}

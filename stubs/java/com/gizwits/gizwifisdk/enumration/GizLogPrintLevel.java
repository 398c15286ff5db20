// Stand-in for the Gizwits cloud SDK's log level: a plain local replacement, the real cloud can't be reached here.
package com.gizwits.gizwifisdk.enumration;

public enum GizLogPrintLevel {
    GizLogPrintAll
}

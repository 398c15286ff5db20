/*
 * Three play modes with lower-case string names: toString and myValueOf convert in both
 * directions, and myValueOf maps any unrecognised string to LIST.
 */
package com.tormetec.smartHome.LightApp;

public enum PlayMode {
    LIST, ONE, RADOM;

    public String toString() {
        String result;
        switch (this) {
            case LIST:
                result = "list";
                break;
            case ONE:
                result = "one";
                break;
            case RADOM:
                result = "radom";
                break;
            default:
                result = "unkown";
        }
        return result;
    }

    public static PlayMode myValueOf(String value) {
        PlayMode result;
        // A switch on a null string throws NullPointerException before any case is tried.
        switch (value) {
            case "list":
                result = LIST;
                break;
            case "one":
                result = ONE;
                break;
            case "radom":
                result = RADOM;
                break;
            default:
                result = LIST;
        }
        return result;
    }
}

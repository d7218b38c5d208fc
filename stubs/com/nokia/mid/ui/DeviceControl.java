// Stand-in for the Nokia UI API's DeviceControl, a device API that no registry serves. It only
// records the last light level asked for, as a phone without such lights would ignore it.
package com.nokia.mid.ui;

public class DeviceControl {

    static int[] lightLevels = new int[4];

    public static void setLights(int num, int level) {
        lightLevels[num] = level;
    }
}

// Stand-in for the maker's library class com.norletor.lib.Updater.FirmwareIds: a firmware id is
// read as its class type (1 touch, 2 scaler, 3 pen tray, 4 MCU, 5 EC slot, 6 home button, 7 pen).
package com.norletor.lib.Updater;

public class FirmwareIds {
    public static int getClassType(int firmwareId) {
        return firmwareId;
    }
}

// Stand-in for the Wintertree spelling engine's LicenseKey (outside code that no registry serves).
// The key is only kept: the stand-in checks none.
package com.wintertree.ssce;

public class LicenseKey {
    private static int key;

    public static void setKey(int licenseKey) {
        key = licenseKey;
    }
}

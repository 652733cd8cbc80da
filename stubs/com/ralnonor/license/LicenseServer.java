// Stand-in for the vendor's PRO licence server, which this project does not have.
// It refuses every key: no PRO licence can be granted.
package com.ralnonor.license;

public class LicenseServer {
    public static boolean check(String key) {
        return false;
    }
}

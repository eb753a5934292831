// Stand-in for the crypto device library (not available here): a driver's extra device data.
package com.ralvalor.cryptodev.driver.xdja;

public class XdjaDevExtraInfo {
    private int type;

    public XdjaDevExtraInfo setType(int type) {
        this.type = type;
        return this;
    }
}

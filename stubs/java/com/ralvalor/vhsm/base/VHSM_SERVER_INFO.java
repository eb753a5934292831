// Stand-in for the VHSM library (not available here): the VHSM server's address.
package com.ralvalor.vhsm.base;

public class VHSM_SERVER_INFO {
    public int addrType;
    public byte[] ip = new byte[64];
    public int port;
    public int serverType;
}

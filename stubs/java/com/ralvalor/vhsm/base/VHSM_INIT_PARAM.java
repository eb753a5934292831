// Stand-in for the VHSM library (not available here): who a VHSM is set up for.
package com.ralvalor.vhsm.base;

public class VHSM_INIT_PARAM {
    public byte[] name = new byte[64];
    public byte[] phone = new byte[32];
    public byte[] dept = new byte[64];
    public byte[] signature = new byte[128];
    public int initType;
}

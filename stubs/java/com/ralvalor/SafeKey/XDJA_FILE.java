// Stand-in for the crypto device library (not available here): how a card file is created.
package com.ralvalor.SafeKey;

public class XDJA_FILE {
    public byte[] id;
    public byte type;
    public int room;
    public byte read_Acl;
    public byte write_Acl;
}

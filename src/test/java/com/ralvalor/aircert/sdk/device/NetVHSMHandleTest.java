/*
 * Tests both NetVHSMHandle.initVHSM overloads: one takes a host:port and fetches files from a stub
 * server, and the other takes a phone number and signature bytes.
 */
package com.ralvalor.aircert.sdk.device;

import static org.junit.Assert.*;

import android.content.Context;

import com.ralvalor.vhsm.base.VHSMBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.CertServer;

@RunWith(RobolectricTestRunner.class)
public class NetVHSMHandleTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void initFetchesTheLibraryFilesFromTheServer() throws Exception {
        CertServer server = CertServer.start(0);
        try {
            // The VHSM is expected to be unusable until initVHSM has succeeded.
            assertFalse(NetVHSMHandle.isNetVHSMCanUse());
            assertTrue(NetVHSMHandle.initVHSM(context, "127.0.0.1:" + server.getPort()));
            assertTrue(NetVHSMHandle.isNetVHSMCanUse());
        } finally {
            server.stop();
        }
        // An address without a port is rejected with IllegalArgumentException; this runs after the
        // server has stopped.
        assertThrows(IllegalArgumentException.class, () -> NetVHSMHandle.initVHSM(context, "127.0.0.1"));
    }

    @Test
    public void initWithPhoneAndSignatureSetsUpTheVhsm() {
        // VHSMBase keeps its state in statics, which outlive a test.
        ReflectionHelpers.setStaticField(VHSMBase.class, "initialized", false);
        // An empty phone number makes init fail, while the same call with a phone number succeeds,
        // even though this test starts no server.
        assertFalse(NetVHSMHandle.initVHSM(context, "127.0.0.1:8443", "", new byte[]{1}));
        assertTrue(NetVHSMHandle.initVHSM(context, "127.0.0.1:8443", "13800000000", new byte[]{1}));
        // A query to VHSMBase returning 0 shows that the earlier init took effect.
        assertEquals(0, new VHSMBase().InitVHSM(VHSMBase.OP_QUERY, null));
    }
}

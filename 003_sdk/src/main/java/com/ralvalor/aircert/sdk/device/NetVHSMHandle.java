/*
 * Resolves the NetVhsm card id in two steps: a device id is read through the Context, then the
 * card id is derived from that id; DeviceWrapper stores the result as the VHSM device's card id.
 */
package com.ralvalor.aircert.sdk.device;

import android.content.Context;

import com.ralvalor.initvhsm.utils.NetVhsmCardIdUtil;
import com.ralvalor.initvhsm.utils.NetVhsmDeviceIdUtils;

@SuppressWarnings({"ConstantConditions", "unused", "FieldCanBeLocal"})
public class NetVHSMHandle {
    /**
     * 通过NetVhsmDeviceIdUtils.getDevId(context)获取dev_id
     * 再由dev_id获取card_id
     * */
    public static String getNetVhsmCardId (Context context) {
        String dev_id;
        String card_id;
        dev_id = NetVhsmDeviceIdUtils.getDevId(context);
        card_id = NetVhsmCardIdUtil.getCardId(dev_id);

        return card_id;
    }
}

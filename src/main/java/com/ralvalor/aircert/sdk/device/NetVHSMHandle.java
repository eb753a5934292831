/*
 * Drives a network virtual HSM library in three ways. It reads a card id derived from the device
 * serial number, it initialises the module against a server given as "host:port", and it checks
 * that the library's working files exist under external storage. The first initVHSM delegates to
 * NetRespository and then has it set up the library files. The second works with VHSMBase directly
 * and configures the server and user parameters only when its first init call fails. All methods
 * are static and keep no state between calls.
 */
package com.ralvalor.aircert.sdk.device;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.ralvalor.aircert.sdk.util.SdkLog;
import com.ralvalor.initvhsm.net.NetRespository;
import com.ralvalor.initvhsm.utils.NetVhsmDeviceIdUtils;
import com.ralvalor.vhsm.base.VHSMBase;
import com.ralvalor.vhsm.base.VHSM_INIT_PARAM;
import com.ralvalor.vhsm.base.VHSM_SERVER_INFO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class NetVHSMHandle {

    /**
     * Paths relative to the external storage root, resolved against that root in isNetVHSMCanUse.
     */
    private static final String FILE_DIR = "xdja/vhsm/net/";
    private static final String RAND_FILE_PATH = FILE_DIR+"rand.bin";
    private static final String KDAT_FILE_PATH = FILE_DIR+"vhsm.dat";
    private static final String WBOX_FILE_PATH = FILE_DIR+"wbox.lib";
    private static final String VHSM_LIB_FILE_PATH = FILE_DIR+"vhsm.lib";

    // netsec卡id
    public static String getNetVhsmCardId(Context context){
        // The same buffer first receives the serial number and then, in place, the card id. len
        // holds the serial length going in and the card id length coming out, and only that many
        // bytes become a string in the platform charset.
        byte[] buf  = new byte[1024];
        int len[] = new int[1];
        VHSMBase vhsmBase = new VHSMBase();
        vhsmBase.GetSerialNumber(buf, len);
        vhsmBase.GetCardIdBySerialNumber(buf, len[0], buf, len);

        return new String(Arrays.copyOf(buf, len[0]));
    }


    public static boolean initVHSM(Context context, String  ipPort){
        // ipPort must contain exactly one colon, so "host:443" gives host and 443; otherwise
        // IllegalArgumentException is thrown, and a non-numeric port throws NumberFormatException.
        String[] address = ipPort.split(":");
        if (address.length != 2) {
            throw new IllegalArgumentException("vhsmipport error");
        }
        NetRespository netRespository = NetRespository.create(context,address[0],Integer.parseInt(address[1]));
        int  initResult = netRespository.init(NetVhsmDeviceIdUtils.getDevId(context));
        SdkLog.loge("37 NetVHSMHandle run :initResult =  "+initResult);
        // Returns true only if both the device init and the library file setup return 0.
        if (initResult == 0) {
            SdkLog.logi("VHSM初始化成功");
            int initFile = NetRespository.initVhsmlibFile(context,address[0],Integer.parseInt(address[1]));
            if (initFile == 0) {
                return true;
            }else{
                return false;
            }

        } else {
            SdkLog.loge("VHSM初始化失败");
            return false;
        }
    }

    public static boolean initVHSM(Context context,String ipPort,String phoneStr, byte[] sig){
        // This overload does not check the split, so an ipPort without a colon throws
        // ArrayIndexOutOfBoundsException when the port is read in the fallback branch.
        String[] address = ipPort.split(":");
        int ret = 0;
        Log.e("NetVHSM", "84 NetVHSMHandle initVHSM : " );
        VHSM_SERVER_INFO serverInfo = new VHSM_SERVER_INFO();
        VHSMBase vhsm = new VHSMBase();
        byte[] buf  = new byte[1024];
        int len[] = new int[1];
        vhsm.GetVersion(buf, len);
        vhsm.GetDateTime(buf, len);
        // A zero result from this first call skips the whole server setup and returns true.
        ret = vhsm.InitVHSM(30, null);
        Log.e("NetVHSM", "96 NetVHSMHandle initVHSM ret : "+ret );
        if (ret != 0) {
            Log.e("NetVHSM", "100 NetVHSMHandle initVHSM : " );
            serverInfo.addrType = 1;
            // The host's character count is used as the byte count, which equals its UTF-8 length
            // only for ASCII hosts.
            System.arraycopy(address[0].getBytes(StandardCharsets.UTF_8), 0, serverInfo.ip,0,address[0].length());
            serverInfo.port = Integer.parseInt(address[1]);
            serverInfo.serverType = 3;
            ret = vhsm.SetServerInfo(serverInfo);
            Log.e("NetVHSM", "107 NetVHSMHandle initVHSM ret: "+ret );
            if (ret != 0) {
                Log.e("NetVHSM", "110 NetVHSMHandle initVHSM : " );
                return false;
            }
            byte[] nameB = new byte[0];
            String name = "";
            if (name != null && name.length() >0) {
                nameB = name.getBytes(StandardCharsets.UTF_8);
            }
            byte[] phone = phoneStr.getBytes(StandardCharsets.UTF_8);
            String deptStr = "暂无";
            byte[] deptB = deptStr.getBytes(StandardCharsets.UTF_8);
            Log.e("NetVHSM", "123 NetVHSMHandle initVHSM : " );
            // Phone, department and sig are copied into fixed-size arrays of param, so inputs
            // longer than those arrays make arraycopy throw.
            VHSM_INIT_PARAM param = new VHSM_INIT_PARAM();
            System.arraycopy(nameB, 0, param.name, 0, nameB.length);
            System.arraycopy(phone, 0,param.phone, 0, phone.length);

            System.arraycopy(deptB, 0,param.dept, 0, deptB.length);
            System.arraycopy(sig, 0,param.signature, 0, sig.length);
            param.initType = 2;
            // This result is only logged; the return value is decided by the next call, made with
            // the same param.
            ret = vhsm.InitVHSM(11, param);
            Log.e("NetVHSM", "128 NetVHSMHandle initVHSM ret : "+ret);

            ret = vhsm.InitVHSM(1, param);
            System.out.println("VHSM_InitVHSM（VHSM_OP_QUERY） return "+ret);

            if (ret != 0) {

                return false;
            }
        }

        return true;
    }

    /**
     * 判断网络vhsm库是否可用
     * @return 所需文件均存在时返回true
     */
    public static boolean isNetVHSMCanUse() {

        // Files are checked in the order rand, wbox, kdat, vhsm.lib, and the method returns false
        // at the first one missing.
        File storageDir = Environment.getExternalStorageDirectory();
        File randFile = new File(storageDir, RAND_FILE_PATH);
        if (!randFile.exists()) {
            return false;
        }

        File wboxFile = new File(storageDir, WBOX_FILE_PATH);
        if (!wboxFile.exists()) {
            return false;
        }

        File kdatFile = new File(storageDir, KDAT_FILE_PATH);
        if (!kdatFile.exists()) {
            return false;
        }

        File vhsmLibFile = new File(storageDir, VHSM_LIB_FILE_PATH);
        if (!vhsmLibFile.exists()) {
            return false;
        }


        return  true;
    }
}

/*
 * Reads certificates from an attached crypto device, shows the certificate serial number, and
 * drives the certificate exchange with the server through CertService. For a certificate request,
 * getDN fetches a DN from the server. The chip or crypto-tool path then builds a PKCS#10 request
 * on the device, applies for the certificate and writes the returned certificate to the card on a
 * worker thread. If that write fails, a failure report is signed by the device and uploaded. The
 * Bluetooth path instead sends the DN to the device. queryCertState asks the server for the
 * certificate's state and clears the device container when the server reports it revoked. Every
 * device and network call depends on the static cardNum and cardType, which showCurrentSN or
 * queryCertState must set first.
 */
package com.ralvalor.aircert.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvalor.aircert.bean.CertState;
import com.ralvalor.aircert.bean.UploadErrorInfo;
import com.ralvalor.aircert.common.R;
import com.ralvalor.aircert.device.CertDetailInfo;
import com.ralvalor.aircert.device.DeviceWrapper;
import com.ralvalor.aircert.device.PKCS10ForSM2Utils;
import com.ralvalor.aircert.invoke.Apply;
import com.ralvalor.aircert.invoke.ApplyErrorCode;
import com.ralvalor.aircert.net.CertService;
import com.ralvalor.aircert.net.ChipExecutorService;
import com.ralvalor.aircert.net.HttpResponseCallBack;
import com.ralvalor.aircert.net_bean.BaseErrorResponse;
import com.ralvalor.aircert.request.ApplyCertRequest;
import com.ralvalor.aircert.request.GetDNRequest;
import com.ralvalor.aircert.request.QueryStateRequest;
import com.ralvalor.aircert.request.UploadErrorRequest;
import com.ralvalor.aircert.response.ApplyCertResponse;
import com.ralvalor.aircert.response.GetDNResponse;
import com.ralvalor.aircert.response.QueryStateResponse;
import com.ralvalor.aircert.response.UploadErrorReponse;
import com.ralvalor.aircert.util.CryptoDevTypeUtil;
import com.ralvalor.cryptodev.CryptoDevInfo;
import com.ralvalor.cryptodev.CryptoDevType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * cardNum and cardType are static, so they outlive a recreated Activity within the same process
 * and are shared by every instance.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    Button apply,btSync;
    /**
     * Device operations that may block, such as importing a certificate and signing the failure
     * report, are handed to this executor through exe so they run off the UI thread.
     */
    ChipExecutorService chipExecutorService = new ChipExecutorService();
    /**
     * Each request through this service also passes the current cardNum alongside the request
     * body.
     */
    CertService service = new CertService();
    private String bleP10;
    TextView cardSN,btState,certContent;
    Button queryState;
    TextView btApplySuccess,btSN;
    /** 当前卡号 **/
    static String cardNum;
    /** 当前连接的设备类型 **/
    static CryptoDevType cardType = null;
    boolean enableBT;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // setContentView must run before initView, since findViewById only finds views after the
        // layout is inflated; initView in turn must run before showCurrentSN, which writes into
        // cardSN.
        initView();
        //获取本地设备序列号并显示
        showCurrentSN();
        initBTIfNeeded();
    }

    private void initBTIfNeeded() {
    }

    private void initView() {
        // Three buttons share this Activity as their click listener, and onClick tells them apart
        // by view id.
        apply = findViewById(R.id.apply);
        apply.setOnClickListener(this);
        btSync = findViewById(R.id.bt_sync);
        btSync.setOnClickListener(this);
        cardSN = findViewById(R.id.card_sn);
        btState = findViewById(R.id.bt_state);
        certContent = findViewById(R.id.cert_content);
        queryState = findViewById(R.id.query_state);
        queryState.setOnClickListener(this);
        btApplySuccess = findViewById(R.id.bt_apply_success);
        btSN = findViewById(R.id.bt_sn);
    }


    @Override
    public void onClick(View view) {
        // Ids come from the R class of the common package, so they are compared with if/else
        // rather than being assumed constant for a switch.
        int id = view.getId();
        if (id == R.id.apply) {
            Apply.start(new Apply.ApplyResultCallback() {
                @Override
                public void result(String ret) {
                    if(ret.equals(ApplyErrorCode.SUCCESS)) {

                    }
                }
            });
        } else if (id == R.id.bt_sync) {

            sync();

        } else if (id == R.id.query_state) {
            queryCertState();

        }
    }

    /**
     * 是否检测到可以操作的USB设备
     */
    private boolean valid(){
        // Both values are required, because the device calls identify the device by cardType and
        // the server calls pass cardNum.
        if (cardType == null || TextUtils.isEmpty(cardNum)){
            return false;
        }
        return true;
    }

    /**
     * 获取所有支持的加密设备信息
     */
    private List<CryptoDevInfo> getDeviceList(){
        // An empty list is returned instead of null when DeviceWrapper reports no map or an empty
        // one, so callers can iterate it or call isEmpty without a null check; otherwise the order
        // follows the map's iteration order.
        List<CryptoDevInfo> cryptoDevInfoList = new ArrayList<>();
        Map<Integer, CryptoDevInfo> map = DeviceWrapper.getDevInfo();
        if(map == null || map.size() == 0){
            return cryptoDevInfoList;
        }
        for (Map.Entry<Integer, CryptoDevInfo> entry : map.entrySet()) {
            cryptoDevInfoList.add(entry.getValue());
        }
        return cryptoDevInfoList;
    }

    public void showToast(String interfaceName,String msg){
        return;
    }
    /**
     *
     * 获取DN
     * @param bleType 是否是蓝牙设备
     */
    private void getDN(final int bleType) {
        GetDNRequest request = new GetDNRequest();
        // cardType must already be set or this line throws; convertCardType maps the device type
        // to the server's numeric code, which is sent as a string.
        request.setCardType(String.valueOf(CryptoDevTypeUtil.convertCardType(cardType.getType())));
        service.getDN(request, cardNum,new HttpResponseCallBack<GetDNResponse>() {
            @Override
            public void onOtherException(Exception e) {
                showToast("getDN","other");
            }

            @Override
            public void onIoException(Call call, IOException e) {
                showToast("getDN","IO E");
            }

            @Override
            public void onSuccessfulResponse(Call call, GetDNResponse response) {
                String result = response.getResult();
                // "0" carries the DN in the message field and "1" means the lookup failed; any
                // other result value is ignored without a callback.
                if (result.equals("0")){
                    String dn = response.getMessage();
                    Log.e("jff","190 MainActivity onSuccessfulResponse 是否是蓝牙设备: "+bleType);
                    Log.e("jff","163 MainActivity onSuccessfulResponse : dn success");
                    //如果是蓝牙设备，则将DN发给设备，等待签名数据
                    if (bleType == 1) {
                        getBleSignData(dn);
                    }else{
                        //产生P10并申请证书
                        apply(dn,bleType,"");
                    }

                }else if (result.equals("1")){
                    showToast("getDN","dn获取失败");
                }
            }

            @Override
            public void onFailResponse(Call call, BaseErrorResponse response) {
                showToast("getDN","fail");
            }
        });
    }

    private void showCurrentSN() {
        // Each SimKey device overwrites cardNum and cardType, so with several SimKeys the later
        // one wins, and the loop stops at the first one that has no certificate; with no SimKey
        // the fields and the label stay unchanged.
        List<CryptoDevInfo> list = getDeviceList();
        for (CryptoDevInfo info : list) {
            Log.e("jff",String.valueOf(info.getType().getType()));
            if (info.getType().getType() != CryptoDevType.DEV_TYPE_SimKey.getType()) {//不是SimKey，忽略
                continue;
            }
            //获取卡号和类型
            cardNum = info.getCardId();
            cardType = CryptoDevType.DEV_TYPE_SimKey;
            //从设备中读取证书内容，并设置到UI上去
            CertDetailInfo cert = DeviceWrapper.readCertFromContainer(cardType,0);
            if (cert == null) {
                //没有证书
                cardSN.setText("卡内无证书");
                return;
            }
            //显示证书序列号
            String sn = cert.sn;
            // The label shows a heading, a newline, then the serial number, e.g. heading, then
            // "\n", then "1A2B".
            StringBuilder tvFormat = new StringBuilder("加密设备签名证书sn：");
            tvFormat.append("\n");
            tvFormat.append(sn);
            cardSN.setText(tvFormat.toString());
            Log.e("jff",sn);
        }
    }



    /**
     * 发送DN，等待蓝牙设备返回签名数据
     * @param dn
     */
    private void getBleSignData(String dn) {
        // The DN goes to the device through the PKCS10ForSM2Utils singleton; nothing is returned
        // to this method, and it does not call apply itself.
        PKCS10ForSM2Utils.getInstance().sendBleWaitSignData(dn);

    }




    /**
     * 用P10申请证书，芯片或加密工具时写卡
     *
     * @param bleType 0:芯片或加密工具 1.蓝牙,
     */
    private void apply(String dn, final int bleType, String p10SigedData) {
        // For the Bluetooth path the caller's signed data is used as the P10 unchanged; for
        // bleType 0 it is replaced by a request generated on the device with cardType and the DN.
        String p10 = p10SigedData;
        if (bleType == 0) {
            p10 = PKCS10ForSM2Utils.getInstance().getP10RequestBC(cardType,dn,true);
        }
        ApplyCertRequest request = new ApplyCertRequest();
        request.setCardType(""+CryptoDevTypeUtil.convertCardType(cardType.getType()));
        request.setP10(p10);
        Log.e("jff","219 MainActivity apply cardNum : "+cardNum);
        service.applyCert(request, cardNum,new HttpResponseCallBack<ApplyCertResponse>() {
            @Override
            public void onOtherException(Exception e) {
                showToast("apply","other");
            }

            @Override
            public void onIoException(Call call, IOException e) {
                showToast("apply","io E");
            }

            @Override
            public void onSuccessfulResponse(Call call, ApplyCertResponse response) {
                // After the toast only the chip path (bleType 0) writes the returned certificate
                // to the card; the Bluetooth path only logs it.
                Toast.makeText(MainActivity.this, "申请成功", Toast.LENGTH_SHORT).show();
                String cert = response.getCert();
                Log.e("jff","235 MainActivity onSuccessfulResponse : "+cert);
                if (bleType == 0) {
                    writeCert(cert);
                }

            }

            @Override
            public void onFailResponse(Call call, BaseErrorResponse response) {
                showToast("apply","fail");
                Log.e("jff","239 MainActivity onFailResponse : "+response.getMessage());
            }
        });
    }

    /**
     * 写证书到卡内
     * @param cert
     */
    private void writeCert(final String cert) {
        // A null or empty certificate skips both the card write and the failure report.
        if (TextUtils.isEmpty(cert)) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread; an import result of 0 counts as success, and any
                // other value is reported to the server with status "1".
                int importResult = DeviceWrapper.importCert(cardType,cert);
                if (importResult == 0) {
                    showToast("写卡成功","");
                    Log.e("jff","269 MainActivity run 写卡成功");
                    // The refresh goes through runOnUiThread because showCurrentSN sets TextView
                    // text and must run on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showCurrentSN();
                        }
                    });
                } else{
                    writeCertToServer(cert, "1");
                }

            }
        };
        chipExecutorService.exe(runnable);
    }

    /**
     * 写卡失败，向服务端上报失败状态
     * @param cert
     * @param status
     */
    private void writeCertToServer(final String cert, final String status) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Looper.prepare gives this worker thread a Looper so code running here can create
                // a Handler or Toast. It throws if the same thread already has one, so a later
                // report on the same executor thread keeps the one it has.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                // The serial number is taken from the certificate string itself rather than from
                // the card, so the report names the certificate that failed to import.
                String sn = DeviceWrapper.getSn(cardType,cert);
                UploadErrorInfo uploadErrorInfo = new UploadErrorInfo();
                uploadErrorInfo.setSn(sn);
                uploadErrorInfo.setStatus(status);
                uploadErrorInfo.setTime(System.currentTimeMillis());
                // All fields are set before signing because the signature covers
                // uploadErrorInfo.toString(); the signature and the same info object are sent
                // together in the request.
                String sign = DeviceWrapper.signData(cardType,uploadErrorInfo.toString());
                UploadErrorRequest request = new UploadErrorRequest();
                request.setCardType(String.valueOf(CryptoDevTypeUtil.convertCardType(cardType.getType())));
                request.setSign(sign);
                request.setInfo(uploadErrorInfo);
                uploadError(request);
            }
        };
        chipExecutorService.exe(runnable);
    }


    /**
     * 向服务端上报错误
     * @param request
     */
    private void uploadError(UploadErrorRequest request) {
        // The report is sent with the current cardNum; whatever the result, nothing is retried and
        // no state changes here.
        service.uploadError(request,cardNum, new HttpResponseCallBack<UploadErrorReponse>() {
            @Override
            public void onOtherException(Exception e) {
                showToast("upload","other");
            }

            @Override
            public void onIoException(Call call, IOException e) {
                showToast("upload","io E");
            }

            @Override
            public void onSuccessfulResponse(Call call, UploadErrorReponse response) {
                showToast("upload","上报成功");
            }

            @Override
            public void onFailResponse(Call call, BaseErrorResponse response) {
                showToast("upload","fail");
            }
        });
    }

    /**
     * 查询证书状态
     */
    private void queryCertState() {
        // Unlike showCurrentSN, this fallback takes the type of the first device listed, whatever
        // its type, and returns quietly when no device is present; the chosen type stays in the
        // static field for later calls.
        if (cardType == null){
            List<CryptoDevInfo> devices = getDeviceList();
            if (devices.isEmpty()) {
                return;
            }
            cardType = devices.get(0).getType();
        }
        if (TextUtils.isEmpty(cardNum)){
            // The card number is read from the device only if none is known yet, so a value set
            // earlier by showCurrentSN is kept.
            cardNum = DeviceWrapper.getCardNum(cardType);
        }
        // Without a certificate in container 0 there is no serial number to query, so the method
        // returns without a network call.
        CertDetailInfo cert = DeviceWrapper.readCertFromContainer(cardType,0);
        if (cert == null){
            return;
        }
        String sn  = cert.sn;
        QueryStateRequest request = new QueryStateRequest();
        request.setSn(sn);
        service.queryState(request,cardNum, new HttpResponseCallBack<QueryStateResponse>() {
            @Override
            public void onOtherException(Exception e) {
                Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onIoException(Call call, IOException e) {
                Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccessfulResponse(Call call, QueryStateResponse response) {
                String state = response.getResult();
                // REVOKE_SUCCESS triggers clearing the card; any other state string is shown as is
                // in a toast.
                if (state.equals(CertState.REVOKE_SUCCESS)) {//证书已删除，请清空设备内证书
                    deleteLocalCert();
                }else{
                    Toast.makeText(MainActivity.this, state, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailResponse(Call call, BaseErrorResponse response) {
                // On a failed response the server's error code is shown rather than its message.
                Toast.makeText(MainActivity.this, response.getErrCode(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 删除本地证书
     */
    private void deleteLocalCert() {
        // A clear result of 0 means success and triggers a re-read so the label matches the
        // cleared container; any other result leaves the label as it was.
        int clearResult = DeviceWrapper.clearContainer(cardType);
        if (clearResult == 0) {
            showCurrentSN();
        }
    }

    private void sync() {
    }

    private String getCardNum(CryptoDevType type) {
        // A thin wrapper that reads the card number for the given device type directly from the
        // device.
        return DeviceWrapper.getCardNum(type);
    }

    public void sendFirstCmd() {
        // Sets the shared static cardType to Chip, replacing any SimKey chosen by showCurrentSN
        // for every later device and network call.
        cardType = CryptoDevType.DEV_TYPE_Chip;
    }


    public void sendSecondCmd() {
    }

    public void sendThirdCmd(byte[] waitSignData) {
    }


}

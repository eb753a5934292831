/*
 * An Android screen that applies for a certificate for a crypto device, writes it to the device,
 * checks its status and clears it, using DeviceWrapper for device calls and CertService for server
 * requests. onCreate binds the buttons, then showCurrentSN scans the devices and stores the
 * SimKey's card number and type in static fields that every later request reads. getDN fetches a
 * DN; the DN then goes either to the Bluetooth signer or to apply, which can build a P10 locally
 * from it. A returned certificate is imported on ChipExecutorService, and a failed import is
 * signed and reported through uploadError. queryCertState asks the server for the stored
 * certificate's status and clears the container when the answer is "1".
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

import com.ralvalor.aircert.bean.UploadErrorInfo;
import com.ralvalor.aircert.common.R;
import com.ralvalor.aircert.device.CertDetailInfo;
import com.ralvalor.aircert.device.DeviceWrapper;
import com.ralvalor.aircert.device.PKCS10ForSM2Utils;
import com.ralvalor.aircert.invoke.Apply;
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
import java.util.Set;

import okhttp3.Call;

/**
 * Handles the button clicks and the server callbacks; request building reads the static cardType
 * and cardNum, so one of showCurrentSN, queryCertState or sendFirstCmd must have set them first.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    Button apply;
    TextView cardSN;
    Button btSync;
    TextView btState;
    TextView btSN;
    TextView certContent;
    Button queryState;
    TextView btApplySuccess;
    /**
     * Runs the import work from writeCert and the report work from writeCertToServer, each handed
     * over through exe.
     */
    ChipExecutorService chipExecutorService = new ChipExecutorService();
    CertService service = new CertService();
    //是否是低功耗蓝牙
    boolean enableBT;
    /**
     * 蓝牙
     */
    private String bleP10;
    /**
     * 芯片
     */
    static CryptoDevType cardType = null;
    static String cardNum;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        showCurrentSN();
        initBTIfNeeded();
    }

    private void initBTIfNeeded() {
        if (enableBT) {
            //init 蓝牙模块

        }
    }

    private void initView() {
        apply = (Button) findViewById(R.id.apply);
        apply.setOnClickListener(this);
        btSync = (Button) findViewById(R.id.bt_sync);
        btSync.setOnClickListener(this);
        cardSN = (TextView) findViewById(R.id.card_sn);
        btState = (TextView) findViewById(R.id.bt_state);
        certContent = (TextView) findViewById(R.id.cert_content);
        queryState = (Button) findViewById(R.id.query_state);
        queryState.setOnClickListener(this);
        btApplySuccess = (TextView) findViewById(R.id.bt_apply_success);
        btSN = (TextView) findViewById(R.id.bt_sn);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; an id other than the three buttons does nothing.
        int id = v.getId();
        if (id == R.id.apply) {
            Apply.start(new Apply.ApplyResultCallback() {
                @Override
                public void result(String result) {
                    String code = "0";
                    if (result.equals(code)) {

                    }
                }
            });
        } else if (id == R.id.bt_sync) {
            //蓝牙同步
            sync();
        } else if (id == R.id.query_state) {
            //查询证书状态
            queryCertState();
        }
    }

    /**
     * True only when a device type is chosen and the card number is non-null and non-empty.
     */
    private boolean valid() {
        if (cardType == null || TextUtils.isEmpty(cardNum)) {
            return false;
        }
        return true;
    }

    /**
     * Copies the device map's values into a list in the map's iteration order; a null or empty map
     * gives an empty list, never null, so callers can loop over it or call isEmpty without a null
     * check.
     */
    private List<CryptoDevInfo> getDeviceList() {
        List<CryptoDevInfo> beans = new ArrayList<>();
        Map<Integer, CryptoDevInfo> devInfo = DeviceWrapper.getDevInfo();
        if (devInfo != null && devInfo.size() != 0) {
            Set<Map.Entry<Integer, CryptoDevInfo>> entries = devInfo.entrySet();
            for (Map.Entry<Integer, CryptoDevInfo> entry : entries) {
                beans.add(entry.getValue());
            }
            return beans;
        }
        return beans;
    }

    public void showToast(String interfaceName, String result) {

    }

    /**
     * When bleTpe is 1 the DN goes to the Bluetooth signer; any other value goes to apply with an
     * empty P10. For example, bleTpe 0 leads to apply(message, 0, ""), which then builds the P10
     * from the DN. A result of "1" shows a failure; other result codes are ignored.
     */
    private void getDN(final int bleTpe) {
        GetDNRequest request = new GetDNRequest();
        // The server receives the numeric code that CryptoDevTypeUtil derives from cardType, not
        // the CryptoDevType value itself.
        request.setCardType(String.valueOf(CryptoDevTypeUtil.convertCardType(cardType.getValue())));
        service.getDN(request, cardNum, new HttpResponseCallBack<GetDNResponse>() {
            @Override
            public void onIoException(Call call, IOException e) {
                showToast("getDN", "IO E");
            }

            @Override
            public void onSuccessfulResponse(Call call, GetDNResponse response) {
                String result = response.getResult();
                if (result.equals("0")) {
                    String message = response.getMessage();
                    //蓝牙申请
                    Log.e("jff", "190 MainActivity onSuccessfulResponse 是否是蓝牙设备: " + bleTpe);
                    Log.e("jff", "163 MainActivity onSuccessfulResponse : " + "dn success");
                    if (bleTpe == 1) {
                        getBleSignData(message);
                    } else {
                        //卡申请
                        apply(message, bleTpe,"");
                    }
                } else if (result.equals("1")) {
                    showToast("getDN", "dn获取失败");
                }
            }

            @Override
            public void onFailResponse(Call call, BaseErrorResponse failResponse) {
                showToast("getDN", "fail");
            }

            @Override
            public void onOtherException(Exception e) {
                showToast("getDN", "other");
            }
        });
    }

    //获取容器中所有证书序列号
    private void showCurrentSN() {
        List<CryptoDevInfo> list = getDeviceList();
        for (CryptoDevInfo b : list) {
            int value = b.getType().getValue();
            Log.e("jff",""+value);
            if (b.getType().getValue() == CryptoDevType.DEV_TYPE_SimKey.getValue()) {
                cardNum = b.getCardId();
                cardType = CryptoDevType.DEV_TYPE_SimKey;
                CertDetailInfo cert = DeviceWrapper.readCertFromContainer(cardType, 0);
                if (cert == null) {
                    cardSN.setText("卡内无证书");
                    break;
                }
                String sn = cert.sn;
                cardSN.setText("加密设备签名证书sn：" + '\n' + sn);
                Log.e("jff",sn);
            }
        }

    }

    /**
     * Only hands the DN to the Bluetooth signer; nothing here passes a P10 back to apply.
     */
    private void getBleSignData(String dn) {
        //调用蓝牙设备签名接口
        PKCS10ForSM2Utils.getInstance().sendBleWaitSignData(dn);
    }

    //申请
    private void apply(String dn, final int bleType, String p10) {
        if (bleType == 0) {
            p10 = PKCS10ForSM2Utils.getInstance().getP10RequestBC(cardType, dn, true);
        }
        ApplyCertRequest request = new ApplyCertRequest();
        request.setCardType("" + CryptoDevTypeUtil.convertCardType(cardType.getValue()));
        request.setP10(p10);
        Log.e("jff", "219 MainActivity apply cardNum : " + cardNum);
        service.applyCert(request, cardNum, new HttpResponseCallBack<ApplyCertResponse>() {
            @Override
            public void onIoException(Call call, IOException e) {
                showToast("apply", "io E");
            }

            @Override
            public void onSuccessfulResponse(Call call, ApplyCertResponse response) {
                Toast.makeText(MainActivity.this, "申请成功", Toast.LENGTH_SHORT).show();
                String cert = response.getCert();
                Log.e("jff","235 MainActivity onSuccessfulResponse : " + cert);
                if (bleType == 0) {
                    //写卡
                    writeCert(cert);
                }
            }

            @Override
            public void onFailResponse(Call call, BaseErrorResponse failResponse) {
                showToast("apply","fail");
                Log.e("jff", "239 MainActivity onFailResponse : " + failResponse.getMessage());
            }

            @Override
            public void onOtherException(Exception e) {
                showToast("apply","other");
            }
        });
    }

    private void writeCert(final String cert) {
        // A null or empty certificate returns before any device work is scheduled.
        if (TextUtils.isEmpty(cert)) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A return of 0 means the import succeeded; any other value reports status "1" to
                // the server.
                int i = DeviceWrapper.importCert(cardType, cert);
                if(i == 0){
                    showToast("写卡成功","");
                    Log.e("jff", "269 MainActivity run 写卡成功");
                    // The label is refreshed on the UI thread because this code runs on the
                    // executor's thread and showCurrentSN updates a TextView.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showCurrentSN();
                        }
                    });
                } else {
                    //写卡失败上报服务
                    writeCertToServer(cert, "1");
                }
            }
        };
        chipExecutorService.exe(runnable);
    }

    /**
     * Reports a certificate event as a signed record: the serial number read from the certificate,
     * the given status and the current time in milliseconds.
     */
    private void writeCertToServer(final String cert, final String status) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Gives this executor thread a Looper. Android allows only one Looper per thread,
                // so a later report on the same thread keeps the one it has.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                String sn = DeviceWrapper.getSn(cardType, cert);
                UploadErrorInfo info = new UploadErrorInfo();
                info.setSn(sn);
                info.setStatus(status);
                info.setTime(System.currentTimeMillis());

                // Signs the string form of the fully populated info, so every field must be set
                // before this call. A change to UploadErrorInfo.toString also changes the bytes
                // the server receives as signed.
                String sign = DeviceWrapper.signData(cardType, info.toString());

                UploadErrorRequest request = new UploadErrorRequest();
                request.setCardType(String.valueOf(CryptoDevTypeUtil.convertCardType(cardType.getValue())));
                request.setSign(sign);
                request.setInfo(info);
                // The request goes out from the executor thread after the signing above, so the
                // report waits for the device to finish signing.
                uploadError(request);
            }
        };
        chipExecutorService.exe(runnable);
    }

    private void uploadError(UploadErrorRequest request) {
        // Like the other requests, the current cardNum is passed alongside the request body.
        service.uploadError(request, cardNum, new HttpResponseCallBack<UploadErrorReponse>() {
            @Override
            public void onIoException(Call call, IOException e) {
                showToast("upload","io E");
            }

            @Override
            public void onSuccessfulResponse(Call call, UploadErrorReponse response) {
                showToast("upload","上报成功");
            }

            @Override
            public void onFailResponse(Call call, BaseErrorResponse failResponse) {
                showToast("upload","fail");
            }

            @Override
            public void onOtherException(Exception e) {
                showToast("upload","other");
            }
        });
    }

    /**
     * 查询证书状态，状态为"1"时清除本地证书
     */
    private void queryCertState() {
        if (cardType == null) {
            List<CryptoDevInfo> devices = getDeviceList();
            if (devices.isEmpty()) {
                return;
            }
            cardType = devices.get(0).getType();
        }
        if(TextUtils.isEmpty(cardNum)) {
            cardNum = DeviceWrapper.getCardNum(cardType);
        }
        CertDetailInfo cert = DeviceWrapper.readCertFromContainer(cardType, 0);
        if(cert == null) {
            return;
        }
        String sn = cert.sn;
        QueryStateRequest request = new QueryStateRequest();
        request.setSn(sn);

        service.queryState(request, cardNum, new HttpResponseCallBack<QueryStateResponse>() {
            @Override
            public void onIoException(Call call, IOException e) {
                Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccessfulResponse(Call call, QueryStateResponse response) {
                String result = response.getResult();
                // "1" clears the local container; any other result is shown as toast text.
                if(result.equals("1")){
                    deleteLocalCert();
                } else {
                    Toast.makeText(MainActivity.this, result, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailResponse(Call call, BaseErrorResponse failResponse) {
                // Shows the server's error code as the toast text.
                Toast.makeText(MainActivity.this, failResponse.getErrCode(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onOtherException(Exception e) {
                Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Refreshes the serial-number label only when clearing returns 0; other return values leave
     * the label unchanged.
     */
    private void deleteLocalCert(){
        int i = DeviceWrapper.clearContainer(cardType);
        if( i == 0){
            showCurrentSN();
        }
    }

    //进行蓝牙同步
    private void sync() {
    }

    private String getCardNum(CryptoDevType cryptoDevType) {
        // Delegates directly to DeviceWrapper for the given device type.
        return DeviceWrapper.getCardNum(cryptoDevType);
    }

    public void sendFirstCmd(){
        // Switches every later request and device call to the chip type; cardNum is left as it
        // was, so it may still hold the SimKey's number.
        cardType = CryptoDevType.DEV_TYPE_Chip;
    }

    /**
     * 蓝牙
     */
    public void sendSecondCmd(){

    }

    public void sendThirdCmd(byte[] data) {
    }
}

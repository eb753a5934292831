/*
 * Runs a certificate application for one crypto device of the type held in cardType. start first
 * asks getCardNum, which reads the device list from DeviceWrapper, for a card identifier or an
 * error code. It then chains CertService calls through nested HttpResponseCallBack objects: fetch
 * a DN, send a PKCS#10 request built from that DN, and write any returned certificate to the card
 * on a ChipExecutorService task. If the write fails, a second task signs a failure record with the
 * device and reports it. Every nested callback captures the card identifier and the one
 * CertService instance, and each outcome reaches the caller's ApplyResultCallback as a string
 * code.
 */
package com.ralvalor.aircert.invoke;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ralvalor.aircert.bean.UploadErrorInfo;
import com.ralvalor.aircert.device.CertDetailInfo;
import com.ralvalor.aircert.device.DeviceWrapper;
import com.ralvalor.aircert.device.PKCS10ForSM2Utils;
import com.ralvalor.aircert.net.CertService;
import com.ralvalor.aircert.net.ChipExecutorService;
import com.ralvalor.aircert.net.HttpResponseCallBack;
import com.ralvalor.aircert.net_bean.BaseErrorResponse;
import com.ralvalor.aircert.request.ApplyCertRequest;
import com.ralvalor.aircert.request.GetDNRequest;
import com.ralvalor.aircert.request.UploadErrorRequest;
import com.ralvalor.aircert.response.ApplyCertResponse;
import com.ralvalor.aircert.response.GetDNResponse;
import com.ralvalor.aircert.response.UploadErrorReponse;
import com.ralvalor.aircert.util.CryptoDevTypeUtil;
import com.ralvalor.cryptodev.CryptoDevInfo;
import com.ralvalor.cryptodev.CryptoDevType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class Apply {
    /**
     * Device type used for every DeviceWrapper call, for the PKCS#10 build and for each request's
     * card type field. It is initialised to the SD card type, and getCardNum accepts only a device
     * of this type.
     */
    static CryptoDevType cardType = CryptoDevType.DEV_TYPE_SdCard;
    public interface ApplyResultCallback{
        /**
         * 申请结果的回调接口.
         * @param result 申请结果："0" 表示成功，其它为错误码
         */
        void result(String result);
    }
    /**
     * The result reaches the callback on the main thread, where CertService delivers its
     * replies, or on the executor thread that wrote the card ("0"). The codes are "-2" for no
     * device, "-3" for more than one, "-4" for a card that already holds a certificate, "-1" for
     * other exceptions, "-11"/"-21" for network errors, "-12" when the DN was not issued, "-13" when
     * the server refused the DN request, a server error code ("4199" also when no certificate came
     * back), "0" when written, and "-31".."-34" for the report outcomes.
     */
    public static void start(ApplyResultCallback callback) {
        // getCardNum returns either a card identifier or one of the error-code strings, so the
        // checks below separate the two by comparing against those constants before any network
        // call.
        String cardNum = getCardNum();
        //没有可用设备
        if (TextUtils.isEmpty(cardNum)) {
            callback.result(ApplyErrorCode.CARD_NOT_EXIST_EXCEPTION);//设置返回值
            return;
        }
        if (cardNum.equals(ApplyErrorCode.MORE_THAN_ONE_CARD_ERROR)) {
            //设备数多于1台,不支持
            callback.result(ApplyErrorCode.MORE_THAN_ONE_CARD_ERROR);//设置返回值
            return;
        }
        if (cardNum.equals(ApplyErrorCode.CERT_ALREADY_EXIST_ERROR)) {
            //读取设备有证书
            callback.result(ApplyErrorCode.CERT_ALREADY_EXIST_ERROR);//设置返回值
            return;
        }
        //开始申请
        final CertService service = new CertService();
        GetDNRequest request = new GetDNRequest();
        // The server receives the numeric code from convertCardType, not the enum's own type
        // value, so a type outside that table would be sent as "-1".
        request.setCardType(String.valueOf(CryptoDevTypeUtil.convertCardType(cardType.getType())));
        service.getDN(request, cardNum, new HttpResponseCallBack<GetDNResponse>() {
            @Override
            public void onOtherException(Exception e) {
                callback.result(ApplyErrorCode.UNKNOWN_EXCEPTION);
            }

            @Override
            public void onIoException(Call call, IOException e) {
                callback.result(ApplyErrorCode.GET_DN_IO_EXCEPTION);//网络异常没有获取到dn
            }

            @Override
            public void onSuccessfulResponse(Call call, GetDNResponse getDNResponse) {
                //获取到dn
                String result = getDNResponse.getResult();
                // The flow goes on to build a certificate request only when the result is "0",
                // with the DN taken from the message field; "1" is reported as GET_DN_FAIL below.
                if(result.equals("0")){
                    String dn = getDNResponse.getMessage();
                    // The DN from the server is passed to PKCS10ForSM2Utils together with
                    // cardType, and the P10 string it returns is sent in the apply request.
                    String p10 = PKCS10ForSM2Utils.getInstance().getP10RequestBC(cardType, dn, true);
                    ApplyCertRequest request = new ApplyCertRequest();
                    request.setCardType("" + CryptoDevTypeUtil.convertCardType(cardType.getType()));
                        request.setP10(p10);
                        Log.e("jff", "219 MainActivity apply cardNum : " + cardNum);
                        // The same service and cardNum as in the DN request are used, so both
                        // requests refer to the card found by getCardNum.
                        service.applyCert(request,cardNum, new HttpResponseCallBack<ApplyCertResponse>() {
                            @Override
                            public void onOtherException(Exception e) {
                                callback.result(ApplyErrorCode.UNKNOWN_EXCEPTION);
                            }

                            @Override
                            public void onIoException(Call call, IOException e) {
                                callback.result(ApplyErrorCode.APPLY_CERT_IO_EXCEPTION);//网络异常没有申请到证书
                            }

                            @Override
                            public void onSuccessfulResponse(Call call, ApplyCertResponse applyCertResponse) {
                                final String cert = applyCertResponse.getCert();
                                Log.e("jff", "235 MainActivity onSuccessfulResponse : " + cert);
                                // An empty certificate in a successful reply is treated as an
                                // issue failure and is not written to the card.
                                if (TextUtils.isEmpty(cert)) {
                                    callback.result(ApplyErrorCode.CERT_ISSUE_FAILE);//签发失败，没有证书
                                    return;
                                }
                                //写卡
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // The card write runs inside a ChipExecutorService task,
                                        // not in the network callback. importCert returns 0 on
                                        // success, and any other value starts the failure report.
                                        int importResult = DeviceWrapper.importCert(cardType, cert);
                                        if (importResult == 0) {
                                            //写卡成功
                                            callback.result(ApplyErrorCode.SUCCESS);//设置返回内容
                                            Log.e("jff", "269 MainActivity run 写卡成功");
                                        } else {
                                            //写卡失败,上报日志
                                            Runnable runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Looper.prepare attaches a message queue to this
                                                    // worker thread before the upload call; Android
                                                    // allows one per thread and throws if the thread
                                                    // already has one.
                                                    Looper.prepare();
                                                    // The serial number comes from DeviceWrapper.getSn
                                                    // given the issued certificate, and it goes into the
                                                    // failure record together with status "1" and the
                                                    // current time in milliseconds.
                                                    String sn = DeviceWrapper.getSn(cardType, cert);
                                                    UploadErrorInfo info = new UploadErrorInfo();
                                                    info.setSn(sn);
                                                    info.setStatus("1");//1表示写卡失败
                                                    info.setTime(System.currentTimeMillis());
                                                    // The text from the record's toString() is what the
                                                    // device signs, so the signature covers the sn,
                                                    // status and time set just above; any change to
                                                    // UploadErrorInfo.toString changes the signed
                                                    // content.
                                                    String sign = DeviceWrapper.signData(cardType, info.toString());
                                                    UploadErrorRequest request = new UploadErrorRequest();
                                                    request.setCardType(String.valueOf(CryptoDevTypeUtil.convertCardType(cardType.getType())));
                                                    request.setSign(sign);
                                                    request.setInfo(info);
                                                    service.uploadError(request, cardNum, new HttpResponseCallBack<UploadErrorReponse>() {
                                                        @Override
                                                        public void onOtherException(Exception e) {
                                                            callback.result(ApplyErrorCode.UNKNOWN_EXCEPTION);
                                                        }

                                                        @Override
                                                        public void onIoException(Call call, IOException e) {
                                                            callback.result(ApplyErrorCode.UPLOAD_IO_EXCEPTION);//向服务端上报异常发生网络异常（状态1 ，即写卡失败），未上报
                                                        }

                                                        @Override
                                                        public void onSuccessfulResponse(Call call, UploadErrorReponse uploadErrorReponse) {
                                                            String result = uploadErrorReponse.getResult();
                                                            // Result "0" means the report was accepted and "1"
                                                            // that it was a duplicate; they map to
                                                            // UPLOAD_SUCCESS and UPLOAD_FAIL.
                                                            if(result.equals("0")){
                                                                callback.result(ApplyErrorCode.UPLOAD_SUCCESS);//向服务端上报异常（状态1 ，即写卡失败）,显示已上报
                                                            }else if(result.equals("1")){
                                                                callback.result(ApplyErrorCode.UPLOAD_FAIL);//向服务端上报重复
                                                            }

                                                        }

                                                        @Override
                                                        public void onFailResponse(Call call, BaseErrorResponse baseErrorResponse) {
                                                            callback.result(ApplyErrorCode.UPLOAD_FAIL_RESPONSE);//向服务端上报异常，其它服务错误
                                                        }
                                                    });
                                                }
                                            };
                                            // A separate ChipExecutorService instance is created
                                            // for the report task, apart from the one that ran the
                                            // failed write.
                                            ChipExecutorService chipExecutorService = new ChipExecutorService();
                                            chipExecutorService.exe(runnable);
                                        }
                                    }
                                };
                                // A new ChipExecutorService is created for each task, and the
                                // write task is submitted here.
                                ChipExecutorService chipExecutorService = new ChipExecutorService();
                                chipExecutorService.exe(runnable);
                            }

                            @Override
                            public void onFailResponse(Call call, BaseErrorResponse baseErrorResponse) {
                                // On a failed apply response the server's own error code goes
                                // straight to the caller, so the caller can receive server codes
                                // as well as ApplyErrorCode values.
                                String errorCode = baseErrorResponse.getErrCode();
                                callback.result(errorCode);
                            }
                        });
                    }else if(result.equals("1")){
                                //签发失败
                    callback.result(ApplyErrorCode.GET_DN_FAIL);//设置返回内容 签发失败的未上报
                }
            }

            @Override
            public void onFailResponse(Call call, BaseErrorResponse baseErrorResponse) {
                callback.result(ApplyErrorCode.GET_DN_FAIL_RESPONSE);//服务端拒绝了dn请求
            }
        });
    }
    /**
     * 获取到的情况：
     * 1.list为空返回null
     * 2.list有但一台设备返回cardID
     * 3.list有多台设备则返回-3
     * 4.读取出证书则返回-4
     * @return cardID 或上述结果
     */
    private static String getCardNum() {
        // cardNum stays null unless the single device matches cardType, so start reports a device
        // of another type as no device present.
        String cardNum = null;
        List<CryptoDevInfo> devInfoList = getDeviceList();
        // A missing or empty list returns null, which start maps to CARD_NOT_EXIST_EXCEPTION
        // through TextUtils.isEmpty.
        if (devInfoList == null || devInfoList.size() == 0) {
            return null;
        } else if (devInfoList.size() > 1) {
            return ApplyErrorCode.MORE_THAN_ONE_CARD_ERROR;
        }
        // After the size checks the list holds exactly one device, so this loop runs at most once
        // and the break below ends it after a match.
        for (final CryptoDevInfo device : devInfoList) {
            Log.e("jff", String.valueOf(device.getType().getType()));
            if (device.getType().getType() != cardType.getType()) {
                continue;
            }
            cardNum = device.getCardId();
            // Container 0 is checked for an existing certificate. A non-null result replaces the
            // card identifier with CERT_ALREADY_EXIST_ERROR, so start stops before contacting the
            // server.
            CertDetailInfo certDetailInfo = DeviceWrapper.readCertFromContainer(cardType, 0);
            if (certDetailInfo != null) {
                String sn = certDetailInfo.sn;
                Log.e("jff", sn);
                cardNum = ApplyErrorCode.CERT_ALREADY_EXIST_ERROR;
            }
            break;
        }
        return cardNum;
    }

    /**
     * 获得加密设备list
     * @return list
     */
    private static List<CryptoDevInfo> getDeviceList() {
        // Devices are copied out of the map returned by DeviceWrapper.getDevInfo. A null or empty
        // map yields an empty list rather than null, so getCardNum sees size 0 in that case.
        List<CryptoDevInfo> beans = new ArrayList<>();
        Map<Integer, CryptoDevInfo> devInfo = DeviceWrapper.getDevInfo();
        if (devInfo == null || devInfo.size() == 0) {
            return beans;
        }
        for (Map.Entry<Integer, CryptoDevInfo> cryptoDevInfoEntry : devInfo.entrySet()) {
            beans.add(cryptoDevInfoEntry.getValue());
        }
        return beans;
    }
}

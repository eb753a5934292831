package com.ralvalor.aircert.response;

import com.ralvalor.aircert.net_bean.CommonResponse;

/**
 * 上传硬件错误信息 服务器的返回实体
 */
public class UploadErrorReponse extends CommonResponse {
}

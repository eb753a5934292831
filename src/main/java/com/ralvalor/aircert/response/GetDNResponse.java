package com.ralvalor.aircert.response;

import com.ralvalor.aircert.net_bean.CommonResponse;

/**
 * 获取 DN 的回应实体
 */
public class GetDNResponse extends CommonResponse {
}

package com.ralvalor.aircert.response;

import com.ralvalor.aircert.net_bean.CommonResponse;

/**
 * 查询 证书申请 当前状态
 */
public class QueryStateResponse extends CommonResponse {
}

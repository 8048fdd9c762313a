/*
 * Stand-in for the WeChat SDK: WeChat Pay is a billing service and no WeChat app is here.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
    public String errStr;
}

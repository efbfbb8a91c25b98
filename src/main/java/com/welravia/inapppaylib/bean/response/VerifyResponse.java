/*
 * Plain data holder that adds two string fields to what BaseResponse carries; the getters and
 * setters store and return them unchanged, and both stay null until set.
 */
package com.welravia.inapppaylib.bean.response;

/**
 *     desc   : 获取短信验证码 的 返回数据
 */
public class VerifyResponse extends BaseResponse {

    private String verify_code;
    private String sms_num;

    public String getVerify_code() {
        return verify_code;
    }

    public void setVerify_code(String verify_code) {
        this.verify_code = verify_code;
    }

    public String getSms_num() {
        return sms_num;
    }

    public void setSms_num(String sms_num) {
        this.sms_num = sms_num;
    }
}

/*
 * The answer to the validate request: on top of res_code and res_message it carries the trade id,
 * the product fields the pay dialog shows and the verify fields. It has getters only. In
 * PayHelperTest the dialog's getSms_num gives the number in the SMS hint, and in picture mode
 * getVerify_code holds the Base64 code picture.
 */
package com.welravia.inapppaylib.bean.response;

/**
 *     desc   : 支付校验 的 返回数据
 */
public class IValidatableResponse extends BaseResponse {

    private String trade_id;
    private String pay_code;
    private String pay_code_name;
    private String app_name;
    private String price;
    private String billing_type_name;
    private String verify_method;
    private String verify_code;
    private String sms_num;

    public String getTrade_id() {
        return trade_id;
    }

    public String getPay_code() {
        return pay_code;
    }

    public String getPay_code_name() {
        return pay_code_name;
    }

    public String getApp_name() {
        return app_name;
    }

    public String getPrice() {
        return price;
    }

    public String getBilling_type_name() {
        return billing_type_name;
    }

    public String getVerify_method() {
        return verify_method;
    }

    public String getVerify_code() {
        return verify_code;
    }

    public String getSms_num() {
        return sms_num;
    }
}

package com.welravia.inapppaylib.bean.response;

/**
 *     desc   : 支付 的 返回数据
 */
public class PayResponse extends BaseResponse {

    /**
     * A new code picture, sent when the verify code was wrong in picture mode.
     */
    private String verify_code;

    /**
     * Base64 text, decoded with ResourceUtil.decodeBitmap like the first picture.
     */
    public String getVerify_code() {
        return verify_code;
    }
}

/*
 * Holds res_code and res_message, the part shared by the validate and pay answers that extend it;
 * the application's Handler reads these two through the getters.
 */
package com.welravia.inapppaylib.bean.response;

/**
 *     desc   : 服务器返回数据的公共部分
 */
public class BaseResponse {

    private int res_code;
    private String res_message;

    public int getRes_code() {
        return res_code;
    }

    public void setRes_code(int res_code) {
        this.res_code = res_code;
    }

    public String getRes_message() {
        return res_message;
    }

    public void setRes_message(String res_message) {
        this.res_message = res_message;
    }
}

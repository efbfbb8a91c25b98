/*
 * Shared constant codes for the in-app pay library: payment result codes, response status and
 * error codes, operation types, an image directory path prefix and a response key name.
 */
package com.welravia.inapppaylib.bean;

public class Constants {
    public static final int RESULT_PAY_SUCCESS = 0x124;
    public static final int RESULT_PAY_FAILURE = 0x125;
    public static final int RESULT_VALIDATE_FAILURE = 0x126;
    public static final int RESULT_NO_CT = 87;
    public static final int RESULT_DLG_CLOSE = 296;

    public static final int RESPONSE_SUCCESS = 0x00;
    public static final int RESPONSE_FAILURE = 0x01;

    public static final int RESP_VCODE_ERR = 209;
    public static final int RESP_NO_PHONENUMBER = 210;

    /**
     * Operation codes reuse small values that overlap the response codes (OP_SUB and
     * RESPONSE_SUCCESS are both 0), so compare a value only against its own group.
     */
    public static final int OP_PAY = 0x03;
    public static final int OP_SUB = 0x00;
    public static final int OP_UNSUB = 0x01;

    public static final String IMAGE_DIR = "iapImageRes/";

    public static final String KEY_PAY_RESPONSE = "PayResponse";
}

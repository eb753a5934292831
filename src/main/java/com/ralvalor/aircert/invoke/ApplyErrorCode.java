/*
 * String result codes for the certificate-apply flow; negative codes are grouped by tens per step
 * (DN lookup -1x, apply -2x, upload -3x), while the 4xxx codes are built from ints.
 */
package com.ralvalor.aircert.invoke;

public class ApplyErrorCode {
    public static final String SUCCESS = "0";
    public static final String UNKNOWN_EXCEPTION = "-1";
    public static final String CARD_NOT_EXIST_EXCEPTION = "-2";
    public static final String MORE_THAN_ONE_CARD_ERROR = "-3";
    public static final String CERT_ALREADY_EXIST_ERROR = "-4";

    public static final String GET_DN_IO_EXCEPTION = "-11";
    public static final String GET_DN_FAIL = "-12";
    public static final String GET_DN_FAIL_RESPONSE = "-13";

    public static final String APPLY_CERT_IO_EXCEPTION = "-21";

    public static final String UPLOAD_SUCCESS = "-31";
    public static final String UPLOAD_FAIL = "-32";
    public static final String UPLOAD_FAIL_RESPONSE = "-33";
    public static final String UPLOAD_IO_EXCEPTION = "-34";

    /**
     * String.valueOf turns these ints into strings, so they can be compared as strings like the
     * other codes.
     */
    public static final String NO_AUTHORITY = String.valueOf(4149);
    public static final String CARD_CERT_EXIST = String.valueOf(4193);
    public static final String P10_FROMAT_ERROR = String.valueOf(4194);
    public static final String CERT_ISSUE_FAILE = String.valueOf(4199);

    public static final String card_type_error = String.valueOf(4133);
}

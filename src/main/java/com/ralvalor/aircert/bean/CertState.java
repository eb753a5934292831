/*
 * Holds fixed string codes for certificate states, numbered "1" to "14": revocation success or
 * rejection, normal, not existing, frozen, unfreeze progress or rejection, prolongation and update
 * progress and outcomes, and expired.
 */
package com.ralvalor.aircert.bean;

public class CertState {
    public static final String REVOKE_SUCCESS = "1";
    public static final String REVOKE_REJECT = "2";
    public static final String NORMAL = "3";
    public static final String NOT_EXIST = "4";
    public static final String FROZEN = "5";
    public static final String UNFROZEN_PROGRESS = "6";
    public static final String UNFROZEN_REJECT = "7";
    public static final String PROLONG_PROGRESS = "8";
    public static final String PROLONG_SUCCESS = "9";
    public static final String PROLONG_FAIL = "10";
    public static final String UPDATE_PROGRESS = "11";
    public static final String UPDATE_SUCCESS = "12";
    public static final String UPDATE_REJECT = "13";
    public static final String EXPIRED = "14";
}

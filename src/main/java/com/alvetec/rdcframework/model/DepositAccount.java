/*
 * Holds the user's details, session values and selected deposit account as public mutable fields,
 * all starting unset.
 */
package com.alvetec.rdcframework.model;

/**
 * Userinfo / Deposit Accounts
 */

public class DepositAccount {
    public String userName = null;
    public String userEmail = null;

    public String MAC = null;
    public String requestor = null;
    public String routing = null;
    public String session = null;
    public long timestamp = 0;

    public String member = null;
    public String profile = null;
    public String account = null;
    public int accountType = 0;
    public String accountTitle = null;

    /**
     * True only when all six session and member fields are set, with a zero timestamp counting as
     * unset; name, email, profile and account are not checked.
     */
    public boolean isValid() {
        return MAC != null && requestor != null && routing != null && session != null && timestamp != 0 && member != null;
    }
}

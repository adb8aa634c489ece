/*
 * Holds the result of an SSO query and has no setters. Jackson builds it from JSON through the
 * @JsonCreator constructor and writes it back out through the annotated accessors, where JSON
 * "type" maps to accountType. The other two constructors build failure tokens: not logged on,
 * accountType -1, and null dates. Every constructor replaces a null account with "", so account()
 * never returns null.
 */
package com.selnezo.sso.api;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class SSOToken {

    private boolean hasLogon;

    private int accountType;

    private String account;

    private Date cdate;

    private Date adate;

    private int err;

    private int ec;

    /**
     * For a general failure the error count stays 0, and the ErrorState is stored as its int code.
     */
    public SSOToken(ErrorState err, String account) {
        hasLogon = false;
        accountType = -1;
        if (account == null) {
            this.account = "";
        } else {
            this.account = account;
        }
        cdate = null;
        adate = null;
        ec = 0;
        this.err = err.intValue();
    }

    /**
     * For a bad password, err is always BAD_PASSWORD and ec holds the attempt count from the
     * server.
     */
    public SSOToken(int ec, String account) {
        hasLogon = false;
        accountType = -1;
        if (account == null) {
            this.account = "";
        } else {
            this.account = account;
        }
        cdate = null;
        adate = null;
        this.ec = ec;
        err = ErrorState.BAD_PASSWORD.intValue();
    }

    @JsonCreator
    public SSOToken(@JsonProperty("hasLogon") boolean hasLogon,
            @JsonProperty("type") int accountType, @JsonProperty("account") String account,
            @JsonProperty("cdate") Date cdate, @JsonProperty("adate") Date adate,
            @JsonProperty("err") int err, @JsonProperty("ec") int ec) {
        this.hasLogon = hasLogon;
        this.accountType = accountType;
        if (account == null) {
            this.account = "";
        } else {
            this.account = account;
        }
        this.cdate = cdate;
        this.adate = adate;
        this.err = err;
        this.ec = ec;
    }

    @JsonProperty("hasLogon")
    public boolean hasLogon() {
        return hasLogon;
    }

    @JsonProperty("type")
    public int accountType() {
        return accountType;
    }

    @JsonProperty("account")
    public String account() {
        return account;
    }

    @JsonProperty("cdate")
    public Date dateCreated() {
        return cdate;
    }

    @JsonProperty("adate")
    public Date dateLastAuth() {
        return adate;
    }

    @JsonProperty("err")
    public int getErr() {
        return err;
    }

    @JsonProperty("ec")
    public int errorCount() {
        return ec;
    }

    @JsonIgnore
    public boolean isStaff() {
        return account.endsWith("@corp.example");
    }

    /**
     * The stored int code is translated back into an ErrorState on each call, and only err is
     * serialized.
     */
    @JsonIgnore
    public ErrorState errorState() {
        return ErrorState.findErrorState(err);
    }
}

package com.zenrivio.android.familyprotection.policy.model;

import com.zenrivio.android.util.StringUtils;

/**
 * The Family Protection user credentials
 *
 */
public class Credentials {    
    private String accountName;
    private String sessionId;
    private String ebizClientId;
    private String affid;
    private String flexPkgId;
    private String password;
        
    /**
     * This getter, like those for the flex package id, password and account name, passes the field
     * through StringUtils.nullToEmpty. The session id and ebiz client id getters return the raw
     * field, which may be null.
     */
    public String getAffid() {
        return StringUtils.nullToEmpty(affid);
    }
    
    public void setAffid(String affid) {
        this.affid = affid;
    }        
    
    public String getFlexPkgId() {
        return StringUtils.nullToEmpty(flexPkgId);
    }
    
    public void setFlexPkgId(String flexPkgId) {
        this.flexPkgId = flexPkgId;
    }

    public String getPassword() {
        return StringUtils.nullToEmpty(password);
    }
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    public String getAccountName() {
        return StringUtils.nullToEmpty(accountName);
    }
    
    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }   
    
    public String getSessionId() {
        return sessionId;
    }
    
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getEbizClientId() {
      return ebizClientId;
    }
    
    public void setEbizClientId(String ebizClientId) {
      this.ebizClientId = ebizClientId;
    }
}

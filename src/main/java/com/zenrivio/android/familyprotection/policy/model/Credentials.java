package com.zenrivio.android.familyprotection.policy.model;

import com.zenrivio.android.util.StringUtils;

/**
 * The Family Protection user credentials
 *
 */
public class Credentials {    
    private String accountName;
    private String deviceToken;
    private String languageCode;
    private String sessionKey;
    private String salt;
    private String serverUrl;
        
    /**
     * This getter, like those for salt, server URL and account name, passes the field through
     * StringUtils.nullToEmpty. The device token and language code getters return the raw field,
     * which may be null.
     */
    public String getSessionKey() {
        return StringUtils.nullToEmpty(sessionKey);
    }
    
    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }        
    
    public String getSalt() {
        return StringUtils.nullToEmpty(salt);
    }
    
    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getServerUrl() {
        return StringUtils.nullToEmpty(serverUrl);
    }
    
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
    
    public String getAccountName() {
        return StringUtils.nullToEmpty(accountName);
    }
    
    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }   
    
    public String getDeviceToken() {
        return deviceToken;
    }
    
    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getLanguageCode() {
      return languageCode;
    }
    
    public void setLanguageCode(String languageCode) {
      this.languageCode = languageCode;
    }
}

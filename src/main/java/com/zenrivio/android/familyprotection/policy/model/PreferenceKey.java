/*
 * Keys for the application's stored preferences. Each constant carries its stored key text, and
 * toString returns that text. So string concatenation or String.valueOf yields the key text rather
 * than the constant name.
 */
package com.zenrivio.android.familyprotection.policy.model;

/**
 * The Family Protection application preference keys
 *
 */
public enum PreferenceKey {
    KEY_APPLICATION_INFO        ("ApplicationInfo"),
    KEY_AFFID                   ("Affid"),
    KEY_USERNAME                ("Username"),
    KEY_PASSWORD                ("Password"),
    KEY_ACTIVATED               ("ActivationState"),
    KEY_FLEX_PACKAGE_ID         ("FlexPackageId"),
    KEY_UNIQUE_DEVICE_ID        ("DeviceId"),
    KEY_EBIZ_CLIENT_ID          ("EbizClientId"),
    KEY_SUBSCRIPTION_TYPE       ("SubscriptionType"),
    KEY_ACTIVATION_LAST_NAG_TIME("ActivationLastNagTime"),
    KEY_EXPIRATION_LAST_NAG_TIME("ExpirationLastNagTime"),
    KEY_MAA_PRODUCTS_LAST_NAG_TIME("MAAProductsLastNagTime"),
    KEY_PREFERENCES_VERSION     ("LastPrefsVer"),
    KEY_LOG_STRINGS_VERSION     ("LastLogStringsVer"),
    KEY_HAS_SEEN_MAA_PRODUCTS   ("HasSeenMAAProducts");
    
    String text;
    
    PreferenceKey(String text) {
        this.text = text;        
    }

    @Override
    public String toString() {
        // name() still gives the constant name, for example KEY_USERNAME, while this returns
        // Username.
        return text;
    }
}

package com.vellenia.net.util;

/**
 * Records that the user agreed to the user agreement and the privacy policy.
 */
public class PrivacyPolicyUserAgreementUtil {
    public static final String KEY_AGREED = "privacy_policy_user_agreement";

    public static void setAgreeed() {
        SharedPreferencesUtil.putString(KEY_AGREED, "1");
    }
}

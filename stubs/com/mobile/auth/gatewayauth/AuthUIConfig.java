// Stand-in for the one-click phone sign-in SDK (com.mobile.auth.gatewayauth), which no registry here serves:
// holds the look of the SDK's sign-in page (never shown here), keyed by the setter's name.
package com.mobile.auth.gatewayauth;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AuthUIConfig {
    private final Map<String, Object> values;

    private AuthUIConfig(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    /** The value a setter set, by the setter's name less "set" (e.g. "LogBtnText"), or null. */
    public Object get(String name) {
        return values.get(name);
    }

    public static class Builder {
        private final Map<String, Object> values = new HashMap<>();

        private Builder put(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Builder setLightColor(boolean v) { return put("LightColor", v); }
        public Builder setStatusBarColor(int v) { return put("StatusBarColor", v); }
        public Builder setNavHidden(boolean v) { return put("NavHidden", v); }
        public Builder setSloganHidden(boolean v) { return put("SloganHidden", v); }
        public Builder setPrivacyState(boolean v) { return put("PrivacyState", v); }
        public Builder setPrivacyOffsetY_B(int v) { return put("PrivacyOffsetY_B", v); }
        public Builder setPrivacyTextSize(int v) { return put("PrivacyTextSize", v); }
        /**
         * Both colours are stored as one int array with the base colour first, so
         * get("AppPrivacyColor") returns an int[].
         */
        public Builder setAppPrivacyColor(int base, int link) { return put("AppPrivacyColor", new int[]{base, link}); }
        public Builder setPrivacyBefore(String v) { return put("PrivacyBefore", v); }
        public Builder setCheckedImgPath(String v) { return put("CheckedImgPath", v); }
        public Builder setUncheckedImgPath(String v) { return put("UncheckedImgPath", v); }
        public Builder setCheckBoxHeight(int v) { return put("CheckBoxHeight", v); }
        public Builder setCheckBoxWidth(int v) { return put("CheckBoxWidth", v); }
        public Builder setProtocolGravity(int v) { return put("ProtocolGravity", v); }
        public Builder setNumFieldOffsetY(int v) { return put("NumFieldOffsetY", v); }
        public Builder setNumberColor(int v) { return put("NumberColor", v); }
        public Builder setNumberSize(int v) { return put("NumberSize", v); }
        public Builder setLogBtnOffsetY(int v) { return put("LogBtnOffsetY", v); }
        public Builder setLogBtnBackgroundPath(String v) { return put("LogBtnBackgroundPath", v); }
        public Builder setLogBtnHeight(int v) { return put("LogBtnHeight", v); }
        public Builder setLogBtnMarginLeftAndRight(int v) { return put("LogBtnMarginLeftAndRight", v); }
        public Builder setLogBtnText(String v) { return put("LogBtnText", v); }
        public Builder setLogBtnTextSize(int v) { return put("LogBtnTextSize", v); }
        public Builder setSwitchOffsetY(int v) { return put("SwitchOffsetY", v); }
        public Builder setSwitchAccTextSize(int v) { return put("SwitchAccTextSize", v); }
        public Builder setSwitchAccTextColor(int v) { return put("SwitchAccTextColor", v); }
        public Builder setSwitchAccText(String v) { return put("SwitchAccText", v); }
        public Builder setWebNavReturnImgPath(String v) { return put("WebNavReturnImgPath", v); }
        public Builder setWebNavTextSize(int v) { return put("WebNavTextSize", v); }
        public Builder setWebNavTextColor(int v) { return put("WebNavTextColor", v); }
        public Builder setWebNavColor(int v) { return put("WebNavColor", v); }

        public AuthUIConfig create() {
            return new AuthUIConfig(values);
        }
    }
}

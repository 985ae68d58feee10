// Stand-in for RxKit's RxCrashTool (com.tamsiree.rxkit.crash), which no registry here serves: only the config
// object the app sets (show error details); this stand-in installs no crash screen.
package com.tamsiree.rxkit.crash;

public final class RxCrashTool {
    private static final Config CONFIG = new Config();

    private RxCrashTool() {
    }

    public static Config getConfig() {
        return CONFIG;
    }

    public static final class Config {
        private boolean showErrorDetails = true;

        public boolean isShowErrorDetails() {
            return showErrorDetails;
        }

        public void setShowErrorDetails(boolean showErrorDetails) {
            this.showErrorDetails = showErrorDetails;
        }
    }
}

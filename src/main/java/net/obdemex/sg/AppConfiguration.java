/*
 * Holds application settings whose defaults are computed once, at construction, from BuildConfig's
 * build type and flavor, and exposes them through getters only. The fields are protected and,
 * except appConfigName, not final, so a subclass constructor can reassign them before the getters
 * read them.
 */
package net.obdemex.sg;

public class AppConfiguration {

    protected final String appConfigName = BuildConfig.FLAVOR;
    /**
     * With BUILD_TYPE "release", as in BuildConfig, this is false; any other build type makes it
     * true.
     */
    protected boolean showDevMenuOptions = BuildConfig.BUILD_TYPE.equals("release") == false;
    protected String digestType = BuildConfig.BUILD_TYPE.equals("release") ? "release" : "debug";
    /**
     * This relies on digestType already being set, which its earlier declaration guarantees; for
     * "release" the label is "PUBLISHED".
     */
    protected String contentLabel = digestType.equals("release") ? "PUBLISHED" : "DRAFT";
    protected boolean noLoggingOnServer = false;
    /**
     * Follows the same rule as showDevMenuOptions: false for "release", true otherwise.
     */
    protected boolean showTutorUnconditionally = BuildConfig.BUILD_TYPE.equals("release") != true;
    protected String audioFormat = "aac";
    protected String startActivityClassName = "net.obdemex.sg.ui.DigestSplashActivity";
    protected String mainActivityClassName = "net.obdemex.sg.ui.client.ClientMainActivity";
    protected boolean showSystemNotifications = true;
    protected boolean enableContainerLock = false;

    public boolean isShowDevMenuOptions() {
        return showDevMenuOptions;
    }

    public String getDigestType() {
        return digestType;
    }

    public String getContentLabel() {
        return contentLabel;
    }

    public String getAppConfigName() {
        return appConfigName;
    }

    public boolean isNoLoggingOnServer() {
        return noLoggingOnServer;
    }

    public boolean isShowTutorUnconditionally() {
        return showTutorUnconditionally;
    }

    public String getAudioFormat() {
        return audioFormat;
    }

    public String getStartActivityClassName() {
        return startActivityClassName;
    }

    public String getMainActivityClassName() {
        return mainActivityClassName;
    }

    public boolean isShowSystemNotifications() {
        return showSystemNotifications;
    }

    public boolean isEnableContainerLock() { return enableContainerLock; }
}

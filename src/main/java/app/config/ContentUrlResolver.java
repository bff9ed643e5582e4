/*
 * Resolves the content server base URL for the current environment. getCmsUrl chooses between the
 * environment's CMS host and its consume host, based on the persisted "contentDistribution"
 * setting. For the consume host it calls getConsumeUrl, which lets a custom URL from the overrides
 * map or the SDK prefs replace the built-in host.
 */
package app.config;

import com.brilanex.app_sdk.data.SettingsHelper;

public final class ContentUrlResolver {
    /**
     * Captured once when the class initializes, so both methods read prefs and overrides through
     * the same SettingsHelper instance.
     */
    public static final SettingsHelper settings = SettingsHelper.getInstance();

    /**
     * get by environment.
     *
     * @return String
     */
    public static String getCmsUrl() {
        String res;

        // Every branch runs the same test. A missing pref defaults to DIRECT and gives that
        // environment's CMS host. Any other stored value (compared ignoring case) routes to the
        // same environment's consume host.
        switch (settings.getBrilanexAdEnv()) {
            case QA:
                if (SettingsHelper.ContentDistribution.DIRECT.getValue().equalsIgnoreCase(
                        settings.getPersistentPrefs().getString(
                                "contentDistribution",
                                SettingsHelper.ContentDistribution.DIRECT.getValue()))) {

                    res = "https://cms.brilanex-qa.com";
                } else {
                    res = getConsumeUrl(SettingsHelper.BrilanexAdEnv.QA);
                }
                break;

            case DEV:
                if (SettingsHelper.ContentDistribution.DIRECT.getValue().equalsIgnoreCase(
                        settings.getPersistentPrefs().getString(
                                "contentDistribution",
                                SettingsHelper.ContentDistribution.DIRECT.getValue()))) {

                    res = "https://cms.brilanex-dev.com";
                } else {
                    res = getConsumeUrl(SettingsHelper.BrilanexAdEnv.DEV);
                }
                break;

            case PROD:
            // Any environment other than QA or DEV lands here and resolves like PROD.
            default:
                if (SettingsHelper.ContentDistribution.DIRECT.getValue().equalsIgnoreCase(
                        settings.getPersistentPrefs().getString(
                                "contentDistribution",
                                SettingsHelper.ContentDistribution.DIRECT.getValue()))) {

                    res = "https://cms.brilanex.com";
                } else {
                    res = getConsumeUrl(SettingsHelper.BrilanexAdEnv.PROD);
                }
                break;
        }

        return res;
    }

    public static String getConsumeUrl(SettingsHelper.BrilanexAdEnv env) {
        String url;

        switch (env) {
            case QA:
                url = "https://consume.brilanex-qa.com";
                break;

            case DEV:
                url = "https://consume.brilanex-dev.com";
                break;

            case PROD:
            default:
                url = "https://consume.brilanex.com";
                break;
        }

        String resultUrl;

        // When overrides is null, the SDK pref is read instead. An override key wins even when its
        // value is empty, so an override of "" skips the pref and returns the built-in host.
        if (settings.overrides != null && settings.overrides
                .containsKey("content_server_custom_url")) {
            resultUrl = settings.overrides
                    .get("content_server_custom_url");
        } else {
            // get sdk preferences
            resultUrl = settings.getSdkPrefs().getString(
                    "content_server_custom_url", "");
        }
        return resultUrl.length() > 0 ? resultUrl : url;
    }
}

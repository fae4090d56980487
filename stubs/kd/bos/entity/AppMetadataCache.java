// Stand-in for the platform API (kd.bos): application metadata lookup.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppMetadataCache {

    /** The stand-in has no app registry: the app is named by its id. */
    public static AppInfo getAppInfo(String appId) {
        AppInfo info = new AppInfo();
        info.setName(new LocaleString(appId));
        return info;
    }
}

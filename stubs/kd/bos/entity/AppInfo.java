// Stand-in for the platform API (kd.bos): application metadata.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {

    private LocaleString name;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}

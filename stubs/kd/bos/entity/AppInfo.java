// Stand-in for the platform API (kd.bos): application metadata.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {

    private String id;
    private LocaleString name;

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}

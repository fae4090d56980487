package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 勾选状态、入账状态、农产品处理状态超链接：列出所点发票送税局的处理记录（rim_select_account）
 */
public class AsyncStatusHyperLinkService extends RelatedListHyperLinkService {

    public AsyncStatusHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate(ListSelectedRow row) {
        showRelated(row, "invoice_no", "rim_select_account", "invoice_no", ResManager.loadKDString("发票暂无税局处理记录。",
                "AsyncStatusHyperLinkService_0", "imc-rim-formplugin"));
    }
}

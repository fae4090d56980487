/*
 * Maps an operation or hyperlink key from the invoice query page to the InvoiceOperateService
 * subclass that handles it. Several keys share one service class, and each service receives the
 * key as its type so it can branch on it. Deduction-related services also receive the current org
 * id, while the rest get only the key and the plugin. A second overload covers the two
 * deduction-login services that also take a string consumer. Keys that match nothing give null, so
 * callers must check the result before use.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.function.Consumer;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.hyperlink.AsyncStatusHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.AuditResultHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.ClassInvoiceHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.ExpenseDetailHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.InvoiceDetailHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.VoucherDetailHyperLinkService;
import kd.imc.rim.formplugin.query.operate.impl.DeductSelectLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.DownInvoiceLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.GetAsyncResultLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReadySelectConfirmLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReapplyDownLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReapplySelectLoginOperateService;
import kd.imc.rim.formplugin.recorded.TaxRecordedOperateService;

public class InvoiceOperateFactory {


    /**
     * Compares the key against fixed strings in order and returns a new service built around the
     * same plugin; each call creates a fresh instance.
     */
    public static InvoiceOperateService newInstance(String type, Long currentOrgId, AbstractFormPlugin plugin) {

        if ("add_expense".equals(type)) {
            return new ExpenseOperateService(type, plugin);
        } else if ("mul_class_name".equals(type)) {
            return new ClassInvoiceHyperLinkService(type, plugin);
        } else if ("download_invoice".equals(type)) {
            return new DownloadOperateService(type, plugin);
        } else if ("download_xml".equals(type)) {
            return new DownloadElectricOperateService(type, plugin);
        } else if ("download_inv_attach".equals(type)) {
            return new DownloadInvoiceAttachOperateService(type, plugin);
        } else if ("add_vouch".equals(type)) {
            return new VouchOperateService(type, plugin);
        } else if ("export".equals(type) ||
                "export_head".equals(type)) {
            return new ExportOperateService(type, plugin);
        } else if ("deduction_select".equals(type) ||
                "deduction_unselect".equals(type)) {
            // currentOrgId is passed only to the deduction services, DeductOperateService and the
            // login-based ones below.
            return new DeductOperateService(type, currentOrgId, plugin);
        } else if ("deduction_tax".equals(type) ||
                "undeduction_tax".equals(type)) {
            return new DeductTaxOperateService(type, plugin);
        } else if ("invoice_sign".equals(type)) {
            // Signing and unsigning share SignOperateService; the stored type tells them apart.
            return new SignOperateService(type, plugin);
        } else if ("invoice_unsign".equals(type)) {
            return new SignOperateService(type, plugin);
        } else if ("change_org".equals(type) ||
                "change_taxorg".equals(type)) {
            //更改所属组织、纳税主体
            return new ChangeOrgOperateService(type, plugin);
        } else if ("delete_invoice".equals(type)) {
            return new DeleteOperateService(type, plugin);
        } else if ("download_template".equals(type)
                || "import_invoice".equals(type)
                || "import_result".equals(type)
                ||"item_import".equals(type)) {
            // All four import-related keys build ImportOperateService, whose operate branches on
            // download_template, import_invoice and import_result.
            return new ImportOperateService(type, plugin);
        } else if ("invoice_detail".equals(type)) {
            return new InvoiceDetailOperateService(type, plugin);
        } else if ("invoice_no".equals(type) || "total_amount".equals(type)) {
            // Invoice number, total amount, sequence number and e-ticket number links all build
            // InvoiceDetailHyperLinkService with their own key.
            return new InvoiceDetailHyperLinkService(type, plugin);
        } else if ("sequence_no".equals(type)) {
            return new InvoiceDetailHyperLinkService(type, plugin);
        } else if ("eticket_no".equals(type)) {
            return new InvoiceDetailHyperLinkService(type, plugin);
        } else if ("audit_result".equals(type)) {
            return new AuditResultHyperLinkService(type, plugin);
        } else if ("vouch_no".equals(type)) {
            return new VoucherDetailHyperLinkService(type, plugin);
        } else if ("expense_num".equals(type)) {
            return new ExpenseDetailHyperLinkService(type, plugin);
        } else if ("tax_recorded_status".equals(type) || "authenticate_flag".equals(type) || "agric_handle_status".equals(type)) {
            // Three status columns share AsyncStatusHyperLinkService, which receives the column
            // key as its type.
            return new AsyncStatusHyperLinkService(type, plugin);
        } else if ("invoice_tag".equals(type)) {
            return new EditTagOperateService(type, plugin);
        } else if ("invoice_check".equals(type)) {
            return new CheckOperateService(type, plugin);
        } else if ("delete_person_invoice".equals(type)) {
            return new DelPersonInvoiceService(type, plugin);
        } else if ("update_vouch".equals(type)) {
            return new UpdateVouchService(type, plugin);
        } else if ("class_invoice".equals(type)) {
            return new ClassInvoiceService(type, plugin);
        } else if ("close".equals(type)) {
            // The close key acts immediately by closing the parent view and builds no service, so
            // it falls through to the null return.
            plugin.getView().getParentView().close();
        } else if ("export_config".equals(type)){
            return new ExportConfigOperateService(type, plugin);
        } else if ("deduct_login".equals(type)) {
            // These deduction login keys each get their own service class, all given the current
            // org id.
            return new DeductionLoginOperateService(type, currentOrgId, plugin);
        } else if ("deduct_login_select".equals(type)) {
            return new DeductSelectLoginOperateService(type, currentOrgId, plugin);
        } else if ("deduct_login_down_invoice".equals(type)) {
            return new DownInvoiceLoginOperateService(type, currentOrgId, plugin);
        } else if ("down_reapply_login".equals(type)) {
            return new ReapplyDownLoginOperateService(type, currentOrgId, plugin);
        } else if ("select_reapply_login".equals(type)) {
            return new ReapplySelectLoginOperateService(type, currentOrgId, plugin);
        } else if ("deduct_login_get_async_result".equals(type)) {
            return new GetAsyncResultLoginOperateService(type, currentOrgId, plugin);
        } else if ("deduct_login_ready_select".equals(type)) {
            return new ReadySelectConfirmLoginOperateService(type, currentOrgId, plugin);
        } else if ("excel_select".equals(type)
                || "excel_select_upload".equals(type)
                || "excel_select_result".equals(type)) {
            // Excel selection, its upload and its result share SelectInvoiceExcelService.
            return new SelectInvoiceExcelService(type, plugin);
        } else if ("collect_invoice".equals(type)) {
            return new CollectInvoiceService(type, plugin);
        } else if ("relay_invoice".equals(type)) {
            return new RelayInvoiceService(type, plugin);
        } else if ("down_tax_file".equals(type)) {
            return new DownTaxFileOperateService(type, plugin);
        } else if ("agric_handle".equals(type)){
            return new AgricHandleConfirmOperateService(type, plugin);
        } else if ("modify_deduction_flag".equals(type)) {
            return new ModifyDeductionFlagService(type, plugin);
        } else if ("recorded_commit".equals(type)
            || "recorded_update".equals(type)
            || "recorded_revoke".equals(type)
            || "maintain_recorded_purpose".equals(type)
            || "recorded_etax_callback".equals(type)
            || "maintain_recorded_time".equals(type)) {
            // All six tax recording keys are handled by TaxRecordedOperateService from the
            // recorded package.
            return new TaxRecordedOperateService(type, plugin);
        } else if ("rim_progress_window".equals(type)) {
            return new RimProgressOperateService(type, plugin);
        } else if ("deduction_ready_select".equals(type)) {
            return new DeductionReadySelectService(type, plugin);
        } else if ("deduction_ready_select_cancel".equals(type)) {
            return new DeductionReadySelectCancelService(type, plugin);
        }
        // Reached for unknown keys and for close; callers receive null.
        return null;
    }

    /**
     * Accepts a string consumer that is handed to the service; only these two keys are matched,
     * and other keys give null even when the first overload would handle them.
     */
    public static InvoiceOperateService newInstance(String type, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> consumer) {
        if ("deduct_login_ready_select".equals(type)) {
            return new ReadySelectConfirmLoginOperateService(type, currentOrgId, plugin, consumer);
        } else if ("deduct_login_select".equals(type)) {
            return new DeductSelectLoginOperateService(type, currentOrgId, plugin, consumer);
        }
        return null;
    }
}

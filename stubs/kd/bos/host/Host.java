// Stand-in for the platform (host example): reads a JSON run file, does the platform's part and prints what happened.
package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;

/**
 * The host example. A run file gives the records to seed (settings are records too), the context, the
 * steps to take and the entities to print afterwards; see README.md for its keys. Each step is what the
 * platform would call for that kind of start, and nothing the plug-in does itself.
 */
public final class Host {
    private final Path baseDir;
    private final Map<String, FormView> views = new HashMap<>();
    private FormView current;

    private Host(Path baseDir) {
        this.baseDir = baseDir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: Host <run file>");
            System.exit(2);
        }
        Path file = Paths.get(args[0]);
        try {
            run(JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)), file.toAbsolutePath().getParent());
        } finally {
            System.exit(0);
        }
    }

    /** Runs a run file's JSON; returns the lines printed. Files it names are read relative to baseDir. */
    public static List<String> run(JSONObject run, Path baseDir) {
        Recorder.clear();
        ServiceApiContext.clear();
        Store.start();
        Host host = new Host(baseDir == null ? Paths.get(".") : baseDir);
        host.context(run.getJSONObject("context"));
        host.seed(run.getJSONObject("data"));
        if (run.containsKey("server")) {
            host.server(run.getJSONObject("server"));
        }
        host.files(run.getJSONObject("files"));
        JSONArray steps = run.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            try {
                host.step(step);
            } catch (RuntimeException | Error e) {
                Throwable cause = e instanceof HostException ? e.getCause() : e;
                Recorder.line("step " + (i + 1) + " threw " + cause);
                if (Boolean.getBoolean("rim.log")) {
                    cause.printStackTrace();
                }
            }
            ThreadPools.awaitAll();
        }
        JSONArray print = run.getJSONArray("print");
        for (int i = 0; print != null && i < print.size(); i++) {
            host.print(print.getString(i));
        }
        return Recorder.lines();
    }

    public static List<String> run(String json) {
        return run(JSON.parseObject(json), null);
    }

    // ------------------------------------------------------------------ set-up

    private void context(JSONObject c) {
        RequestContext ctx = new RequestContext();
        if (c != null) {
            if (c.containsKey("userId")) {
                ctx.setUserId(c.getString("userId"));
            }
            if (c.containsKey("orgId")) {
                ctx.setOrgId(c.getLongValue("orgId"));
            }
            if (c.containsKey("tenantId")) {
                ctx.setTenantId(c.getString("tenantId"));
            }
            if (c.containsKey("accountId")) {
                ctx.setAccountId(c.getString("accountId"));
            }
            if (c.containsKey("userName")) {
                ctx.setUserName(c.getString("userName"));
            }
        }
        RequestContext.setGlobal(ctx);
    }

    private void seed(JSONObject data) {
        if (data == null) {
            return;
        }
        for (String entity : data.keySet()) {
            JSONArray rows = data.getJSONArray(entity);
            DynamicObject[] objects = new DynamicObject[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                objects[i] = toObject(Store.entity(entity), rows.getJSONObject(i));
            }
            Store.save(objects);
        }
    }

    /** A record from JSON: entries as arrays of rows, multi-select references as arrays of ids. */
    private static DynamicObject toObject(DynamicObjectType type, JSONObject row) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            if (p == null) {
                throw new IllegalArgumentException(type.getName() + " has no field " + e.getKey());
            }
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object id : (JSONArray) e.getValue()) {
                    rows.addNew().set("fbasedataid", Values.toLong(id));
                }
            } else if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                JSONArray list = (JSONArray) e.getValue();
                for (int i = 0; i < list.size(); i++) {
                    DynamicObject r = toObject(((EntryProp) p).getDynamicCollectionItemPropertyType(), list.getJSONObject(i));
                    r.set("seq", i + 1);
                    rows.add(r);
                }
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
        return obj;
    }

    /** Starts the outside-server stand-in with the run's ledger and points the setting at it. */
    private void server(JSONObject ledger) {
        String url = outside.OutsideServer.start(ledger);
        Store.update("DELETE FROM t_imc_config WHERE fgroup = 'fpy' AND fkey = 'base_url'", new ArrayList<>());
        DynamicObject setting = new DynamicObject(Store.entity("imc_config"));
        setting.set("group", "fpy");
        setting.set("key", "base_url");
        setting.set("value", url);
        Store.save(new DynamicObject[]{setting});
    }

    /** Files named by the run go into the file service under their key (the value is a path or the text). */
    private void files(JSONObject files) {
        if (files == null) {
            return;
        }
        for (String path : files.keySet()) {
            LocalCaches.ATTACHMENTS.upload(path, new ByteArrayInputStream(fileBytes(files.getString(path))));
        }
    }

    private byte[] fileBytes(String spec) {
        if (spec.startsWith("@")) {
            try {
                return Files.readAllBytes(baseDir.resolve(spec.substring(1)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return spec.getBytes(StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ steps

    private void step(JSONObject s) {
        if (s.containsKey("open")) {
            open(s);
        } else if (s.containsKey("event")) {
            event(s);
        } else if (s.containsKey("task")) {
            task(s);
        } else if (s.containsKey("operation")) {
            operation(s);
        } else if (s.containsKey("action")) {
            action(s);
        } else if (s.containsKey("openApi")) {
            openApi(s);
        } else if (s.containsKey("webApi")) {
            IBillWebApiPlugin plugin = (IBillWebApiPlugin) instance(s.getString("webApi"));
            Recorder.line("webApi result: " + json(plugin.doCustomService(javaMap(s.getJSONObject("params")))));
        } else if (s.containsKey("upgrade")) {
            IUpgradeService service = (IUpgradeService) instance(s.getString("upgrade"));
            UpgradeResult r = service.afterExecuteSqlWithResult(s.getString("ver"), s.getString("iteration"),
                    s.getString("dbKey"), s.getString("sqlFile"));
            Recorder.line("upgrade result: " + json(r));
        } else if (s.containsKey("call")) {
            call(s);
        } else if (s.containsKey("callable")) {
            callable(s);
        } else if (s.containsKey("data")) {
            seed(s.getJSONObject("data"));
        } else if (s.containsKey("print")) {
            print(s.getString("print"));
        } else if (s.containsKey("values")) {
            StringBuilder sb = new StringBuilder();
            for (String field : s.getString("values").split(",")) {
                Object v = current.getModel().getValue(field.trim());
                sb.append(' ').append(field.trim()).append('=').append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            Recorder.line("[" + current.getFormId() + "] values:" + sb);
        } else if (s.containsKey("entry")) {
            DynamicObjectCollection rows = current.getModel().getEntryEntity(s.getString("entry"));
            for (int i = 0; i < rows.size(); i++) {
                Recorder.line("[" + current.getFormId() + "] " + s.getString("entry") + " row " + i + ": "
                        + Values.toJson(rows.get(i)).toJSONString());
            }
        } else {
            throw new IllegalArgumentException("unknown step " + s);
        }
    }

    private void open(JSONObject s) {
        String form = s.getString("form");
        AbstractFormPlugin plugin = (AbstractFormPlugin) instance(s.getString("open"));
        boolean list = s.containsKey("list") ? s.getBooleanValue("list") : plugin instanceof AbstractListPlugin;
        FormView parent = s.containsKey("parent") ? views.getOrDefault(s.getString("parent"), current) : null;
        FormShowParameter p = null;
        if (parent != null) {
            for (FormShowParameter shown : parent.getShownForms()) {
                if (form.equals(shown.getFormId()) || shown instanceof ListShowParameter
                        && form.equals(((ListShowParameter) shown).getBillFormId())) {
                    p = shown;
                }
            }
            if (p != null) {
                // the platform hands the shown page its parameters through the client, as JSON
                p.setCustomParams(JSON.parseObject(JSON.toJSONString(p.getCustomParams())));
            }
        }
        if (p == null) {
            if (list) {
                ListShowParameter lp = new ListShowParameter();
                lp.setFormId("bos_list");
                lp.setBillFormId(form);
                p = lp;
            } else {
                p = new FormShowParameter();
                p.setFormId(form);
            }
        }
        JSONObject params = s.getJSONObject("params");
        if (params != null) {
            p.getCustomParams().putAll(javaMap(params));
        }
        if (s.containsKey("caption")) {
            p.setCaption(s.getString("caption"));
        }
        if (s.containsKey("appId")) {
            p.setAppId(s.getString("appId"));
        }
        FormView view = list ? new ListView(p) : new FormView(p);
        view.setParentView(parent);
        JSONObject opColumns = s.getJSONObject("opColumns");
        if (opColumns != null) {
            for (String grid : opColumns.keySet()) {
                JSONObject columns = opColumns.getJSONObject(grid);
                for (String column : columns.keySet()) {
                    view.setOperationColumn(grid, column, columns.getJSONArray(column).toJavaList(String.class));
                }
            }
        }
        JSONObject controls = s.getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                view.setControlType(key, controls.getString(key));
            }
        }
        if (list) {
            ((ListView) view).select(ids(s.getJSONArray("selected")));
            ((ListView) view).setAllRows(s.containsKey("rows") ? ids(s.getJSONArray("rows")) : null);
        }
        view.setPlugin(plugin);
        plugin.setView(view);
        current = view;
        views.put(s.containsKey("as") ? s.getString("as") : form, view);
        Recorder.line("[" + view.getFormId() + "] open " + plugin.getClass().getSimpleName()
                + (p.getCustomParams().isEmpty() ? "" : " params=" + json(p.getCustomParams())));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        plugin.preOpenForm(pre);
        if (pre.isCancel()) {
            Recorder.line("[" + view.getFormId() + "] open cancelled: " + pre.getCancelMessage());
            return;
        }
        EventObject e = new EventObject(view);
        plugin.initialize();
        plugin.registerListener(e);
        FormModel model = view.getFormModel();
        model.beginInit();
        String from = s.containsKey("pk") ? "pk" : s.containsKey("copy") ? "copy" : null;
        if (from != null) {
            DynamicObject[] found = Store.loadByIds(model.getType(), java.util.Collections.singletonList(s.get(from)));
            if (found.length == 0) {
                throw new IllegalArgumentException("no " + form + " with id " + s.get(from));
            }
            if ("copy".equals(from)) {
                clearIds(found[0]);
            }
            model.setDataEntity(found[0]);
        }
        model(model, s.getJSONObject("model"));
        model.endInit();
        if ("pk".equals(from)) {
            plugin.afterLoadData(e);
        } else if ("copy".equals(from)) {
            plugin.afterCopyData(e);
        } else {
            plugin.afterCreateNewData(e);
        }
        if (plugin instanceof AbstractListPlugin) {
            List<QFilter> filters = new ArrayList<>();
            ((AbstractListPlugin) plugin).setFilter(new SetFilterEvent(view, filters));
            if (!filters.isEmpty()) {
                Recorder.line("[" + view.getFormId() + "] list filters: " + filters);
            }
        }
        plugin.beforeBindData(e);
        plugin.afterBindData(e);
        view.packGrids();
    }

    /** A copied record is new: it and its entry rows lose their ids. */
    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clearIds(row);
                }
            }
        }
    }

    /** Puts the run's values into a page's model: fields, and entries as arrays of rows. */
    private static void model(FormModel model, JSONObject values) {
        if (values != null) {
            for (String key : values.keySet()) {
                Object v = values.get(key);
                if (v instanceof JSONArray && model.getType().getProperty(key) instanceof EntryProp
                        && !(model.getType().getProperty(key) instanceof MulBasedataProp)) {
                    DynamicObject data = toObject((MainEntityType) model.getType(), new JSONObject(java.util.Collections.singletonMap(key, v)));
                    model.getDataEntity().getValues().put(key, data.get(key));
                } else if (v instanceof JSONArray && model.getType().isLoose()) {
                    JSONArray rows = (JSONArray) v;
                    for (int i = 0; i < rows.size(); i++) {
                        int row = model.createNewEntryRow(key);
                        for (Map.Entry<String, Object> c : rows.getJSONObject(i).entrySet()) {
                            model.getEntryRowEntity(key, row).set(c.getKey(), java(c.getValue()));
                        }
                    }
                } else {
                    model.setValue(key, v instanceof JSONArray ? ((JSONArray) v).toArray() : java(v));
                }
            }
        }
    }

    private void event(JSONObject s) {
        String name = s.getString("event");
        if (s.containsKey("view")) {
            current = views.get(s.getString("view"));
        }
        FormView view = current;
        AbstractFormPlugin plugin = view.getPlugin();
        String key = s.getString("key");
        switch (name) {
            case "itemClick": {
                String toolbar = s.containsKey("toolbar") ? s.getString("toolbar") : "toolbarap";
                ItemClickEvent evt = new ItemClickEvent(view.getControl(toolbar), key, s.getString("op"));
                List<Object> listeners = view.getListeners("itemClick", toolbar);
                if (plugin instanceof AbstractListPlugin && !listeners.contains(plugin)) {
                    listeners.add(0, plugin);
                }
                for (Object l : listeners) {
                    ((ItemClickListener) l).itemClick(evt);
                }
                if (s.containsKey("op")) {
                    operate(view, s.getString("op"), s);
                }
                break;
            }
            case "operation":
                operate(view, s.getString("op"), s);
                break;
            case "click": {
                Control control = view.getControl(key);
                List<Object> listeners = view.getListeners("click", key);
                if (listeners.isEmpty()) {
                    Recorder.line("[" + view.getFormId() + "] no click listener on " + key);
                }
                for (Object l : listeners) {
                    ((ClickListener) l).click(new EventObject(control));
                }
                break;
            }
            case "propertyChanged":
                if (s.containsKey("row")) {
                    view.getModel().setValue(s.getString("field"), javaValue(s.get("value")), s.getIntValue("row"));
                } else {
                    view.getModel().setValue(s.getString("field"), javaValue(s.get("value")));
                }
                break;
            case "closedCallBack": {
                String actionId = s.getString("actionId");
                AbstractFormPlugin target = plugin;
                for (FormShowParameter shown : view.getShownForms()) {
                    CloseCallBack cb = shown.getCloseCallBack();
                    if (cb != null && cb.getActionId().equals(actionId) && cb.getPlugin() instanceof AbstractFormPlugin) {
                        target = (AbstractFormPlugin) cb.getPlugin();
                    }
                }
                // "asHashMap": the dialog returned a HashMap rather than a JSON object; "asList": a List rather than an array
                Object data = s.getBooleanValue("asHashMap") ? javaMap(s.getJSONObject("returnData"))
                        : s.getBooleanValue("asList") ? new ArrayList<>(s.getJSONArray("returnData")) : javaValue(s.get("returnData"));
                target.closedCallBack(new ClosedCallBackEvent(view, actionId, data));
                break;
            }
            case "confirmCallBack": {
                ConfirmCallBackListener last = view.getLastConfirm();
                String id = s.containsKey("callBackId") ? s.getString("callBackId") : last == null ? null : last.getCallBackId();
                AbstractFormPlugin target = last != null && last.getPlugin() instanceof AbstractFormPlugin
                        && id != null && id.equals(last.getCallBackId()) ? (AbstractFormPlugin) last.getPlugin() : plugin;
                MessageBoxResult result = MessageBoxResult.valueOf(s.containsKey("result") ? s.getString("result") : "Yes");
                target.confirmCallBack(new MessageBoxClosedEvent(view, id, result));
                break;
            }
            case "upload": {
                String path = "upload/" + s.getString("name");
                LocalCaches.ATTACHMENTS.upload(path, new ByteArrayInputStream(fileBytes(s.getString("file"))));
                UploadEvent evt = new UploadEvent(view.getControl(key), new Object[]{path});
                List<Object> listeners = view.getListeners("upload", key);
                if (listeners.isEmpty()) {
                    Recorder.line("[" + view.getFormId() + "] no upload listener on " + key);
                }
                for (Object l : listeners) {
                    ((UploadListener) l).upload(evt);
                    ((UploadListener) l).afterUpload(evt);
                }
                break;
            }
            case "customEvent": {
                Object args = s.get("args");
                plugin.customEvent(new CustomEventArgs(view.getControl(key), s.getString("name"),
                        args == null || args instanceof String ? (String) args : JSON.toJSONString(args)));
                break;
            }
            case "clientCallBack":
                plugin.clientCallBack(new ClientCallBackEvent(view, s.getString("name")));
                break;
            case "hyperLinkClick":
                for (Object l : view.getListeners("hyperLink", key)) {
                    ((HyperLinkClickListener) l).hyperLinkClick(new HyperLinkClickEvent(view.getControl(key),
                            s.getString("field"), s.getIntValue("row")));
                }
                break;
            case "billListHyperLinkClick": {
                BillList billList = view.getControl("billlistap");
                billList.setCurrentSelectedRowInfo(new ListSelectedRow(s.get("pk")));
                HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, s.getString("field"),
                        s.getIntValue("row")));
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
                if (!args.isCancel()) {
                    Recorder.line("[" + view.getFormId() + "] opens the record " + s.get("pk"));
                }
                break;
            }
            case "entryRowClick":
                view.getFormModel().setCurrentRow(key, s.getIntValue("row"));
                for (Object l : view.getListeners("rowClick", key)) {
                    ((RowClickEventListener) l).entryRowClick(new RowClickEvent(view.getControl(key), s.getIntValue("row")));
                }
                break;
            case "treeNodeClick":
                ((TreeView) view.getControl(key == null ? "typetree" : key)).treeNodeClick(s.getString("parent"), s.getString("node"));
                break;
            case "search":
                for (Object l : view.getListeners("search", key)) {
                    ((SearchEnterListener) l).search(new SearchEnterEvent(view.getControl(key), s.getString("text")));
                }
                break;
            case "beforeF7Select": {
                String field = s.getString("field");
                ListShowParameter lp = new ListShowParameter();
                lp.setBillFormId(s.getString("entity"));
                BeforeF7SelectEvent evt = new BeforeF7SelectEvent(view.getControl(field), view.getModel().getProperty(field), lp);
                for (Object l : view.getListeners("f7", field)) {
                    ((BeforeF7SelectListener) l).beforeF7Select(evt);
                }
                Recorder.line("[" + view.getFormId() + "] F7 " + field + " filters: " + evt.getCustomQFilters() + " "
                        + lp.getListFilterParameter());
                break;
            }
            case "filterF7": {
                BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(view, s.getString("field"));
                ((AbstractListPlugin) plugin).filterContainerBeforeF7Select(evt);
                Recorder.line("[" + view.getFormId() + "] filter F7 " + s.getString("field") + " filters: " + evt.getQfilters());
                break;
            }
            case "progress":
                for (Object l : view.getListeners("progress", key)) {
                    ((ProgresssListener) l).onProgress(new ProgressEvent(view.getControl(key)));
                }
                break;
            case "select":
                ((ListView) view).select(ids(s.getJSONArray("rows")));
                break;
            case "selectEntryRows": {
                JSONArray rows = s.getJSONArray("rows");
                int[] idx = new int[rows.size()];
                for (int i = 0; i < idx.length; i++) {
                    idx[i] = rows.getIntValue(i);
                }
                ((EntryGrid) view.getControl(key)).setSelectRows(idx);
                break;
            }
            case "filterContainerInit": {
                String k = key == null ? "filtercontainerap" : key;
                List<FilterColumn> columns = new ArrayList<>();
                JSONArray cols = s.getJSONArray("columns");
                for (int i = 0; cols != null && i < cols.size(); i++) {
                    JSONObject c = cols.getJSONObject(i);
                    List<Object> values = new ArrayList<>(c.getJSONArray("values"));
                    String type = c.getString("type");
                    columns.add("date".equals(type) ? new CommonDateFilterColumn(c.getString("field"), values)
                            : "common".equals(type) ? new CommonFilterColumn(c.getString("field"), values)
                            : new FilterColumn(c.getString("field"), values));
                }
                for (Object l : view.getListeners("filterContainerInit", k)) {
                    ((FilterContainerInitListener) l).filterContainerInit(new FilterContainerInitEvent(view.getControl(k), columns));
                }
                break;
            }
            case "filterSearch": {
                String k = key == null ? "filtercontainerap" : key;
                Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();
                for (String area : new String[]{"customfilter", "schemefilter", "fastfilter"}) {
                    values.put(area, filterRows(s.getJSONArray(area)));
                }
                JSONObject cur = s.getJSONObject("current");
                Map<String, List<Object>> current = cur == null ? null : filterRows(new JSONArray(java.util.Collections.singletonList(cur))).get(0);
                for (Object l : view.getListeners("filterSearch", k)) {
                    ((SearchClickListener) l).search(new SearchClickEvent(view.getControl(k), current, values, new ListFilterModel()));
                }
                break;
            }
            case "close":
                view.close();
                break;
            case "lifecycle": {
                // Behind a refused open (licence check): the run fires the page's own events itself.
                EventObject e = new EventObject(view);
                String method = s.getString("method");
                if ("initialize".equals(method)) {
                    plugin.initialize();
                } else if ("registerListener".equals(method)) {
                    plugin.registerListener(e);
                } else if ("afterCreateNewData".equals(method)) {
                    plugin.afterCreateNewData(e);
                } else if ("afterBindData".equals(method)) {
                    plugin.afterBindData(e);
                } else if ("model".equals(method)) {
                    view.getFormModel().beginInit();
                    model(view.getFormModel(), s.getJSONObject("model"));
                    view.getFormModel().endInit();
                } else if ("pageCache".equals(method)) {
                    for (Map.Entry<String, Object> c : s.getJSONObject("values").entrySet()) {
                        view.getPageCache().put(c.getKey(), String.valueOf(c.getValue()));
                    }
                } else if ("setFilter".equals(method)) {
                    List<QFilter> filters = new ArrayList<>();
                    JSONArray given = s.getJSONArray("filters");
                    for (int i = 0; given != null && i < given.size(); i++) {
                        JSONArray f = given.getJSONArray(i);
                        QFilter filter = new QFilter(f.getString(0), f.getString(1), f.get(2));
                        for (int j = 3; j < f.size(); j++) {
                            JSONArray nest = f.getJSONArray(j);
                            filter.and(new QFilter(nest.getString(0), nest.getString(1), nest.get(2)));
                        }
                        filters.add(filter);
                    }
                    ((AbstractListPlugin) plugin).setFilter(new SetFilterEvent(view, filters));
                    Recorder.line("[" + view.getFormId() + "] list filters: " + filters);
                } else {
                    throw new IllegalArgumentException("unknown lifecycle event " + method);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown event " + name);
        }
    }

    /** Filter-panel rows from the run: each {FieldName: [...], Compare: [...], Value: [...]}. */
    private static List<Map<String, List<Object>>> filterRows(JSONArray rows) {
        List<Map<String, List<Object>>> list = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            Map<String, List<Object>> row = new HashMap<>();
            for (Map.Entry<String, Object> e : rows.getJSONObject(i).entrySet()) {
                List<Object> values = new ArrayList<>();
                for (Object v : (JSONArray) e.getValue()) {
                    values.add(java(v));
                }
                row.put(e.getKey(), values);
            }
            list.add(row);
        }
        return list;
    }

    /** An operation as the platform runs it: before (may be cancelled), the save of a bill, after. */
    private void operate(FormView view, String op, JSONObject s) {
        AbstractFormPlugin plugin = view.getPlugin();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(op));
        plugin.beforeDoOperation(before);
        if (before.isCancel()) {
            Recorder.line("[" + view.getFormId() + "] operation " + op + " cancelled");
            return;
        }
        OperationResult result = new OperationResult();
        result.setSuccess(!s.containsKey("success") || s.getBooleanValue("success"));
        result.setMessage(s.getString("message"));
        if ("save".equals(op) && result.isSuccess() && !view.getFormModel().getType().isLoose()) {
            Store.save(new DynamicObject[]{view.getModel().getDataEntity()});
            Recorder.line("[" + view.getFormId() + "] saved " + view.getModel().getDataEntity().getPkValue());
        }
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, op, result));
    }

    private void task(JSONObject s) {
        AbstractTask task = (AbstractTask) instance(s.getString("task"));
        Recorder.line("task " + task.getClass().getSimpleName() + " execute");
        JSONObject params = s.getJSONObject("params");
        task.execute(RequestContext.get(), params == null ? new HashMap<>() : javaMap(params));
    }

    private void operation(JSONObject s) {
        AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) instance(s.getString("operation"));
        String entity = s.getString("entity");
        String op = s.getString("op");
        List<DynamicObject> objects = new ArrayList<>();
        if (s.containsKey("pks")) {
            for (DynamicObject o : Store.loadByIds(Store.entity(entity), ids(s.getJSONArray("pks")))) {
                objects.add(o);
            }
        }
        JSONArray rows = s.getJSONArray("rows");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            objects.add(toObject(Store.entity(entity), rows.getJSONObject(i)));
        }
        ExtendedDataEntity[] entities = new ExtendedDataEntity[objects.size()];
        for (int i = 0; i < entities.length; i++) {
            entities[i] = new ExtendedDataEntity(objects.get(i), i);
        }
        AddValidatorsEventArgs args = new AddValidatorsEventArgs();
        plugin.onAddValidators(args);
        boolean[] failed = new boolean[entities.length];
        for (AbstractValidator v : args.getValidators()) {
            v.setDataEntities(entities);
            v.validate();
            for (Object[] m : v.getMessages()) {
                ExtendedDataEntity ed = (ExtendedDataEntity) m[0];
                failed[ed.getDataEntityIndex()] = true;
                Recorder.line("[" + entity + "] " + op + " " + m[2] + " on row " + (ed.getDataEntityIndex() + 1) + ": " + m[1]);
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < entities.length; i++) {
            if (!failed[i]) {
                passed.add(objects.get(i));
            }
        }
        if ("save".equals(op) && !passed.isEmpty()) {
            Store.save(passed.toArray(new DynamicObject[0]));
        }
        Recorder.line("[" + entity + "] " + op + ": " + passed.size() + " passed, " + (entities.length - passed.size()) + " failed");
    }

    private void action(JSONObject s) {
        Object target = instance(s.getString("action"));
        JSONObject params = s.getJSONObject("params");
        Map<String, Object> response = new HashMap<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The request answers only getParameter, reading the step's "params" object. Every other
        // method gives false, 0, 0L or null. Unlike a servlet container's request, there are no
        // headers, HTTP method, path, session, cookies or input body. When the step has no
        // "params", every parameter is null.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, m, a) -> {
                    if ("getParameter".equals(m.getName())) {
                        return params == null ? null : params.getString((String) a[0]);
                    }
                    return defaultValue(m.getReturnType());
                });
        // Everything written is buffered in memory and isReady always reports true. The write
        // listener is dropped and never called, whereas a servlet container calls it for
        // non-blocking output.
        ServletOutputStream out = new ServletOutputStream() {
            @Override
            public void write(int b) {
                body.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
                // writes are never deferred
            }
        };
        // The response keeps only the content type and hands out the buffered stream. Status
        // codes, headers, character encoding, redirects and sendError are ignored. getWriter gives
        // null here rather than a writer, unlike a servlet container, so an action that writes
        // through getWriter fails in this host.
        InvocationHandler handler = (proxy, m, a) -> {
            if ("getOutputStream".equals(m.getName())) {
                return out;
            }
            if ("setContentType".equals(m.getName())) {
                response.put("contentType", a[0]);
            }
            return defaultValue(m.getReturnType());
        };
        HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, handler);
        try {
            target.getClass().getMethod(s.getString("method"), HttpServletRequest.class, HttpServletResponse.class)
                    .invoke(target, req, resp);
        } catch (ReflectiveOperationException e) {
            throw new HostException(e);
        }
        // The body is always decoded as UTF-8, whatever character encoding the action set on the
        // response. Only the last content type passed to setContentType is shown, and it is null
        // if the action never set one.
        Recorder.line("action " + s.getString("method") + " response (" + response.get("contentType") + "): "
                + new String(body.toByteArray(), StandardCharsets.UTF_8));
    }

    private void openApi(JSONObject s) {
        ServiceApiContext.clear();
        Object target = instance(s.getString("openApi"));
        String path = s.getString("path");
        for (Method m : target.getClass().getMethods()) {
            ApiPostMapping post = m.getAnnotation(ApiPostMapping.class);
            ApiGetMapping get = m.getAnnotation(ApiGetMapping.class);
            String mapping = post != null ? post.value() : get != null ? get.value() : null;
            if (!path.equals(mapping)) {
                continue;
            }
            Object[] args = new Object[m.getParameterCount()];
            Parameter[] params = m.getParameters();
            for (int i = 0; i < args.length; i++) {
                if (params[i].isAnnotationPresent(ApiRequestBody.class)) {
                    args[i] = JSON.toJavaObject((JSON) JSON.toJSON(s.get("body")), params[i].getType());
                } else if (params[i].isAnnotationPresent(ApiParam.class)) {
                    JSONObject q = s.getJSONObject("params");
                    // a query parameter is named like the method parameter (compiled with -parameters)
                    String name = q != null && q.containsKey(params[i].getName()) ? params[i].getName()
                            : params[i].getAnnotation(ApiParam.class).value();
                    args[i] = q == null ? null : q.getObject(name, params[i].getType());
                }
            }
            Object result = invoke(target, m, args);
            Recorder.line("openApi " + path + " result: " + json(result));
            Map<String, String> headers = ServiceApiContext.getResponse().getResponseHeaders();
            if (headers != null && !headers.isEmpty()) {
                Recorder.line("openApi " + path + " response headers: " + headers);
            }
            return;
        }
        throw new IllegalArgumentException("no open API method " + path + " on " + target.getClass().getName());
    }

    /** Calls a public method by name with the run's arguments converted to its parameter types. */
    private void call(JSONObject s) {
        Class<?> cls;
        try {
            cls = Class.forName(s.getString("call"));
        } catch (ClassNotFoundException e) {
            throw new HostException(e);
        }
        JSONArray args = s.getJSONArray("args");
        int n = args == null ? 0 : args.size();
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(s.getString("method")) || m.getParameterCount() != n) {
                continue;
            }
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                Class<?> t = m.getParameterTypes()[i];
                values[i] = t == RequestContext.class ? RequestContext.get() : args.getObject(i, m.getGenericParameterTypes()[i]);
            }
            // a static method (a utility class) needs no instance
            Object target = java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : instance(s.getString("call"));
            Object result = invoke(target, m, values);
            Recorder.line("call " + m.getName() + " result: " + json(result));
            return;
        }
        throw new IllegalArgumentException("no method " + s.getString("method") + " with " + n + " arguments");
    }

    /** Builds a Callable from the context and the record with the pk (its submitter's part) and calls it. */
    private void callable(JSONObject s) {
        DynamicObject[] found = s.containsKey("pk") ? Store.loadByIds(Store.entity(s.getString("entity")),
                java.util.Collections.singletonList(s.get("pk"))) : new DynamicObject[0];
        try {
            Object task = Class.forName(s.getString("callable")).getConstructor(RequestContext.class, DynamicObject.class)
                    .newInstance(RequestContext.get(), found.length == 0 ? null : found[0]);
            Recorder.line("callable " + task.getClass().getSimpleName() + " result: "
                    + json(((java.util.concurrent.Callable<?>) task).call()));
        } catch (InvocationTargetException e) {
            throw new HostException(e.getCause());
        } catch (Exception e) {
            throw new HostException(e);
        }
    }

    private static Object invoke(Object target, Method m, Object[] args) {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw new HostException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new HostException(e);
        }
    }

    private void print(String entity) {
        boolean keyed = Store.entity(entity).getProperty("id") != null;
        for (DynamicObject obj : keyed ? java.util.Arrays.asList(Store.load(entity, null, null))
                : Store.query(entity, "", null, null, 0, 0)) {
            Recorder.line(entity + ": " + Values.toJson(obj).toJSONString());
        }
    }

    // ------------------------------------------------------------------ helpers

    private static Object instance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw new HostException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new HostException(e);
        }
    }

    private static List<Object> ids(JSONArray a) {
        List<Object> list = new ArrayList<>();
        if (a != null) {
            for (Object o : a) {
                list.add(o instanceof Number ? (Object) ((Number) o).longValue() : o);
            }
        }
        return list;
    }

    /** Run values as the platform hands them: JSON objects as maps, arrays as lists. */
    private static Map<String, Object> javaMap(JSONObject o) {
        Map<String, Object> map = new HashMap<>();
        if (o != null) {
            for (Map.Entry<String, Object> e : o.entrySet()) {
                map.put(e.getKey(), java(e.getValue()));
            }
        }
        return map;
    }

    private static Object java(Object v) {
        if (v instanceof BigDecimal && ((BigDecimal) v).scale() <= 0) {
            return ((BigDecimal) v).longValueExact();
        }
        return v;
    }

    /**
     * A value the run gives for a field or a callback; "enum:pkg.Type.NAME" names an enum constant, "rows:1,2" the
     * rows a list picker returns.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object javaValue(Object v) {
        if (v instanceof String && ((String) v).startsWith("enum:")) {
            String name = ((String) v).substring(5);
            int dot = name.lastIndexOf('.');
            try {
                return Enum.valueOf((Class) Class.forName(name.substring(0, dot)), name.substring(dot + 1));
            } catch (ClassNotFoundException e) {
                throw new HostException(e);
            }
        }
        if (v instanceof String && ((String) v).startsWith("rows:")) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (String pk : ((String) v).substring(5).split(",")) {
                rows.add(new ListSelectedRow(Long.valueOf(pk.trim())));
            }
            return rows;
        }
        if (v instanceof JSONArray) {
            return ((JSONArray) v).toArray();
        }
        return java(v);
    }

    private static Object defaultValue(Class<?> t) {
        if (t == boolean.class) {
            return false;
        }
        if (t == int.class) {
            return 0;
        }
        if (t == long.class) {
            return 0L;
        }
        return null;
    }

    static String json(Object o) {
        return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue);
    }

    /** Wraps what a plug-in threw so the run prints the plug-in's own exception. */
    private static final class HostException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        HostException(Throwable cause) {
            super(cause);
        }
    }
}

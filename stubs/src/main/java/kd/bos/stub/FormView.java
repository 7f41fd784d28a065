/*
 * Holds one shown form or list. The constructor loads the record that a bill parameter's pk names,
 * or makes a new one, wraps it in a DataModel and creates the registered plug-ins; open() then
 * raises the opening events in order. Every event goes through fire, which counts nesting depth
 * and, once the outermost event ends, runs queued client call-backs as further events. Controls
 * are made on first lookup by key, typed from a fixed table or guessed from the record's value.
 * Confirm boxes wait for answer, children report back through close, and entity operations reload
 * the stored record after success.
 */
package kd.bos.stub;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Stand-in of the host platform (kd.bos): a shown form or list. Holds the model over one record of the
 * form's entity, the plug-ins registered for the form id (kind "form", or "list" for a list), the controls
 * by key with their state, the page cache, the messages shown (also printed), and the open child views.
 */
public class FormView implements IFormView, IListView {
    /** The control types of the keys the pages use (form metadata); other keys are fields (or panels, "...ap"). */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        String spec = "kd.bos.form.control.Label:allaccount,defeatinfo,errmsg,ftitle,invcode,invno,invoicecode,"
                + "invoiceno,label_head,labelap,successno,summarylabel,tiplabel,title,uplable;"
                + "kd.bos.form.control.EntryGrid:deductions,entryentity,entryentity1,entryentity2,estatesales,extra,"
                + "freights,items,sim_original_bill_item,travelers;kd.bos.list.BillList:billlistap;"
                + "kd.bos.report.ReportList:reportlistap;kd.bos.filter.FilterContainer:filtercontainerap;"
                + "kd.bos.form.container.Tab:tabap;kd.bos.form.control.Toolbar:toolbarap,tbmain;"
                + "kd.bos.form.control.ProgressBar:progressbarap;kd.bos.form.control.IFrame:iframeap;"
                + "kd.bos.form.control.QRCode:qrcode;kd.bos.form.control.AttachmentPanel:attachmentpanel;"
                + "kd.bos.form.control.Html:fcontent,invoicepreview;kd.bos.form.control.Hyperlink:errorfilelink;"
                + "kd.bos.form.control.Image:btn_file_upload,btn_upload;kd.bos.form.control.Button:btnok,butresend;"
                + "kd.bos.form.field.ComboEdit:account,buyercardtype,equipmentno,issueaccount,jqbh,jqbhshow,printerselect,redreason,specialtype,taxedtype,terminalno,terminalnoshow;"
                + "kd.bos.form.field.MulComboEdit:invoicetype,invoicedate;kd.bos.form.field.DateEdit:originalissuetime;"
                + "kd.bos.form.field.BasedataEdit:buyernation,epinfo,org,orgfilter,goodsid,materialtype,taxratecodeid,"
                + "expenseitem,materielfield,mergerule,operator,unitfield,bizcontroltype,salebasedata,"
                + "specialindustrynumber";
        for (String group : spec.split(";")) {
            String[] kv = group.split(":");
            for (String key : kv[1].split(",")) {
                TYPES.put(key, kv[0]);
            }
        }
    }

    private final FormShowParameter parameter;
    private final FormView parent;
    private final boolean list;
    private final boolean loaded;
    private final DataModel model;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final Map<String, FormView> children = new LinkedHashMap<>();
    private final Deque<String> clientCallBacks = new ArrayDeque<>();
    private final IPageCache pageCache = new PageCache();
    private OperationStatus status;
    private Object returnData;
    private boolean closed;
    private int depth;
    private ConfirmCallBackListener confirmListener;
    private String confirmCustomValue;
    private String loading;

    /** A view of the form (or list) {@code parameter} names, child of {@code parent} (null for a top view). */
    public FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.list = parameter instanceof ListShowParameter;
        this.status = parameter.getStatus();
        if (parent != null) {
            parameter.setParentFormId(parent.getFormShowParameter().getFormId());
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject data = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, getEntityId());
        loaded = data != null;
        model = new DataModel(this, loaded ? data : BusinessDataServiceHelper.newDynamicObject(getEntityId()));
        for (Object p : Registry.create(list ? "list" : "form", parameter.getFormId())) {
            ((IFormPlugin) p).setView(this);
            plugins.add((IFormPlugin) p);
        }
    }

    /** Opens the view: initialize, registerListener, preOpenForm, afterCreateNewData (afterLoadData for a stored
     * record), beforeBindData, (a list: filterContainerInit and its rows), afterBindData. */
    public FormView open() {
        EventObject e = new EventObject(this);
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        if (list) { // a list's own toolbar tells every list plug-in of its item clicks
            plugins.stream().filter(p -> p instanceof AbstractListPlugin)
                    .forEach(p -> getControl("toolbarap").addItemClickListener((AbstractListPlugin) p));
        }
        fire(p -> p.preOpenForm(e));
        fire(p -> {
            if (loaded) {
                p.afterLoadData(e);
            } else { // values set while the new data is made raise no change events
                model.beginInit();
                try {
                    p.afterCreateNewData(e);
                } finally {
                    model.endInit();
                }
            }
        });
        fire(p -> p.beforeBindData(e));
        if (list) {
            FilterContainerInitArgs args = new FilterContainerInitArgs(this);
            fire(AbstractListPlugin.class, p -> p.filterContainerInit(args));
        }
        if (list || !Registry.get("ref", parameter.getFormId() + ".billlistap").isEmpty()) { // a list grid inside a form too
            refresh();
        }
        fire(p -> p.afterBindData(e));
        return this;
    }

    /** Tells every plug-in of the event, then runs the client call-backs asked for meanwhile. */
    public void fire(Consumer<IFormPlugin> event) {
        depth++;
        try {
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                event.accept(p);
            }
        } finally {
            depth--;
        }
        if (depth == 0) {
            while (!clientCallBacks.isEmpty()) {
                ClientCallBackEvent cb = new ClientCallBackEvent(this, clientCallBacks.poll());
                fire(p -> p.clientCallBack(cb));
            }
        }
    }

    /** Tells the plug-ins of one kind (for example list plug-ins) of the event, as {@link #fire(Consumer)}. */
    public <T> void fire(Class<T> kind, Consumer<T> event) {
        fire(p -> {
            if (kind.isInstance(p)) {
                event.accept(kind.cast(p));
            }
        });
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** Everything shown to the user, in order ("tip: ...", "error: ...", "confirm: ..."). */
    public List<String> getMessages() {
        return messages;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public Map<String, FormView> getChildren() {
        return children;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    private void message(String kind, String text) {
        messages.add(kind + ": " + text);
        System.out.println("[" + parameter.getFormId() + "] " + kind + ": " + text);
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            String type = TYPES.get(key);
            if (type == null) {
                Object v = model.getDataEntity().get(key);
                type = key.endsWith("ap") ? "kd.bos.form.control.Control"
                        : v instanceof DynamicObject ? "kd.bos.form.field.BasedataEdit"
                        : v instanceof java.util.Date ? "kd.bos.form.field.DateEdit" : "kd.bos.form.field.TextEdit";
            }
            c = Registry.newInstance(type);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    /** The entity shown: the bill entity of a list, else the form id. */
    @Override
    public String getEntityId() {
        return list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return children.get(pageId);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            getControl(key).setVisible(Boolean.TRUE.equals(visible));
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            getControl(key).setEnable(Boolean.TRUE.equals(enable));
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            getControl(key).getState().put("enable." + rowIndex, Boolean.TRUE.equals(enable));
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void updateView() {
        controls.values().forEach(c -> c.getState().put("updated", true));
    }

    @Override
    public void updateView(String key) {
        Control c = getControl(key);
        c.getState().put("updated", true);
        if (c instanceof BillList) { // a list control shown again loads its rows again
            ((BillList) c).refresh();
        }
    }

    @Override
    public void updateView(String key, int rowIndex) {
        getControl(key).getState().put("updated." + rowIndex, true);
    }

    @Override
    public void sendFormAction(IFormView view) {
        ((FormView) view).fire(p -> { });
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        getControl(key).getState().putAll(metadata);
    }

    @Override
    public void showMessage(String msg) {
        message("message", msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        // The message type is not used here and every kind is recorded as "message", whereas the
        // platform uses the type to choose how the box is shown.
        message("message", msg + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showTipNotification(String msg) {
        message("tip", msg);
    }

    @Override
    public void showTipNotification(String msg, Integer millis) {
        // The duration is ignored and the tip is only recorded and printed, whereas the platform
        // keeps the notification on screen for that many milliseconds.
        message("tip", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        message("success", msg);
    }

    @Override
    public void showSuccessNotification(String msg, Integer millis) {
        message("success", msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        message("error", msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, null, options, ConfirmTypes.Default, null, null, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        showConfirm(msg, detail, options, type, listener, btnNameMaps, null);
    }

    /** Shows the confirm box; {@link #answer} closes it with a button and calls the listener back. */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customVaule) {
        confirmListener = listener;
        confirmCustomValue = customVaule;
        message("confirm", msg + (detail == null || detail.isEmpty() ? "" : " | " + detail) + " [" + options
                + (btnNameMaps == null ? "" : " " + btnNameMaps) + "]");
    }

    /** Closes the open confirm box with {@code result}: confirmCallBack of its listener's plug-in (or of all). */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener l = confirmListener;
        confirmListener = null;
        if (l == null) {
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result, confirmCustomValue);
        fire(p -> {
            if (l.getPlugin() == null || l.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        });
        if (l.getPlugin() != null && !plugins.contains(l.getPlugin())) {
            l.getPlugin().confirmCallBack(e);
            fire(p -> { });
        }
    }

    /** A custom control {@code key} raised event {@code eventName} with {@code eventArgs}. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(this, key, eventName, eventArgs);
        fire(p -> p.customEvent(e));
    }

    @Override
    public void showLoading(LocaleString text) {
        loading = String.valueOf(text);
        message("loading", loading);
    }

    /** The loading text shown, or null. */
    public String getLoading() {
        return loading;
    }

    @Override
    public void hideLoading() {
        loading = null;
    }

    @Override
    public void openUrl(String url) {
        message("url", url);
    }

    /** Opens the form {@code p} names as a child view (its plug-ins get their opening events). */
    @Override
    public void showForm(FormShowParameter p) {
        FormView child = new FormView(p, this);
        children.put(p.getPageId(), child);
        message("show", p.getFormId() + " (" + p.getOpenStyle().getShowType() + ")");
        child.open();
    }

    @Override
    public void returnDataToParent(Object returnData) {
        // data returned to the parent passes the client: a map arrives as a JSON object
        this.returnData = returnData instanceof Map && !(returnData instanceof com.alibaba.fastjson.JSONObject)
                ? new com.alibaba.fastjson.JSONObject((Map<String, Object>) returnData) : returnData;
    }

    /** Closes the view; the parent's close call-back plug-in gets closedCallBack with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        EventObject e = new EventObject(this);
        fire(p -> p.pageRelease(e));
        fire(IFormPlugin::destory);
        if (parent != null) {
            parent.children.remove(getPageId());
            CloseCallBack cb = parameter.getCloseCallBack();
            if (cb != null) {
                ClosedCallBackEvent ev = new ClosedCallBackEvent(this, cb.getActionId(), returnData);
                if (parent.plugins.contains(cb.getPlugin())) {
                    parent.fire(p -> {
                        if (p == cb.getPlugin()) {
                            p.closedCallBack(ev);
                        }
                    });
                } else if (cb.getPlugin() != null) {
                    cb.getPlugin().closedCallBack(ev);
                }
            }
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * Runs operation {@code operateKey}: beforeDoOperation (may cancel), then "refresh"/"close"/"new"/"deleteentry" on
     * the view itself (a form's "refresh" loads its stored record again, or a new one) or the entity operation on the
     * selected rows (a list) or the record shown, then afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if ("refresh".equals(operateKey) && list) {
            refresh();
        } else if ("close".equals(operateKey)) {
            close();
        } else if ("new".equals(operateKey) || "refresh".equals(operateKey)) { // a form's refresh loads its record again
            Object pk = "new".equals(operateKey) ? null : model.getDataEntity().getPkValue();
            DynamicObject stored = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, getEntityId());
            model.setDataEntity(stored != null ? stored : BusinessDataServiceHelper.newDynamicObject(getEntityId()));
            EventObject e = new EventObject(this);
            fire(p -> {
                if (stored != null) {
                    p.afterLoadData(e);
                } else {
                    p.afterCreateNewData(e);
                }
            });
        } else if ("deleteentry".equals(operateKey)) { // the entry toolbar's delete: the selected rows of each entry grid
            for (Control c : controls.values()) {
                if (c instanceof EntryGrid) {
                    model.deleteEntryRows(c.getKey(), ((EntryGrid) c).getSelectRows());
                    ((EntryGrid) c).selectRows(new int[0], -1);
                }
            }
        } else {
            Object[] targets = list ? getSelectedRows().getPrimaryKeyValues() : new Object[] {model.getDataEntity()};
            result = OperationServiceHelper.executeOperate(operateKey, getEntityId(), targets, op.getOption());
            message("operation", operateKey + (result.isSuccess() ? " done" : " failed")
                    + (result.getMessage() == null ? "" : ": " + result.getMessage()));
            if (!list && result.isSuccess() && model.getDataEntity().getPkValue() != null && !"delete".equals(operateKey)) {
                DynamicObject stored = BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), getEntityId());
                if (stored != null) {
                    model.setDataEntity(stored);
                    status = status == OperationStatus.ADDNEW ? OperationStatus.EDIT : status;
                }
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    @Override
    public void addClientCallBack(String name, int millis) {
        // The delay is ignored, so this call-back is queued like the one without it and runs once
        // the outermost current event ends, whereas the platform's client calls back after the
        // given milliseconds.
        clientCallBacks.add(name);
    }

    /** The list grid ("billlistap") of a list view. */
    public BillList getBillList() {
        return getControl("billlistap");
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    /** Selects the records with these ids in the list. */
    public void selectRows(Object... ids) {
        getBillList().selectRows(ids);
    }

    @Override
    public void clearSelection() {
        getBillList().clearSelection();
    }

    @Override
    public void refresh() {
        getBillList().refresh();
    }

    /** The page cache: texts by key, big objects in the same map. */
    private final class PageCache implements IPageCache {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                cache.remove(key);
            } else {
                cache.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }

        @Override
        public String getBigObject(String key) {
            return get(key);
        }

        @Override
        public void putBigObject(String key, String value) {
            put(key, value);
        }

        @Override
        public void removeBigObject(String key) {
            remove(key);
        }

        @Override
        public Map<String, String> getAll() {
            return cache;
        }
    }
}

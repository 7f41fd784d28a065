package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** Replacement of the base-data module (kd.imc.bdm): opening dialogs, lists and confirms, and small view settings, through the host's IFormView. */
public class ViewUtil {
    private static void show(AbstractFormPlugin plugin, FormShowParameter p, String formId, Map<String, Object> params, String actionId, ShowType type, String caption) {
        p.setFormId(formId);
        p.getOpenStyle().setShowType(type);
        if (params != null) p.setCustomParams(new HashMap<>(params));
        if (caption != null) p.setCaption(caption);
        if (actionId != null) p.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(p);
    }

    /** Opens a form as a modal dialog; closing it with data calls back the plugin with actionId. */
    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> params, String formId, String actionId) {
        show(plugin, new FormShowParameter(), formId, params, actionId, ShowType.Modal, null);
    }

    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> params, String formId, String actionId) {
        show(plugin, new FormShowParameter(), formId, params, actionId, ShowType.Modal, caption);
    }

    /** As openDialog; newTab opens it in a new main tab instead of a modal dialog. */
    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> params, String formId, String actionId, boolean newTab) {
        show(plugin, new FormShowParameter(), formId, params, actionId, newTab ? ShowType.MainNewTabPage : ShowType.Modal, caption);
    }

    public static void openMainNewTabPage(AbstractFormPlugin plugin, String pageId, Map<String, Object> params, String formId, String actionId) {
        openMainNewTabPage(plugin, pageId, params, formId, actionId, null);
    }

    public static void openMainNewTabPage(AbstractFormPlugin plugin, String pageId, Map<String, Object> params, String formId, String actionId, String caption) {
        FormShowParameter p = new FormShowParameter();
        if (pageId != null) p.setPageId(pageId);
        show(plugin, p, formId, params, actionId, ShowType.MainNewTabPage, caption);
    }

    /** Opens a bill form (edit, or add-new when pk is null) in a new main tab. */
    public static void openBillFormPage(AbstractFormPlugin plugin, String pageId, Map<String, Object> params, String formId, String actionId, String caption, Object pk) {
        BillShowParameter p = new BillShowParameter();
        if (pageId != null) p.setPageId(pageId);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (pk != null) p.setPkId(pk);
        show(plugin, p, formId, params, actionId, ShowType.MainNewTabPage, caption);
    }

    private static ListShowParameter list(String entity, QFilter filter, boolean multi) {
        ListShowParameter p = ShowFormHelper.createShowListForm(entity, multi, 2, true);
        if (filter != null) p.getListFilterParameter().getQFilters().add(filter);
        return p;
    }

    /** Opens the entity's list as a modal selector filtered by the filter. */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String entity, String actionId) {
        show(plugin, list(entity, filter, false), entity, null, actionId, ShowType.Modal, null);
    }

    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String entity, String actionId, boolean lookUp, boolean multi, Object selected) {
        openListPage(plugin, filter, entity, actionId, lookUp, multi, selected, null, null);
    }

    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String entity, String actionId, boolean lookUp, boolean multi,
                                    Object selected, Map<String, Object> params, String caption) {
        ListShowParameter p = list(entity, filter, multi);
        p.setLookUp(lookUp);
        show(plugin, p, entity, params, actionId, ShowType.Modal, caption);
    }

    public static void openListPageByMainPage(AbstractFormPlugin plugin, QFilter filter, String entity, String actionId, ShowType type) {
        openListPageByMainPage(plugin, filter, null, entity, actionId, type);
    }

    public static void openListPageByMainPage(AbstractFormPlugin plugin, QFilter filter, Map<String, Object> params, String entity, String actionId, ShowType type) {
        show(plugin, list(entity, filter, true), entity, params, actionId, type == null ? ShowType.MainNewTabPage : type, null);
    }

    /** Opens the entity's list in a new tab showing only the records with the ids. */
    public static void openTrackListPage(AbstractFormPlugin plugin, String entity, Collection<?> ids) {
        openListPageByMainPage(plugin, new QFilter("id", "in", new ArrayList<>(ids)), entity, null, ShowType.MainNewTabPage);
    }

    public static void openNormalConfirm(AbstractFormPlugin plugin, String msg, String callbackId) {
        plugin.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callbackId, plugin));
    }

    public static void openConfirm(String callbackId, String msg, AbstractFormPlugin plugin, String noText, String yesText) {
        openConfirm(callbackId, msg, plugin, noText, yesText, "", null);
    }

    public static void openConfirm(String callbackId, String msg, AbstractFormPlugin plugin, String noText, String yesText, String detail) {
        openConfirm(callbackId, msg, plugin, noText, yesText, detail, null);
    }

    /** A Yes/No confirm with captions; customValue comes back with the closed event. */
    public static void openConfirm(String callbackId, String msg, AbstractFormPlugin plugin, String noText, String yesText, String detail, String customValue) {
        Map<Integer, String> buttons = new HashMap<>();
        buttons.put(MessageBoxResult.Yes.getValue(), yesText);
        buttons.put(MessageBoxResult.No.getValue(), noText);
        plugin.getView().showConfirm(msg, detail, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(callbackId, plugin), buttons, customValue);
    }

    public static void openConfirmOK(String callbackId, String msg, AbstractFormPlugin plugin, String okText) {
        Map<Integer, String> buttons = new HashMap<>();
        buttons.put(MessageBoxResult.Yes.getValue(), okText);
        plugin.getView().showConfirm(msg, "", MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener(callbackId, plugin), buttons);
    }

    /** Hands the data to the page's HTML control (as JSON), and keeps it in the page cache under the control key. */
    public static void bindDataToHtml(AbstractFormPlugin plugin, Map<String, Object> data, String controlKey) {
        String json = JSON.toJSONString(data);
        plugin.getView().getPageCache().put(controlKey, json);
        Control c = plugin.getView().getControl(controlKey);
        if (c instanceof Html) ((Html) c).setConent(json);
    }

    /** Fills a combo: caption (map key) -> value (map value). */
    public static void setDropDownViewData(AbstractFormPlugin plugin, String key, Map<String, String> items) {
        List<ComboItem> list = new ArrayList<>();
        for (Map.Entry<String, String> e : items.entrySet()) list.add(new ComboItem(new LocaleString(e.getKey()), e.getValue()));
        ComboEdit combo = plugin.getView().getControl(key);
        combo.setComboItems(list);
    }

    public static void setEntryRowEnable(IFormView view, String key, boolean enable, int row) { view.setEnable(enable, row, key); }

    /** Disables (or enables) every field of the entity on the view. */
    public static void setAllViewDisable(IFormView view, boolean disable, String entity) {
        String fields = PropertieUtil.getAllPropertiesSplitByComma(entity, false);
        view.setEnable(!disable, fields.split(","));
    }
}

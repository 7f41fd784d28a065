/*
 * Opens an inspection-detail form whose tabs embed four child views, all loaded when the form is
 * created. The embedded views are the sim_reconciliation_sum list, the sim_golden_tax_report
 * report, the allele_account_check form and the sim_ele_check_bill list. Each is shown InContainer
 * under its own target key and registers this plugin as its close callback. The permission check
 * runs before any child view is shown, and the original data tab is activated last. When any child
 * view closes, closedCallBack closes this form and also its parent view, if there is one.
 */
package kd.imc.sim.formplugin.report.reconciliation;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportShowParameter;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;

/**
 * 盘查详情
 */
public class InvoiceAndOriginalCountPlugin extends AbstractFormPlugin implements TabSelectListener {
    /**
     * All four child views are loaded up front, so switching tabs needs no loading logic.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        //权限校验
        PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_QUERY);
        // 加载原始数据列表
        loadOriginalTabListView();
        // 加载发票列表
        loadInvoiceTabListView();
        //全电数据列表
        loadAllEleTabListView();
        //全电比对列表
        loadCheckInvoiceListView();
        Tab tab = getView().getControl("tabap");
        //原始数默认选中
        tab.activeTab("originaltab");
    }

    /**
     * Embeds the comparison bill list in the alleletablist container; the callback key matches the
     * target key.
     */
    private void loadCheckInvoiceListView() {
        // 创建列表页面插件
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("sim_ele_check_bill", true, 2, false);
        // 在容器中加载
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // container的附加参数
        showParameter.getOpenStyle().setTargetKey("alleletablist");
        // 设置Tab页编码作为关闭回调参数
        CloseCallBack closeCallBack = new CloseCallBack(this, "alleletablist");
        showParameter.setCloseCallBack(closeCallBack);
        // 打开全电票比对列表
        getView().showForm(showParameter);
    }

    /**
     * allele_account_check is opened through a plain FormShowParameter rather than a list
     * parameter, but it is embedded the same way as the lists.
     */
    private void loadAllEleTabListView() {
        //全电数据列表显示
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("allele_account_check");
        //在容器中加载
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("alleletab");
        CloseCallBack closeCallBack = new CloseCallBack(this, "alleletab");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * The tab listener is registered, but selecting a tab triggers nothing, because every child
     * view is already loaded.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
    }

    @Override
    public void registerListener(EventObject o) {
        // Registers this plugin as the tab select listener for tabap.
        Tab tab = getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * 加载原始数据列表容器
     */
    private void loadOriginalTabListView() {
        // 创建列表页面插件
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("sim_reconciliation_sum", true, 2, false);
        // 在容器中加载
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // container的附加参数
        showParameter.getOpenStyle().setTargetKey("originaltab");
        // 设置关闭回调参数
        CloseCallBack closeCallBack = new CloseCallBack(this, "originalflax");
        // The callback key originalflax differs from the target key originaltab, but
        // closedCallBack never reads the key, so every child view closes the form the same way.
        showParameter.setCloseCallBack(closeCallBack);
        // 打开原始数据列表
        getView().showForm(showParameter);
    }

    /**
     * 加载发票列表容器
     */
    private void loadInvoiceTabListView() {
        // 创建报表页面插件
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("sim_golden_tax_report");
        // 设置容器高度大小
        StyleCss css = new StyleCss();
        // The report gets a fixed 780px height inside its container.
        css.setHeight("780px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        // 在容器中加载
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // container的附加参数
        showParameter.getOpenStyle().setTargetKey("invoiceflax");
        // 设置关闭回调参数
        CloseCallBack closeCallBack = new CloseCallBack(this, "invoiceflax");
        showParameter.setCloseCallBack(closeCallBack);
        // 打开子列表
        getView().showForm(showParameter);
    }

    /**
     * Any child closing closes this form; the parent is looked up afterwards and closed only when
     * one exists.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        getView().close();
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            parentView.close();
        }
    }
}

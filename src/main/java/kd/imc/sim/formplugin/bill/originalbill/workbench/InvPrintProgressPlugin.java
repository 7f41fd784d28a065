/*
 * Shows a progress dialog for batch invoice printing. When the data is created, it shows a
 * starting tip and starts the bar at zero, and registerListener hooks this plugin so the bar calls
 * onProgress. Each callback reads a JSON progress entry that CacheHelper holds under the parent
 * page id, shows the count and the current invoice code and number, and sets the percent. At 100
 * it sends its show parameters, with printFlag set, back to the parent and closes.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.CacheHelper;

/**
 * @description: 发票批量打印进度条
 */
public class InvPrintProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("tips", ResManager.loadKDString("准备开始打印。", "InvPrintProgressPlugin_0", "imc-sim-formplugin"));
        ProgressBar bar = getView().getControl("progressbarap");
        bar.setPercent(0);
        // The bar only begins calling onProgress once started.
        bar.start();
    }

    @Override
    public void registerListener(EventObject e) {
        ProgressBar progressBar = this.getView().getControl("progressbarap");
        // Without this registration onProgress is never called and the dialog stays at zero.
        progressBar.addProgressListener(this);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // 打开页面参数
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        // 获取缓存key
        String pageCacheKey = getView().getParentView().getPageId() + "_PAGE_CACHE_KEY";
        // 缓存内容:当前打印张数/总打印张数/当前打印发票代码/当前打印发票号码
        String pageCacheStr = CacheHelper.get(pageCacheKey);
        // Nothing has been written to the cache yet, so this tick leaves the tips and percent as
        // they are.
        if (StringUtils.isBlank(pageCacheStr)) {
            return;
        }
        JSONObject progressCache = JSON.parseObject(pageCacheStr);
        // The cache must hold both counts, because a missing key cannot be unboxed into int.
        int currentInv = progressCache.getInteger("currentInv");
        int totalInv = progressCache.getInteger("totalInv");
        String invoiceCode = progressCache.getString("invoiceCode");
        String invoiceNo = progressCache.getString("invoiceNo");
        String showMsg = 0 == currentInv ? ResManager.loadKDString("准备开始打印。", "InvPrintProgressPlugin_0", "imc-sim-formplugin") :
                String.format(ResManager.loadKDString("共打印%1$s张,正在打印第%2$s张。%3$s发票代码%4$s,号码%5$s", "InvPrintProgressPlugin_2", "imc-sim-formplugin"),
                        totalInv, currentInv, "\n", invoiceCode, invoiceNo);
        getModel().setValue("tips",showMsg);

        // The percent is rounded up, so 3 of 7 gives 42.86 and becomes 43, while 7 of 7 gives
        // exactly 100.
        int currentMod = BigDecimal.valueOf(Math.ceil((double)currentInv / totalInv * 100)).intValue();
        // Clamping means a count above the total still ends at 100.
        progressEvent.setProgress(currentMod >= 100 ? 100 : currentMod);
        // 全部打印完成
        if (100 == progressEvent.getProgress()) {
            param.put("printFlag", Boolean.TRUE);
            // 返回主页面参数
            this.getView().returnDataToParent(param);
            this.getView().close();
            getView().getParentView().getPageCache().remove(pageCacheKey);
        }
    }
}

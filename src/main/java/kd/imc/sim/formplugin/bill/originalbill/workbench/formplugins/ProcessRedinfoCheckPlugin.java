/*
 * Lists the bills passed as a JSON array in the data custom parameter, adding one entryentity row
 * per bill with its billno, totalamount and applicant values.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.formplugins;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

@Deprecated
public class ProcessRedinfoCheckPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {


        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        JSONArray array = JSONArray.parseArray(customParams.get("data").toString());

        // The rows are created through the form model and filled through the entry control's
        // model, both by the returned row index.
        IDataModel dataModel = this.getControl("entryentity").getModel();

        for (Object obj : array) {
            // Each element is re-read as a JSON object from its string form.
            JSONObject json = JSONObject.parseObject(obj.toString());

            int index = this.getModel().createNewEntryRow("entryentity");

            dataModel.setValue("billno", json.get("billno"), index);
            dataModel.setValue("totalamount", json.get("totalamount"), index);
            dataModel.setValue("applicant", json.get("applicant"), index);
        }
    }
}

package kd.imc.bdm.lqpt.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.lqpt.model.LqEpConfig;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillConfirmRequest;
import kd.imc.bdm.lqpt.model.request.base.summary.SummaryConfirmOrCancelRequest;
import kd.imc.bdm.lqpt.model.request.base.summary.SummaryQueryRequest;
import kd.imc.bdm.lqpt.model.request.base.vehicle.QueryVehicleCertificateInfoRequest;
import kd.imc.bdm.lqpt.model.request.base.vehicle.VehicleCertificateLockUnlockRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmapply.RedConfirmBillApplyResponse;
import kd.imc.bdm.lqpt.model.response.base.summary.SummaryQueryResponse;
import kd.imc.bdm.lqpt.model.response.base.vehicle.QueryVehicleCertificateInfoResponse;
import kd.imc.bdm.lqpt.model.response.base.vehicle.VehicleCertificateLockUnlockResponse;
import kd.imc.bdm.stub.OuterServers;

/** Replacement of the base-data module (kd.imc.bdm): the channel to the tax platform (lqpt), answered by the in-process OuterServers. */
public class LqptService {
    public LqptResponse send(RedConfirmBillApplyRequest request) { return call("LQ_RED_CONFIRM_BILL_APPLY", request, RedConfirmBillApplyResponse.class); }

    public LqptResponse send(RedConfirmBillConfirmRequest request) { return call("LQ_RED_CONFIRM_BILL_CONFIRM", request, null); }

    public LqptResponse send(SummaryQueryRequest request) { return call("LQ_SUMMARY_QUERY", request, SummaryQueryResponse.class); }

    public LqptResponse send(SummaryConfirmOrCancelRequest request) { return call("LQ_SUMMARY_CONFIRM", request, null); }

    public LqptResponse send(QueryVehicleCertificateInfoRequest request) { return call("LQ_VEHICLE_CERTIFICATE_QUERY", request, QueryVehicleCertificateInfoResponse.class); }

    public LqptResponse send(VehicleCertificateLockUnlockRequest request) { return call("LQ_VEHICLE_CERTIFICATE_LOCK", request, VehicleCertificateLockUnlockResponse.class); }

    private LqptResponse call(String op, Object request, Class<?> dataClass) {
        JSONObject req = (JSONObject) JSON.toJSON(request);
        JSONObject r = OuterServers.taxPlatform(op, req.getString("nsrsbh"), req);
        Object data = r.remove("data");
        LqptResponse response = JSON.toJavaObject(r, LqptResponse.class);
        if (data != null) response.setData(dataClass == null ? data : JSON.toJavaObject((JSONObject) JSON.toJSON(data), dataClass));
        return response;
    }

    /** The enterprise's platform access settings, from its base info (platform number = leqiid). */
    public LqEpConfig getLqEpConfig(String taxNo) {
        DynamicObject ep = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "number,leqiid", new QFilter("number", "=", taxNo).toArray());
        if (ep == null) return null;
        LqEpConfig config = new LqEpConfig();
        config.setNsrsbh(taxNo);
        config.setJrdwptbh(ep.getString("leqiid"));
        return config;
    }
}

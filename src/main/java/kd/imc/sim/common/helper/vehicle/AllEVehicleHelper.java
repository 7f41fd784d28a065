/*
 * Builds the request that locks a vehicle certificate before a digital vehicle invoice is issued.
 * It uses the seller's platform configuration and the invoice's vehicle identification code.
 */
package kd.imc.sim.common.helper.vehicle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.lqpt.model.LqEpConfig;
import kd.imc.bdm.lqpt.model.request.base.vehicle.VehicleCertificateLockUnlockRequest;
import kd.imc.bdm.lqpt.service.LqptService;

/**
 * 数电机动车发票：开具前锁定车辆合格证
 */
public class AllEVehicleHelper {

    /** 操作类型：锁定 */
    public static final String LOCK = "1";

    /** 按销方税号、平台编号与发票的车辆识别代号组装锁定请求 */
    public VehicleCertificateLockUnlockRequest getVehicleLockRequest(LqptService lqptService, DynamicObject invoice) {
        String taxNo = invoice.getString("salertaxno");
        // The configuration is looked up by the seller tax number; without one, no request is
        // built and a business exception names that tax number.
        LqEpConfig config = lqptService.getLqEpConfig(taxNo);
        if (config == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("税号%s未配置乐企平台信息。", "AllEVehicleHelper_0", "imc-sim-common"), taxNo));
        }
        VehicleCertificateLockUnlockRequest request = new VehicleCertificateLockUnlockRequest();
        request.setNsrsbh(taxNo);
        // ptbh comes from the configuration's getJrdwptbh.
        request.setPtbh(config.getJrdwptbh());
        request.setClsbdh(invoice.getString("vehicleidcode"));
        // This builder always sets the lock operation type.
        request.setCzlx(LOCK);
        return request;
    }
}

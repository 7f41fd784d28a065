/*
 * Picks the collection service for a declaration by its source; only the XU_NUO source is served,
 * and each call creates a new BgdCollectService.
 */
package kd.imc.sim.declarationbill.service;

import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.table.BgdBillConstant;
import kd.imc.sim.common.dto.bgd.service.BgdCollectDTO;

/**
 * 按报关单来源取采集服务
 */
public class BgdServiceFactory {

    private BgdServiceFactory() {
    }

    public static BgdCollectService getCollectService(BgdCollectDTO dto) {
        if (BgdBillConstant.BgdSource.XU_NUO.equals(dto.getBgdSource())) {
            return new BgdCollectService();
        }
        // Any other source, including a null one, ends in a business exception.
        throw new KDBizException("不支持的报关单来源：" + dto.getBgdSource());
    }
}

/*
 * Refreshes an inventory record by asking the device in equipmentno for roll info of each type in
 * STOCK_TYPES. The roll amounts for each type are summed into the matching field as a plain
 * string, then modifytime is stamped and the record saved.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.dto.PaperInvoiceRollInfoDTO;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 设备发票库存（bdm_stock_manage）：向税控设备查询各票种的剩余份数并保存
 */
public class QueryStockHelper {

    /** 库存字段与票种：电子普票、电子专票、纸质普票、纸质专票 */
    private static final String[][] STOCK_TYPES = {{"einvoicestock", "026"}, {"especialinvoicestock", "028"},
            {"invoicestock", "007"}, {"specialinvoicestock", "004"}};

    private QueryStockHelper() {
    }

    public static void refreshStock(DynamicObject stock) {
        String jqbh = stock.getString("equipmentno");
        if (StringUtils.isBlank(jqbh)) {
            throw new KDBizException(ResManager.loadKDString("库存记录没有设备编号。", "QueryStockHelper_0", "imc-sim-common"));
        }
        for (String[] type : STOCK_TYPES) {
            // Makes one device call per type; a null reply leaves that type's count at zero.
            PaperInvoiceRollInfoDTO rolls = EquipmentHelper.queryPaperInvoiceRollInfo(type[1], jqbh);
            BigDecimal count = BigDecimal.ZERO;
            if (rolls != null) {
                for (PaperInvoiceRollInfoDTO.RollInfo roll : rolls.getVolumn()) {
                    // Blank amounts are skipped; other values are trimmed and parsed. Example:
                    // rolls of 50 and 25 store "75".
                    if (StringUtils.isNotBlank(roll.getAmount())) {
                        count = count.add(new BigDecimal(roll.getAmount().trim()));
                    }
                }
            }
            stock.set(type[0], count.toPlainString());
        }
        stock.set("modifytime", new Date());
        ImcSaveServiceHelper.update(stock);
    }
}

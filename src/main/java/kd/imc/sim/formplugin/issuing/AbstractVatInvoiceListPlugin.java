package kd.imc.sim.formplugin.issuing;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 发票列表（发票查询、作废、重开、发送打印）公共基类
 */
public abstract class AbstractVatInvoiceListPlugin extends AbstractListPlugin {
}

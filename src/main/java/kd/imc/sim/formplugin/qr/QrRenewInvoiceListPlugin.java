package kd.imc.sim.formplugin.qr;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 二维码扫码续开列表插件
 */
public class QrRenewInvoiceListPlugin extends AbstractListPlugin {
}

package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/** Replacement of the base-data module (kd.imc.bdm): shared tip texts. */
public class ShowTipsConstant {
    public static String getORG_UNBIND_ENTERPRISE() {
        return ResManager.loadKDString("所选组织未绑定“企业信息”，请前往“发票云>基础资料>企业管理>企业列表”绑定企业信息。",
                "ShowTipsConstant_0", "imc-bdm-common");
    }
}

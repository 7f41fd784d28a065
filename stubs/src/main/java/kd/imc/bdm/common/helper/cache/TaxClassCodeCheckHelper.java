package kd.imc.bdm.common.helper.cache;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Replacement of the base-data module (kd.imc.bdm): tax classification codes (er_taxclasscode, number = code). */
public class TaxClassCodeCheckHelper {
    /** The tax classification with the code; null when blank or unknown. */
    public static DynamicObject geTaxCode(String code) {
        if (StringUtils.isBlank(code) || "null".equals(code)) return null;
        return BusinessDataServiceHelper.loadSingle("er_taxclasscode", "id,number,name,taxrate,mergecode,isleaf", new QFilter("number", "=", code.trim()).toArray());
    }
}

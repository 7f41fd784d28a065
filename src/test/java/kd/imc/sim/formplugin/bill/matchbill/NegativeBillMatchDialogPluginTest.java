/*
 * Tests the negative bill match dialog opened for two negative bills of organisation 9. open saves
 * the bills, with or without a match setting for that organisation, and passes their ids as "pks".
 * With a setting, the summary label and the returned MatchRequest are checked. Without one,
 * confirm must fail with an error and return nothing.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.sim.formplugin.bill.matchbill.service.MatchRequest;
import org.junit.jupiter.api.Test;

class NegativeBillMatchDialogPluginTest {

    private static FormView open(boolean withSetting) {
        MemStore.clear();
        JSONArray pks = new JSONArray();
        // Amounts -100 and -50 at 13% give taxes of -13 and -6.5, summing to -150 and -19.50 as
        // the label below expects.
        for (String amount : new String[] {"-100", "-50"}) {
            DynamicObject bill = save("sim_original_bill", "orgid", 9L, "invoiceamount", new BigDecimal(amount), "totaltax",
                    new BigDecimal(amount).multiply(new BigDecimal("0.13")));
            pks.add(bill.getPkValue());
        }
        if (withSetting) {
            // The organisation's match setting is what fills the match rule; without it confirm
            // fails.
            save("bdm_match_ori_inv_setting", "createorg", 9L);
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_match_bill_process");
        p.setCustomParam("pks", pks);
        return new FormView(p, null).open();
    }

    @Test
    void confirmReturnsMatchRequest() {
        FormView view = open(true);
        assertEquals("本次待处理单据2条，价税合计-150.00元，税额-19.50元。确认继续匹配？", ((Label) view.getControl("tiplabel")).getText());

        Driver.setValue(view, "redreason", "1");
        Driver.click(view, "btnok");

        MatchRequest request = (MatchRequest) view.getReturnData();
        assertTrue(view.isClosed());
        assertEquals(2, request.getPks().size());
        assertEquals(9L, request.getOrgId());
        // The request's match rule is the pk of the single stored setting.
        assertEquals(MemStore.records("bdm_match_ori_inv_setting").get(0).getPkValue(), request.getMatchRule());
        assertEquals("1", request.getRedreason());
    }

    @Test
    void matchRuleIsRequired() {
        FormView view = open(false);

        // With no setting the match rule stays empty, so confirm must be refused.
        Driver.click(view, "btnok");

        assertFalse(view.isClosed());
        assertNull(view.getReturnData());
        assertTrue(view.getMessages().contains("error: 匹配配置不能为空。"));
    }
}

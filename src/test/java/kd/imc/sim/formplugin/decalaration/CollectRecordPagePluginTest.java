/*
 * Tests the collect record list page, whose filter narrows sim_declaration_record rows by
 * collecting organisation. orgA is created second, so it is the current org when the page opens,
 * and the first row shown is orgA's record. A search that passes orgB's id as the filter value
 * must leave only orgB's record.
 */
package kd.imc.sim.formplugin.decalaration;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterContainer;
import kd.bos.list.BillList;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class CollectRecordPagePluginTest {

    private static DynamicObject record(DynamicObject org, int newNums) {
        return save("sim_declaration_record", "collectorg", org, "collectdate", new Date(), "newnums", newNums);
    }

    @Test
    void searchShowsTheCollectRecordsOfTheChosenOrg() {
        MemStore.clear();
        DynamicObject orgB = CollectDeclarationFormPluginTest.org("91440300BGD00022XA");
        DynamicObject orgA = CollectDeclarationFormPluginTest.org("91440300BGD00021XA");
        // orgA's record holds 3 new declarations and orgB's holds 5, so the two records can be
        // told apart.
        DynamicObject ofA = record(orgA, 3);
        DynamicObject ofB = record(orgB, 5);

        FormView page = Driver.openForm("sim_collect_record_page");
        BillList list = page.getControl("billlistap");
        assertEquals(ofA.getPkValue(), list.getRows().get(0).getPkValue());
        FilterContainer filter = page.getControl("filtercontainerap");
        filter.search(Collections.emptyMap(), List.of(orgB.getLong("id")));

        assertEquals(1, list.getRows().size());
        assertEquals(ofB.getPkValue(), list.getRows().get(0).getPkValue());
    }
}

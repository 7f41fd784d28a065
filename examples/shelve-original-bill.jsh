// Shelves an original bill through the host stand-in: the registry joins the "shelve" operation of
// sim_original_bill to InvoiceOriginalBillShelveOp, which resets the comprehensive status to "00".
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;

DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
bill.set("billno", "DEMO-001");
bill.set("comprehensivestatus", "03");
SaveServiceHelper.save(bill);
Driver.printStore("sim_original_bill");
System.out.println(Driver.runOperation("shelve", "sim_original_bill", bill.getPkValue()).isSuccess());
Driver.printStore("sim_original_bill");

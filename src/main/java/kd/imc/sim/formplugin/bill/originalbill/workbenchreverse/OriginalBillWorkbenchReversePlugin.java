/*
 * Routes the reverse workbench's custom events to handler objects by event-name prefix, and hands
 * both close and confirm callbacks to SimCallBackHelper together with this plugin. A fresh handler
 * is built for every event, so no handler state carries over from one event to the next.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event.BillReverseCommonCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event.BillReverseCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event.BillReverseReIssueCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event.BillReverseReIssueResultCustomEvent;

public class OriginalBillWorkbenchReversePlugin extends AbstractFormPlugin {
    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        // Prefixes are tested in order, and a name matching none of them falls to the common
        // handler, so every event reaches exactly one handler.
        AbstractBillWorkbenchCustomEvent workbenchEvent;
        if (event.startsWith("reverseBill/")) {
            workbenchEvent = new BillReverseCustomEvent();
        } else if (event.startsWith("reverseReIssue/")) {
            workbenchEvent = new BillReverseReIssueCustomEvent();
        } else if (event.startsWith("issue/")) {
            workbenchEvent = new BillReverseReIssueResultCustomEvent();
        } else {
            workbenchEvent = new BillReverseCommonCustomEvent();
        }
        // The chosen handler receives this plugin and the original event arguments.
        workbenchEvent.customEvent(this, e);
    }


    /**
     * Closed-form callbacks and message-box callbacks share one helper entry point.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        SimCallBackHelper.callBack(this, event);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        SimCallBackHelper.callBack(this, event);
    }

}

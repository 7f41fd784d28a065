package kd.imc.sim.common.billpreview;

public class BillPreviewData {
}

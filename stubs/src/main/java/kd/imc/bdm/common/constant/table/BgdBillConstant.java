package kd.imc.bdm.common.constant.table;

/** Replacement of the base-data module (kd.imc.bdm): customs declaration (bgd) bill constants. */
public class BgdBillConstant {
    /** Source systems of customs declarations. */
    public static class BgdSource {
        public static final String XU_NUO = "xunuo";
    }
}

package kd.imc.bdm.common.dto;

/** Replacement of the base-data module (kd.imc.bdm): request to the local tax-device component. */
public class ComponentRequest {
    private final String czlx;
    private final Object data;
    private final String jqbh;
    private final String zdbh;

    public String getCzlx() { return czlx; }
    public Object getData() { return data; }
    public String getJqbh() { return jqbh; }
    public String getZdbh() { return zdbh; }

    public ComponentRequest(String czlx, Object data, String jqbh, String zdbh) {
        this.czlx = czlx;
        this.data = data;
        this.jqbh = jqbh;
        this.zdbh = zdbh;
    }
}

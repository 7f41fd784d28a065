package kd.imc.bdm.common.dto;

/** Replacement of the base-data module (kd.imc.bdm): request to the local tax-device component. */
public class ComponentRequest {
    private String czlx;
    private Object data;
    private String jqbh;
    private String zdbh;

    public String getCzlx() { return czlx; }
    public void setCzlx(String czlx) { this.czlx = czlx; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
    public String getJqbh() { return jqbh; }
    public void setJqbh(String jqbh) { this.jqbh = jqbh; }
    public String getZdbh() { return zdbh; }
    public void setZdbh(String zdbh) { this.zdbh = zdbh; }

    public ComponentRequest() {
    }

    public ComponentRequest(String czlx, Object data, String jqbh, String zdbh) {
        this.czlx = czlx;
        this.data = data;
        this.jqbh = jqbh;
        this.zdbh = zdbh;
    }
}

package kd.imc.bdm.common.helper;

/** Replacement of the base-data module (kd.imc.bdm): the client's browser, judged from the process's HTTP user agent (http.agent). */
public class BrowserHelper {
    public static boolean isIE() {
        String ua = System.getProperty("http.agent");
        return ua != null && (ua.contains("MSIE") || ua.contains("Trident"));
    }
}

package kd.bos.form.control;

/** Stand-in of the host platform (kd.bos): a link control. */
public class Hyperlink extends Control {
    public void setUrl(String url) {
        state.put("url", url);
    }
}

package kd.bos.form.control;

/** Stand-in of the host platform (kd.bos): a frame showing a page by url. */
public class IFrame extends Control {
    public void setSrc(String src) {
        state.put("src", src);
    }
}

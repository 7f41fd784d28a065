package kd.bos.form.control;

/** Stand-in of the host platform (kd.bos): a control showing HTML content. */
public class Html extends Control {
    public void setConent(String content) {
        state.put("content", content);
    }
}

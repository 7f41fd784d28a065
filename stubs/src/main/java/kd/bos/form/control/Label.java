package kd.bos.form.control;

/** Stand-in of the host platform (kd.bos): a label showing a text. */
public class Label extends Control {
    public void setText(String text) {
        state.put("text", text);
    }

    public String getText() {
        return (String) state.get("text");
    }
}

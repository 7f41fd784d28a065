package kd.bos.form.control;

/** Stand-in of the host platform (kd.bos): a control showing a QR code of a url. */
public class QRCode extends Control {
    public void setUrl(String url) {
        state.put("url", url);
    }
}

package kd.bos.form;

/** Stand-in of the host platform (kd.bos): inline style of a shown form. */
public class StyleCss {
    private String height;

    public void setHeight(String height) {
        this.height = height;
    }
}

package kd.bos.form;

/** Stand-in of the host platform (kd.bos): the button a message box was closed with. */
public enum MessageBoxResult {
    Cancel(2), No(7), Yes(6), OK(1);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

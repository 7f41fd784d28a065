package kd.bos.exception;

/** Stand-in of the host platform (kd.bos): a plain in-process replacement, not the real platform. */
public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(String message, Throwable cause) {
        super(message, cause);
    }
}

package kd.bos.exception;

/** Stand-in of the host platform (kd.bos): a plain in-process replacement, not the real platform. */
public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }

    public KDException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}

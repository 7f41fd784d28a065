package kd.bos.entity.validate;

/** Stand-in of the host platform (kd.bos): a plain in-process replacement, not the real platform. */
public enum ErrorLevel {
    Error, Warning
}

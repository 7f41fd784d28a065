package kd.bos.entity.property;

/** Stand-in of the host platform (kd.bos): a plain in-process replacement, not the real platform. */
public class TextProp {
}

package kd.bos.servicehelper;

/** Stand-in of the host platform (kd.bos): a plain in-process replacement, not the real platform. */
public class DispatchServiceHelper {
}

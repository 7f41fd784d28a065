package kd.bos.servicehelper.permission;

/** Stand-in of the host platform (kd.bos): a plain in-process replacement, not the real platform. */
public class PermissionServiceHelper {
}

package kd.bos.entity.operate.result;

/** Stand-in of the host platform (kd.bos): a plain in-process replacement, not the real platform. */
public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}

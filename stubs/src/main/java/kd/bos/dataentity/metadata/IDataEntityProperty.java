package kd.bos.dataentity.metadata;

/** Stand-in of the host platform (kd.bos): a plain in-process replacement, not the real platform. */
public interface IDataEntityProperty {
}

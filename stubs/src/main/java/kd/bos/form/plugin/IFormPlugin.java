package kd.bos.form.plugin;

/** Stand-in of the host platform (kd.bos): a plain in-process replacement, not the real platform. */
public interface IFormPlugin {
}

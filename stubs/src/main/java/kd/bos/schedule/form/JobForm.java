package kd.bos.schedule.form;

/** Stand-in of the host platform (kd.bos): a plain in-process replacement, not the real platform. */
public class JobForm {
}

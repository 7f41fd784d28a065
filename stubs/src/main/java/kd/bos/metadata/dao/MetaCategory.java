package kd.bos.metadata.dao;

/** Stand-in of the host platform (kd.bos): the kinds of metadata. */
public enum MetaCategory {
    Form
}

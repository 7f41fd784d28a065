package kd.bos.list;

import java.util.ArrayList;

/** Stand-in of the host platform (kd.bos): the ids a list was opened to show (linked query). */
public class LinkQueryPkIdCollection extends ArrayList<Object> {
}

package kd.bos.entity.datamodel.events;

/** Stand-in of the host platform (kd.bos): rows were added to an entry of the model. */
public class AfterAddRowEventArgs {
}

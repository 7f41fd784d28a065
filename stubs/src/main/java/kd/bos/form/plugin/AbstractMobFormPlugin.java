package kd.bos.form.plugin;

/** Stand-in of the host platform (kd.bos): base of mobile form plug-ins. */
public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}

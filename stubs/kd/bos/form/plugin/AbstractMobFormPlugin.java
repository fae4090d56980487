// Stand-in for the platform API (kd.bos): the base of mobile page plug-ins.
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}

// Stand-in for the platform API (kd.bos): the base of operation plug-ins.
package kd.bos.entity.plugin;

public abstract class AbstractOperationServicePlugIn {
    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}

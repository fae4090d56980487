// Stand-in for the platform API (kd.bos): listener to adjust displayed grid cell values.
package kd.bos.form.events;

@FunctionalInterface
public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}

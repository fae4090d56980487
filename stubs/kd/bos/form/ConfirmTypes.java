// Stand-in for the platform API (kd.bos): kind of confirm dialog.
package kd.bos.form;

public enum ConfirmTypes {
    Default,
    Delete
}

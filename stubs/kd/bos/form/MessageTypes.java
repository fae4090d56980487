// Stand-in for the platform API (kd.bos): kind of message dialog.
package kd.bos.form;

public enum MessageTypes {
    Default
}

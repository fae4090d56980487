// Stand-in for the platform API (kd.bos): how a form is opened.
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage,
    Floating,
    InContainer
}

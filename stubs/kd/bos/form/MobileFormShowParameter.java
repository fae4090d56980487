// Stand-in for the platform API (kd.bos): what a mobile page is opened with.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
}

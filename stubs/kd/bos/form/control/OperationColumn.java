// Stand-in for the platform API (kd.bos): the operation column of a grid.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class OperationColumn extends Control {
    public OperationColumn(String key, FormView view) {
        super(key, view);
    }
}

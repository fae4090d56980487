// Stand-in for the platform API (kd.bos): a custom front-end control; data set on it is pushed to the page.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class CustomControl extends Control {
    public CustomControl(String key, FormView view) {
        super(key, view);
    }

    public void setData(Object data) {
        record("setData: " + JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect));
    }
}

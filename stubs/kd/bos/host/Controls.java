// Stand-in for the platform (host example): which control class a page gives for a key.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public final class Controls {
    private static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        // The platform builds each control from the form's metadata; this stub instead maps a
        // fixed set of keys to classes, so a key that is not listed here, not named by the run and
        // not an entry gets a bare Control.
        DEFAULTS.put("billlistap", "kd.bos.list.BillList");
        DEFAULTS.put("toolbarap", "kd.bos.form.control.Toolbar");
        DEFAULTS.put("typetree", "kd.bos.form.control.TreeView");
        DEFAULTS.put("customcontrolap", "kd.bos.ext.form.control.CustomControl");
        DEFAULTS.put("aicustomcontrolap", "kd.bos.ext.form.control.CustomControl");
        DEFAULTS.put("filtercontainerap", "kd.bos.filter.FilterContainer");
        DEFAULTS.put("searchap", "kd.bos.form.control.Search");
        DEFAULTS.put("legal_entity", "kd.bos.form.cardentry.CardEntry");
        DEFAULTS.put("illegal_entity", "kd.bos.form.cardentry.CardEntry");
        DEFAULTS.put("probarupdateclass", "kd.bos.form.control.ProgressBar");
        DEFAULTS.put("btnok", "kd.bos.form.control.Button");
        DEFAULTS.put("btncancel", "kd.bos.form.control.Button");
        DEFAULTS.put("btn_file_upload", "kd.bos.form.control.Image");
        DEFAULTS.put("taxpayer_org", "kd.bos.form.field.BasedataEdit");
        DEFAULTS.put("openflex", "kd.bos.form.control.Label");
        DEFAULTS.put("closeflex", "kd.bos.form.control.Label");
        DEFAULTS.put("text_tips", "kd.bos.form.control.Label");
        DEFAULTS.put("labelap9", "kd.bos.form.control.Label");
        DEFAULTS.put("is_check", "kd.bos.form.field.ComboEdit");
    }

    private Controls() {
    }

    /** The run may name the class (simple name of a kd.bos control or a full name); else the defaults. */
    public static Control create(String key, String type, FormView view) {
        String cls = type;
        if (cls != null && !cls.contains(".")) {
            cls = find(cls);
        }
        if (cls == null) {
            cls = DEFAULTS.get(key);
        }
        if (cls == null && view.getFormModel().getType().getProperty(key) instanceof EntryProp) {
            cls = "kd.bos.form.control.EntryGrid";
        }
        if (cls == null && key.startsWith("entryentity")) {
            cls = "kd.bos.form.control.EntryGrid";
        }
        if (cls == null) {
            return new Control(key, view);
        }
        try {
            return (Control) Class.forName(cls).getConstructor(String.class, FormView.class).newInstance(key, view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create control " + cls + " for " + key, e);
        }
    }

    private static String find(String simple) {
        String[] packages = {"kd.bos.form.control.", "kd.bos.list.", "kd.bos.form.field.", "kd.bos.form.cardentry.",
            "kd.bos.ext.form.control.", "kd.bos.filter."};
        for (String p : packages) {
            try {
                Class.forName(p + simple);
                return p + simple;
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new IllegalArgumentException("no control class " + simple);
    }
}

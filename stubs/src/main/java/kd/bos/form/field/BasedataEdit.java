/*
 * Stand-in for the platform's BasedataEdit: the edit control of a reference field. It keeps its F7
 * listeners; openF7, the host's action, builds the selection list of the referenced entity and
 * calls them.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final DynamicProperty property;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(DynamicProperty property) {
        super(property.getName());
        this.property = property;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** opens the field's F7 selection: the listeners hear of it first, then the event tells what they set */
    public BeforeF7SelectEvent openF7() {
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(property,
                ShowFormHelper.createShowListForm(property.getTarget(), true, 0, false));
        for (BeforeF7SelectListener listener : listeners) {
            listener.beforeF7Select(event);
        }
        return event;
    }
}

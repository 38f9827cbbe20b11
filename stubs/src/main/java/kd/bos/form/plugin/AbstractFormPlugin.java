/*
 * Stand-in for the platform's AbstractFormPlugin: a form plug-in, bound by the host to its view.
 */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}

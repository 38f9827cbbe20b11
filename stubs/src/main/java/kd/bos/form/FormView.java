/*
 * Part of the platform stand-in: the view that the host gives a form. No screen renders here, so
 * the view keeps what it was asked to show (notifications, forms, operation results, the loading
 * tip, refreshed keys) where the caller can read it. Its controls are the model's fields, reference
 * fields as BasedataEdit.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

public class FormView implements IFormView {
    private final IDataModel model;
    private final FormShowParameter formShowParameter;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();

    public final List<String> successNotifications = new ArrayList<>();
    public final List<String> tipNotifications = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<Object[]> operationResults = new ArrayList<>();
    /** every loading tip shown, and whether one is showing now */
    public final List<String> loadingTips = new ArrayList<>();
    public boolean loading;
    /** refreshed keys, "key" or "key#row" */
    public final List<String> updatedKeys = new ArrayList<>();

    public FormView(IDataModel model, FormShowParameter formShowParameter) {
        this.model = model;
        this.formShowParameter = formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showSuccessNotification(String message) {
        successNotifications.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    @Override
    public void showOperationResult(OperationResult result, String operationName) {
        operationResults.add(new Object[]{result, operationName});
    }

    @Override
    public void showLoading(LocaleString message) {
        loadingTips.add(message.toString());
        loading = true;
    }

    @Override
    public void hideLoading() {
        loading = false;
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void updateView(String key, int rowIndex) {
        updatedKeys.add(key + "#" + rowIndex);
    }

    /** the control of a field of the model's entity; a reference field's is a BasedataEdit; null for others */
    @Override
    public Control getControl(String key) {
        return controls.computeIfAbsent(key, k -> {
            DynamicProperty p = model == null ? null : model.getDataEntityType().getProperty(k);
            if (p == null) {
                return null;
            }
            return p.getKind() == DynamicProperty.Kind.REF ? new BasedataEdit(p) : new Control(k);
        });
    }
}

/*
 * Stand-in for the platform's IFormView: the view of an open form.
 */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Only a few members; the platform's IFormView also has showErrorNotification, showMessage and
 * more.
 */
public interface IFormView {
    IDataModel getModel();

    PageCache getPageCache();

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    void showOperationResult(OperationResult result, String operationName);

    void showLoading(LocaleString message);

    void hideLoading();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    Control getControl(String key);
}

/*
 * Stand-in for the platform's IDataModel: the data of an open form.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * Only a few members; the platform's IDataModel also has getDataEntity and more.
 */
public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    void beginInit();

    void endInit();

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int createNewEntryRow(String entryKey);

    int getEntryRowCount(String entryKey);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    DynamicObjectCollection getEntryEntity(String entryKey);

    MainEntityType getDataEntityType();
}

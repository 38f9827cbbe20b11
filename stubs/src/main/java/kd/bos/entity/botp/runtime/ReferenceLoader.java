/*
 * Part of the platform stand-in: the shape of the reference loader that
 * ConvertOperationResult.loadTargetDataObjects takes, as BusinessDataReader::loadRefence.
 */
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

@FunctionalInterface
public interface ReferenceLoader {
    void load(Object[] dataEntities, DynamicObjectType type);
}

/*
 * Stand-in for the platform's IDataEntityProperty: a property of an entity or entry type.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}

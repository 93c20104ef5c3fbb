// Stand-in for the host platform's API (not part of the product): a property of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}

// Stand-in for the platform's selected rows of a list: their primary keys.
package kd.bos.entity.datamodel;

public class ListSelectedRowCollection {
    private final Object[] primaryKeyValues;

    public ListSelectedRowCollection(Object[] primaryKeyValues) {
        this.primaryKeyValues = primaryKeyValues;
    }

    public Object[] getPrimaryKeyValues() {
        return primaryKeyValues;
    }
}

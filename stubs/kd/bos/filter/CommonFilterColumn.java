// Stand-in for the host platform's API (not part of the product): a column of a list's common filter.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}

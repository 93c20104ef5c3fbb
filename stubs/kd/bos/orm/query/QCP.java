// Stand-in for the host platform's API (not part of the product): compare operators of QFilter.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
}

// Stand-in for the host platform's empty value of a query filter (a field that is empty).
package kd.bos.orm.query;

public final class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }
}

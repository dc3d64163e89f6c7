// Stand-in for the host platform's query filter, evaluated by the host stand-in against loaded data entities.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    /** the filters joined to this one, in the order they were joined: true for "and", false for "or" */
    private final List<Map.Entry<Boolean, QFilter>> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter notLike(String property, String value) {
        return new QFilter(property, "not like", "%" + value + "%");
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        joined.add(Map.entry(true, filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        joined.add(Map.entry(false, filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the data entity matches: this filter, then the joined ones applied in the order they were joined. */
    public boolean test(DynamicObject obj) {
        boolean result = matchSelf(obj);
        for (Map.Entry<Boolean, QFilter> join : joined) {
            result = join.getKey() ? result && join.getValue().test(obj) : result || join.getValue().test(obj);
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(obj));
    }

    private boolean matchSelf(DynamicObject obj) {
        Object actual = obj.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return values().stream().anyMatch(v -> compare(obj.get(property), v) == 0);
            case "not in":
                return values().stream().noneMatch(v -> compare(obj.get(property), v) == 0);
            case "like":
                return like(actual);
            case "not like":
                return !like(actual);
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            default:
                throw new IllegalArgumentException("unknown compare " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return List.of(value);
    }

    private boolean like(Object actual) {
        if (actual == null) {
            return false;
        }
        // Only % acts as a wildcard in this stub, and the match is case-sensitive. In SQL LIKE,
        // which the platform's filter is run as, _ also matches any single character.
        String regex = Arrays.stream(String.valueOf(value).split("%", -1)).map(Pattern::quote)
            .reduce((a, b) -> a + ".*" + b).orElse("");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    private static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(millis(a), millis(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static long millis(Object v) {
        return v instanceof Date ? ((Date) v).getTime() : Long.parseLong(v.toString());
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    /** A filter joined to another one, with "AND" or "OR". */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }

    /** The filters joined to this one, those joined to them too where recursive. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> nests = new ArrayList<>();
        joined.forEach(j -> nests.add(new QFilterNest(j.getKey() ? "AND" : "OR", j.getValue())));
        if (recursive) {
            new ArrayList<>(nests).forEach(n -> nests.addAll(n.filter.getNests(true)));
        }
        return nests;
    }

    /** The filter as the query's text: texts and times quoted (times as yyyy-MM-dd HH:mm:ss), then the joined ones. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + text(value));
        getNests(false).forEach(n -> text.append(" ").append(n));
        return text.toString();
    }

    private static String text(Object v) {
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        return v instanceof String ? "'" + v + "'" : String.valueOf(v);
    }
}

package kd.bos.mc.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.stream.Collectors;

public class EntityUtils {

    /**
     * The properties an entity class describes, comma-separated for a select, e.g. "id,number,name".
     */
    public static String getAllFieldStr(Class<?> entityClass) {
        return Arrays.stream(entityClass.getDeclaredFields()).filter(f -> !Modifier.isStatic(f.getModifiers()))
            .map(Field::getName).collect(Collectors.joining(","));
    }
}

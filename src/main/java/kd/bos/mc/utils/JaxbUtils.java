package kd.bos.mc.utils;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Binds XML documents to beans: each attribute of an element to the text field of its name, and the child elements
 * named like a list field without its last letter ("product" for "products") to that list, each bound the same way.
 */
public class JaxbUtils {

    public static <T> T xml2Bean(Document doc, Class<T> type) throws ReflectiveOperationException {
        return bind(doc.getDocumentElement(), type);
    }

    private static <T> T bind(Element element, Class<T> type) throws ReflectiveOperationException {
        T bean = type.getDeclaredConstructor().newInstance();
        for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                field.setAccessible(true);
                if (field.getType() == String.class && element.hasAttribute(field.getName())) {
                    field.set(bean, element.getAttribute(field.getName()));
                } else if (field.getType() == List.class) {
                    Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    String tag = field.getName().substring(0, field.getName().length() - 1);
                    @SuppressWarnings("unchecked")
                    List<Object> items = (List<Object>) field.get(bean);
                    NodeList children = element.getChildNodes();
                    for (int i = 0; i < children.getLength(); i++) {
                        Node child = children.item(i);
                        if (child instanceof Element && tag.equals(((Element) child).getTagName())) {
                            items.add(bind((Element) child, itemType));
                        }
                    }
                }
            }
        }
        return bean;
    }
}

// Host stand-in: the metadata of one form or entity, read from metadata/<id>.json on the class path.
package kd.bos.runner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.orm.query.QFilter;

public class FormMeta {
    private static final Map<String, FormMeta> CACHE = new ConcurrentHashMap<>();

    private final String id;
    private final JSONObject json;
    private final DynamicObjectType type;

    private FormMeta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        this.type = json.containsKey("fields") ? buildType(id, json, true) : null;
    }

    /** The form's own entity (a main entity type, named by its labels) or one of its entries. */
    private static DynamicObjectType buildType(String name, JSONObject json, boolean main) {
        JSONObject labels = json.getJSONObject("labels");
        DynamicObjectType type = main
            ? new MainEntityType(name, json.getString("table"), json.getString("caption"),
                labels == null ? Map.of() : labels)
            : new EntityType(name, json.getString("table"), json.getString("caption"));
        JSONObject fields = json.getJSONObject("fields");
        fields.keySet().forEach(f -> type.getFields().put(f.toLowerCase(), fields.getString(f)));
        type.getFields().putIfAbsent("id", "long");
        JSONObject columns = json.getJSONObject("columns");
        if (columns != null) {
            columns.keySet().forEach(f -> type.getColumns().put(f.toLowerCase(), columns.getString(f)));
        }
        JSONArray virtual = json.getJSONArray("virtual");
        if (virtual != null) {
            virtual.forEach(v -> type.getVirtualFields().add(v.toString().toLowerCase()));
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            entries.keySet().forEach(e -> type.getEntries().put(e.toLowerCase(), buildType(e, entries.getJSONObject(e), false)));
        }
        return type;
    }

    /** The metadata of a form or entity id, or null when the project ships none. */
    public static FormMeta get(String id) {
        if (id == null) {
            return null;
        }
        FormMeta cached = CACHE.get(id);
        if (cached != null) {
            return cached;
        }
        try (InputStream in = FormMeta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return null;
            }
            FormMeta meta = new FormMeta(id, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
            CACHE.put(id, meta);
            return meta;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The metadata of every form and entity the project ships. */
    public static List<FormMeta> all() {
        try (Stream<Path> files = Files.list(Paths.get(FormMeta.class.getClassLoader().getResource("metadata").toURI()))) {
            return files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".json"))
                .map(n -> get(n.substring(0, n.length() - 5))).collect(Collectors.toList());
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public static FormMeta require(String id) {
        FormMeta meta = get(id);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for " + id);
        }
        return meta;
    }

    public String getId() {
        return id;
    }

    public DynamicObjectType getType() {
        return type;
    }

    /** Whether the form is a bill (metadata "bill": true), opened with a bill's parameters. */
    public boolean isBill() {
        return json.getBooleanValue("bill");
    }

    /**
     * Whether the form is a plain dialog ("dialog": true): filled from the JSON of its custom parameter data, it hands
     * its field values back as a map on OK (btnok).
     */
    public boolean isDialog() {
        return json.getBooleanValue("dialog");
    }

    /** The entity a picker form picks rows of ("lookup"), shown as its lookup list; null for other forms. */
    public String getLookupEntity() {
        return json.getString("lookup");
    }

    public String getCaption() {
        return json.getString("caption");
    }

    /** The display name of a field, or its key. */
    public String getLabel(String key) {
        JSONObject labels = json.getJSONObject("labels");
        return labels != null && labels.containsKey(key) ? labels.getString(key) : key;
    }

    /** The entry an entry operation works on. */
    public String getOperationEntry(String opKey) {
        JSONObject op = operation(opKey);
        return op == null ? null : op.getString("entry");
    }

    /** The default values of fields, which a new data entity of the form starts with. */
    public Map<String, Object> getDefaults() {
        JSONObject defaults = json.getJSONObject("defaults");
        return defaults == null ? Collections.emptyMap() : defaults;
    }

    /** The default values of an entry's fields, which its new rows start with ("entries": {"e": {"defaults": ...}}). */
    public Map<String, Object> getEntryDefaults(String entryKey) {
        JSONObject entries = json.getJSONObject("entries");
        JSONObject entry = entries == null ? null : entries.getJSONObject(entryKey);
        JSONObject defaults = entry == null ? null : entry.getJSONObject("defaults");
        return defaults == null ? Collections.emptyMap() : defaults;
    }

    /**
     * A custom parameter given as text, of the type the metadata declares for it ("params": {"dc": "long"}; "json":
     * the JSON value the text is), else text.
     */
    public Object getParamValue(String key, String text) {
        JSONObject params = json.getJSONObject("params");
        String type = params == null ? null : params.getString(key);
        if ("json".equals(type)) {
            return JSON.parse(text);
        }
        return type == null ? text : DynamicObject.convert(text, type);
    }

    /** The field holding the bill status of the entity's rows ("billStatus"), or null. */
    public String getBillStatusField() {
        return json.getString("billStatus");
    }

    public List<String> getPlugins() {
        return strings("plugins");
    }

    public List<String> getListPlugins() {
        return strings("listPlugins");
    }

    public List<String> getListFields() {
        return strings("listFields");
    }

    /** The list's own filters ("listFilters": [[field, compare, value]...]), which every query of the list applies. */
    public List<QFilter> getListFilters() {
        JSONArray filters = json.getJSONArray("listFilters");
        List<QFilter> list = new ArrayList<>();
        if (filters != null) {
            filters.forEach(f -> list.add(new QFilter(((JSONArray) f).getString(0), ((JSONArray) f).getString(1),
                ((JSONArray) f).get(2))));
        }
        return list;
    }

    /** The items of a combo field ("combos": {"field": {"value": "name", ...}}), in their order. */
    public List<ValueMapItem> getComboItems(String key) {
        JSONObject combos = json.getJSONObject("combos");
        JSONObject items = combos == null ? null : combos.getJSONObject(key);
        List<ValueMapItem> list = new ArrayList<>();
        if (items != null) {
            items.forEach((value, name) -> list.add(new ValueMapItem(value, new LocaleString(String.valueOf(name)))));
        }
        return list;
    }

    /** The control type of a key: button, image, treemenu, tab, billlist, toolbar, or null. */
    public String getControlType(String key) {
        JSONObject controls = json.getJSONObject("controls");
        Object value = controls == null ? null : controls.get(key);
        return value instanceof JSONArray ? "toolbar" : (String) value;
    }

    /** The first control of a type, or null. */
    public String getControlOfType(String type) {
        return getControlsOfType(type).stream().findFirst().orElse(null);
    }

    /** The controls of a type ("billlist:": the lists embedded in a form, of any entity). */
    public List<String> getControlsOfType(String type) {
        JSONObject controls = json.getJSONObject("controls");
        return controls == null ? Collections.emptyList() : controls.keySet().stream()
            .filter(k -> type.endsWith(":") ? String.valueOf(getControlType(k)).startsWith(type)
                : type.equals(getControlType(k)))
            .collect(Collectors.toList());
    }

    /** The operation columns of the form's grids: {column: {"entry": entry, "items": [operation...]}}. */
    public JSONObject getOperationColumns() {
        JSONObject columns = json.getJSONObject("opcolumns");
        return columns == null ? new JSONObject() : columns;
    }

    /** The form a list embedded in this one shows for an expanded row ("expandForms": {list: form}), or null. */
    public String getExpandForm(String listKey) {
        JSONObject forms = json.getJSONObject("expandForms");
        return forms == null ? null : forms.getString(listKey);
    }

    /** The toolbar holding an item key, or null. */
    public String getToolbarOf(String itemKey) {
        JSONObject controls = json.getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                Object value = controls.get(key);
                if (value instanceof JSONArray && ((JSONArray) value).contains(itemKey)) {
                    return key;
                }
            }
        }
        return null;
    }

    /** The operation key bound to a toolbar item or button, or null. */
    public String getItemOperation(String itemKey) {
        JSONObject items = json.getJSONObject("items");
        return items == null ? null : items.getString(itemKey);
    }

    /** The type of an operation key (save, delete, new, refresh...), or null when the form has no such operation. */
    public String getOperationType(String opKey) {
        JSONObject op = operation(opKey);
        return op == null ? null : op.getString("type");
    }

    /**
     * Whether the runner polls the form's started progress bars after each step until they stop (metadata "poll": true,
     * for dialogs whose work runs to its end); others are polled by the "tick" step.
     */
    public boolean isPolled() {
        return json.getBooleanValue("poll");
    }

    /** Whether an operation acts on the selected rows of a list (metadata "selected": true). */
    public boolean isSelectionOperation(String opKey) {
        JSONObject op = operation(opKey);
        return op != null && op.getBooleanValue("selected");
    }

    public List<String> getOperationPlugins(String opKey) {
        JSONObject op = operation(opKey);
        JSONArray plugins = op == null ? null : op.getJSONArray("plugins");
        return plugins == null ? Collections.emptyList() : plugins.toJavaList(String.class);
    }

    /** The option variables the metadata gives an operation ("options": {"name": "value"}). */
    public Map<String, Object> getOperationOptions(String opKey) {
        JSONObject op = operation(opKey);
        JSONObject options = op == null ? null : op.getJSONObject("options");
        return options == null ? Collections.emptyMap() : options;
    }

    private JSONObject operation(String opKey) {
        JSONObject ops = json.getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(opKey);
    }

    private List<String> strings(String key) {
        JSONArray array = json.getJSONArray(key);
        return array == null ? new ArrayList<>() : array.toJavaList(String.class);
    }
}

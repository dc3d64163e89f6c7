package kd.bos.mc.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Exports the records of an entity to an archive file: a JSON array whose first element is the header (the field
 * names), then one array per record in header order, then the extra information as an object. An encrypted archive is
 * encrypted as a whole, so the encrypted values in it are written plain, to be read back on any system.
 */
public class ArchiveHelper {
    private static final int TIMEOUT_SECONDS = 3600;

    private final String entityNumber;
    private final String[] fields;
    private final Map<String, String> extra = new LinkedHashMap<>();
    private QFilter[] filters;
    private boolean encrypted;
    private String filename;
    private Consumer<String> afterUploadHandler;
    private String content;
    private int fetchSize;

    public ArchiveHelper(String entityNumber, String[] fields) {
        this.entityNumber = entityNumber;
        this.fields = fields;
    }

    /**
     * The number of records the filters select (all of them for none).
     */
    public static int count(String entityNumber, QFilter[] filters) {
        return QueryServiceHelper.query(entityNumber, "id", filters).size();
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setExtra(String key, String value) {
        extra.put(key, value);
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setAfterUploadHandler(Consumer<String> afterUploadHandler) {
        this.afterUploadHandler = afterUploadHandler;
    }

    /**
     * The archive's text, read once.
     */
    public String getContent() {
        if (content != null) {
            return content;
        }
        JSONArray archive = new JSONArray();
        archive.add(new JSONArray(Arrays.asList((Object[]) fields)));
        fetchSize = 0;
        for (DynamicObject record : QueryServiceHelper.query(entityNumber, String.join(",", fields), filters)) {
            JSONArray row = new JSONArray();
            for (String field : fields) {
                Object value = record.get(field);
                if (encrypted && value instanceof String && Encrypters.isEncrypted((String) value)) {
                    value = Encrypters.decode((String) value);
                }
                row.add(value);
            }
            archive.add(row);
            fetchSize++;
        }
        if (!extra.isEmpty()) {
            archive.add(new JSONObject(new LinkedHashMap<>(extra)));
        }
        String json = archive.toJSONString();
        content = encrypted ? Encrypters.encode(json) : json;
        return content;
    }

    /**
     * The number of records in the archive.
     */
    public int getFetchSize() {
        getContent();
        return fetchSize;
    }

    /**
     * Puts the archive in the file service under its file name and hands its url to the after-upload handler.
     */
    public void run() {
        String url;
        try (InputStream in = new ByteArrayInputStream(getContent().getBytes(StandardCharsets.UTF_8))) {
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(filename, in, TIMEOUT_SECONDS);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (afterUploadHandler != null) {
            afterUploadHandler.accept(url);
        }
    }
}

// Stand-in for the host platform's parameters of a form to show.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.runner.FormMeta;

public class FormShowParameter {
    private String formId;
    private String caption;
    private String pageId = UUID.randomUUID().toString().replace("-", "");
    private String rootPageId;
    private String parentPageId;
    /**
     * The app id is fixed here and has no setter, while the platform's parameter lets it be set.
     */
    private String appId = "mc";
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;
    private Object pkId;
    private long cacheExpireTime;
    private final List<String> custPlugins = new ArrayList<>();

    /** The parameters of the form's kind: a bill's for a form whose metadata says it is a bill. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> para) {
        // Only the map's formId is read here, so its other entries are lost, while the platform
        // rebuilds the whole parameter from the map.
        FormMeta meta = FormMeta.get((String) para.get("formId"));
        FormShowParameter fsp = meta != null && meta.isBill() ? new BillShowParameter() : new FormShowParameter();
        fsp.setFormId((String) para.get("formId"));
        return fsp;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getRootPageId() {
        return rootPageId == null ? pageId : rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getAppId() {
        return appId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** Replaces the custom parameters with these. */
    public void setCustomParams(Map<String, Object> params) {
        customParams.clear();
        params.forEach(this::setCustomParam);
    }

    public void setCustomParam(String key, Object value) {
        // the platform keeps custom parameters in their JSON form, where an enum is its name
        customParams.put(key, value instanceof Enum ? ((Enum<?>) value).name() : value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** A plug-in the form gets besides those of its metadata, by its class name. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    public void setCacheExpireTime(long cacheExpireTime) {
        this.cacheExpireTime = cacheExpireTime;
    }

    @Override
    public String toString() {
        Map<String, Object> map = new HashMap<>();
        map.put("formId", formId);
        map.put("pageId", pageId);
        map.put("customParams", customParams);
        map.put("cacheExpireTime", cacheExpireTime);
        return JSON.toJSONString(map);
    }
}

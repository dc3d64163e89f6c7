/*
 * Loads and saves the management center's own settings for a form. On new data it fills fields
 * from key/value rows of mc_selfconf_entity and from the sender's common property and variable
 * paths, with the database, Redis and MQ passwords masked. On the toolbar save item it updates the
 * single mc.server.url row of common_conf_entity, upserts one mc_selfconf_entity row per field,
 * and then pushes the attachment settings through a second sender that does not auto-commit.
 * getValue and updateConf both delete surplus rows for a key and keep the first row loaded.
 */
package kd.bos.mc.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.ksql.util.StringUtil;
import kd.bos.mc.MCDBType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.deploy.service.SelfDeploySender;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * MC自身配置插件
 */
public class MCSelfConfPlugin extends AbstractFormPlugin {

    private static final Logger LOGGER = LoggerBuilder.getLogger(MCSelfConfPlugin.class);

    /**
     * Shared by afterCreateNewData and the Redis and MQ loaders for reads only;
     * setAttachmentZKValue writes through its own sender so that its commit is separate.
     */
    private SelfDeploySender sender = new SelfDeploySender();

    private final static String REDIS_HOST = "redishost";
    private final static String REDIS_PORT = "redisport";
    private final static String REDIS_USER = "redisuser";
    private final static String REDIS_PD = "redispassword";
    private final static String REDIS_MODEL = "redismodel";
    private final static String REDIS_URL = "redisurl";

    /**
     * Of these keys, only MQ_PD is checked by name in updateConf, where it selects the password
     * handling.
     */
    private final static String MQ_IP = "mqip";
    private final static String MQ_PORT = "mqport";
    private final static String MQ_USER = "mquser";
    private final static String MQ_PD = "mqpassword";
    private final static String MQ_VHOST = "mqvhost";

    /**
     * The attachment keys are read back in setAttachmentZKValue; the IP and both ports decide
     * whether anything is pushed.
     */
    private final static String ATTACHMENT_URL = "attachmenturl";
    private final static String ATTACHMENT_HTTP_PORT = "attachmenthttpport";
    private final static String ATTACHMENT_IP = "attachmentip";
    private final static String ATTACHMENT_TCP_PORT = "attachmenttcpport";

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, clicks on the toolbar never reach itemClick, so nothing is
        // saved.
        addItemClickListeners("toolbarap");
    }

    /**
     * Fills the section title fields with localized captions before the model is bound to the
     * view.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // 表单配置
        getModel().setValue("textfield1", ResManager.loadKDString("管理中心配置", "MCSelfConfPlugin_0", "bos-mc-formplugin", new Object[0]));
        getModel().setValue("textfield11", ResManager.loadKDString("补丁仓库", "MCSelfConfPlugin_1", "bos-mc-formplugin", new Object[0]));
        getModel().setValue("textfield12", ResManager.loadKDString("数据库配置", "MCSelfConfPlugin_2", "bos-mc-formplugin", new Object[0]));
        getModel().setValue("textfield13", ResManager.loadKDString("redis配置", "MCSelfConfPlugin_3", "bos-mc-formplugin", new Object[0]));
        getModel().setValue("textfield131", ResManager.loadKDString("MQ服务器配置", "MCSelfConfPlugin_4", "bos-mc-formplugin", new Object[0]));
        getModel().setValue("textfield132", ResManager.loadKDString("文件服务器配置", "MCSelfConfPlugin_5", "bos-mc-formplugin", new Object[0]));
        getModel().setValue("textfield1321", ResManager.loadKDString("MC自升级配置", "MCSelfConfPlugin_6", "bos-mc-formplugin", new Object[0]));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 访客用户不可保存
        if (UserUtils.isGuestUser()) {
            // The save item is only hidden here; itemClick itself does no guest check.
            this.getView().setVisible(Boolean.FALSE, "save");
        }
    }

    /**
     * Each field with no stored row gets null from getValue, except the two fields below that have
     * defaults.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        // 补丁仓库等从本地数据库中获取
        getModel().setValue("mcserviceurl", getValue("mcserviceurl"));
        getModel().setValue("patchwarehouseurl", getValue("patchwarehouseurl"));
        getModel().setValue("patchwarehousemachine", getValue("patchwarehousemachine"));
        getModel().setValue("patchwarehousepath", getValue("patchwarehousepath"));

        // Redis配置
        setRedisValueFromZK();

        // MQ配置
        setMQValueFromZK();

        // 文件服务器配置
        getModel().setValue("attachmenturl", getValue("attachmenturl"));
        getModel().setValue("attachmenthttpport", getValue("attachmenthttpport"));
        getModel().setValue("attachmentip", getValue("attachmentip"));
        getModel().setValue("attachmenttcpport", getValue("attachmenttcpport"));
        getModel().setValue("tempfilecachetype", getValue("tempfilecachetype"));
        getModel().setValue("diskcachepath", getValue("diskcachepath"));

        // MC自升级配置
        getModel().setValue("mcappstoremachine", getValue("mcappstoremachine"));
        getModel().setValue("mcappstorepath", getValue("mcappstorepath"));
        getModel().setValue("mcstaticresourcemachine", getValue("mcstaticresourcemachine"));
        getModel().setValue("mcstaticresourcepath", getValue("mcstaticresourcepath"));
        // Optional only replaces null, so a stored empty string stays empty instead of taking the
        // default ",1,2,3,4,".
        getModel().setValue("mcskipstepsettings", Optional.ofNullable(getValue("mcskipstepsettings")).orElse(",1,2,3,4,"));
        getModel().setValue("dmtimeout", Optional.ofNullable(getValue("dmtimeout")).orElse("3600000"));

        // 数据库配置，按当前租户从配置中心读取
        String tenantCode = RequestContext.get().getTenantId();
        // For tenant t1 the key is "mc.tenant.t1.data", which is appended to the common property
        // path.
        String dbKey = String.format("mc.tenant.%s.data", tenantCode);
        String dbZKKey = sender.getCommonPropPath() + dbKey;
        try {
            // 取第一个配置及其第一个实例
            String dbValue = sender.getData(dbZKKey);

            // A null value, an empty array or a missing instancelist throws here; the catch below
            // shows a tip, and fields set before the failure keep their values.
            JSONArray jsonArray = JSON.parseArray(dbValue);
            JSONObject jsonObject = jsonArray.getJSONObject(0);

            JSONArray dbArray = jsonObject.getJSONArray("instancelist");
            JSONObject dbObject = dbArray.getJSONObject(0);
            // getInteger returns an Integer, so a missing dbport throws when it is unboxed to int.
            int dbPort = dbObject.getInteger("dbport");
            String dbUser = dbObject.getString("dbuser");
            String dbIP = dbObject.getString("dbip");
            String dbInsatnce = dbObject.getString("dbinsatnce");
            getModel().setValue("dbport", dbPort);
            getModel().setValue("dbip", dbIP);
            getModel().setValue("dbinstance", dbInsatnce);
            getModel().setValue("dbuser", dbUser);
            // Only the mask is shown; the stored database password is never read into the form.
            getModel().setValue("dbpassword", "******");
            // Only forms that have a dburl control get the URL.
            if (Objects.nonNull(getControl("dburl"))) {
                Boolean isCluster = dbObject.getBoolean("isCluster");
                if (Objects.isNull(isCluster)) {
                    isCluster = false;
                }
                // When isCluster is false or missing, dbip db1 and dbport 3306 give "db1:3306";
                // otherwise the stored dburl is used.
                String url = (isCluster ? dbObject.getString("dburl") : dbIP + ":" + dbPort);
                getModel().setValue("dburl", url);
            }

            // getIntValue yields 0 when dbtype is absent; MCDBType resolves the name from this
            // value and mcdbtype.
            int type4Login = dbObject.getIntValue("dbtype");
            String mcDbType = jsonObject.getString("mcdbtype");
            MCDBType type = MCDBType.getByDbType(mcDbType, type4Login);
            getModel().setValue("dbtype", type.getDbName());
        } catch (Exception ex) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            this.getView().showTipNotification(ex.getMessage());
        }
    }

    /**
     * Reads the Redis mode and URL from redis.properties under the common property path, falling
     * back to variable-path keys, and then locks both fields.
     */
    private void setRedisValueFromZK() {
        // 读取参数
        String redisPropKey = sender.getCommonPropPath() + "redis.properties";
        try {
            String zkData = sender.getData(redisPropKey);
            Properties properties = new Properties();
            // The stored text is parsed as Java properties from its UTF-8 bytes.
            properties.load(new ByteArrayInputStream(zkData.getBytes(StandardCharsets.UTF_8)));
            String serversForCache = properties.getProperty("redis.serversForCache");
            String sessionForCache = properties.getProperty("redis.serversForSession");
            // The session servers win; the cache servers are used only when no session value is
            // set.
            String redisUrl = StringUtils.isEmpty(sessionForCache) ? serversForCache : sessionForCache;
            // An empty value or one containing "{{" falls back to the separate ip_port and mode
            // variables, whose URL is masked the same way.
            if (StringUtils.isEmpty(redisUrl) || redisUrl.contains("{{")) {
                redisUrl = sender.getData(sender.getCommonVarPath() + "redis.serversForSession.ip_port");
                String model = sender.getData(sender.getCommonVarPath() + "redis.session.mode");
                getModel().setValue("redismodel", model);
                getModel().setValue("redisurl", this.encryptRedisUrl(redisUrl));
            } else {
                if (redisUrl.startsWith("redis")) {
                    getModel().setValue("redismodel", "redis");
                    redisUrl = redisUrl.replace("redis:", "");
                    getModel().setValue("redisurl", this.encryptRedisUrl(redisUrl));
                } else if (redisUrl.startsWith("cluster")) {
                    getModel().setValue("redismodel", "cluster");
                    redisUrl = redisUrl.replace("cluster:", "");
                    getModel().setValue("redisurl", this.encryptRedisUrl(redisUrl));
                } else if (redisUrl.startsWith("sentinel")) {
                    getModel().setValue("redismodel", "sentinel");
                    redisUrl = redisUrl.replace("sentinel:", "");
                    getModel().setValue("redisurl", this.encryptRedisUrl(redisUrl));
                } else  {
                    getModel().setValue("redismodel", "redis");
                    getModel().setValue("redisurl", redisUrl);
                }
            }
            // Disabling the fields makes Redis read-only on this form, though their values are
            // still saved by itemClick.
            this.getView().setEnable(Boolean.FALSE, new String[]{"redismodel", "redisurl"});
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            this.getView().showTipNotification(e.getMessage());
        }
    }

    private String encryptRedisUrl(String redisUrl) {
        String[] parts = Optional.ofNullable(redisUrl).orElse("").split("/");
        if (parts.length > 1) {
            String redisPsd = "******";
            redisUrl = parts[0] + "/" + redisPsd;
        }
        return redisUrl;
    }

    /**
     * Reads the four MQ variables one by one; a failure on any of them leaves the fields after it
     * unset and shows a tip.
     */
    private void setMQValueFromZK() {
        // 读取参数
        String ipPath = sender.getCommonVarPath() + "mq.server.ip";
        String portPath = sender.getCommonVarPath() + "mq.server.port";
        String userPath = sender.getCommonVarPath() + "mq.server.user";
        String vhostPath = sender.getCommonVarPath() + "mq.server.vhost";
        try {
            getModel().setValue("mqip", sender.getData(ipPath));
            getModel().setValue("mqport", sender.getData(portPath));
            getModel().setValue("mquser", sender.getData(userPath));
            getModel().setValue("mqpassword", "******");
            getModel().setValue("mqvhost", sender.getData(vhostPath));
            // The MQ fields are locked after loading, and the password shows only the mask that
            // updateConf later recognises.
            this.getView().setEnable(Boolean.FALSE, new String[]{"mqip", "mqport", "mquser", "mqpassword", "mqvhost"});
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            this.getView().showTipNotification(e.getMessage());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Each call saves on its own, so a failure part way through does not undo the keys saved
        // before it; the attachment push and the log run only when every key succeeds.
        if (itemKey.equals("save")) {
            try {
                // 地址单独处理
                // With permitNull false an empty service URL stops the save with the "please fill
                // in" error before the common configuration is touched.
                changeCommonMCInfo(getPageValue("mcserviceurl", false));
                // The service URL is also the only required key in the per-field rows.
                updateConf("mcserviceurl", false);
                updateConf("patchwarehouseurl");
                updateConf("patchwarehousemachine");
                updateConf("patchwarehousepath");
                updateConf("redishost");
                updateConf("redisport");
                updateConf("redisuser");
                // Redis password rows are saved as entered; only the MQ password and the Redis URL
                // get encryption handling.
                updateConf("redispassword");

                updateConf("redismodel");
                updateConf("redisurl");

                updateConf("mqip");
                updateConf("mqport");
                updateConf("mquser");
                updateConf("mqpassword");
                updateConf("mqvhost");


                updateConf("attachmenturl");
                updateConf("attachmenthttpport");
                updateConf("attachmentip");
                updateConf("attachmenttcpport");
                updateConf("tempfilecachetype");
                updateConf("diskcachepath");

                // MC自升级配置
                updateConf("mcappstoremachine");
                updateConf("mcappstorepath");
                updateConf("mcstaticresourcemachine");
                updateConf("mcstaticresourcepath");
                updateConf("mcskipstepsettings");
                updateConf("dmtimeout");

                // Runs after the rows are stored, so the attachment values just saved are the ones
                // pushed.
                setAttachmentZKValue();
                Tools.addLog("mc_selfconf",
                        ResManager.loadKDString("保存", "MCSelfConfPlugin_7", "bos-mc-formplugin", new Object[0]),
                        ResManager.loadKDString("保存成功", "MCSelfConfPlugin_8", "bos-mc-formplugin", new Object[0]));
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功！", "MCSelfConfPlugin_8", "bos-mc-formplugin", new Object[0]));
            } catch (KDException e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                this.getView().showErrorNotification(e.getErrorCode().getMessage());
            } catch (Exception e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                this.getView().showErrorNotification(e.getMessage());
            }
        }
    }

    /**
     * Pushes six attachment and temp-file settings as one commit.
     */
    private void setAttachmentZKValue() throws Exception {
        String attachmentHost = getPageValue(ATTACHMENT_IP);
        String attachmentHTTPPort = getPageValue(ATTACHMENT_HTTP_PORT);
        String attachmentTCPPort = getPageValue(ATTACHMENT_TCP_PORT);
        String attachmentURL = getPageValue(ATTACHMENT_URL);

        String tempfilecachetype = getPageValue("tempfilecachetype");
        String diskcachepath = getPageValue("diskcachepath");
        // Only the IP and the two ports are checked; URL, cache type and disk path are pushed even
        // when empty.
        if (StringUtil.isEmpty(attachmentHost)
                || StringUtil.isEmpty(attachmentHTTPPort)
                || StringUtil.isEmpty(attachmentTCPPort)) {
            // 只有页面全部填写才会修改配置中心
            return;
        }
        // With auto-commit off, the setData calls are held until commit, so a failure before
        // commit pushes none of the six values.
        SelfDeploySender commitExecutor = new SelfDeploySender();
        commitExecutor.setAutoCommit(false);
        String commonPropPath = commitExecutor.getCommonPropPath();
        String commonVarPath = commitExecutor.getCommonVarPath();

        try {
            // IP, TCP port, URL and HTTP port go under the variable path; the cache type and disk
            // path go under the property path.
            String atZKKey = commonVarPath + "attachmentServer.ip";
            commitExecutor.setData(atZKKey, attachmentHost);
            atZKKey = commonVarPath + "attachmentServer.tcpport";
            commitExecutor.setData(atZKKey, attachmentTCPPort);
            atZKKey = commonVarPath + "attachment.fileserver.ip_port";
            commitExecutor.setData(atZKKey, attachmentURL);
            atZKKey = commonVarPath + "attachmentServer.httpport";
            commitExecutor.setData(atZKKey, attachmentHTTPPort);
            atZKKey = commonPropPath + "tempfile.cachetype";
            commitExecutor.setData(atZKKey, tempfilecachetype);
            atZKKey = commonPropPath + "diskcache.path";
            commitExecutor.setData(atZKKey, diskcachepath);

            commitExecutor.commit();
        } finally {
            // The sender is shut down after its commit, and also when a setData or the commit throws.
            commitExecutor.shutdown();
        }
    }

    /**
     * Allows empty strings, but a null value still ends in the 601 error branch below.
     */
    private String getPageValue(String key) {
        return getPageValue(key, true);
    }

    /**
     * A string is returned as it is and a DynamicObject returns its id as a string; anything else,
     * null included, throws code 601. An empty or null value with permitNull false throws 626
     * using the field's display name.
     */
    private String getPageValue(String key, boolean permitNull) {
        Object o = getModel().getValue(key);
        if (o != null && (!(o instanceof String) || !StringUtil.isEmpty((String) o))
                || permitNull) {
            String value;
            if (o instanceof String) {
                value = (String) o;
            } else if (o instanceof DynamicObject) {
                value = ((DynamicObject) o).getString("id");
            } else {
                ErrorCode error =
                        new ErrorCode(String.valueOf(601),
                                String.format(ResManager.loadKDString("无法识别的数据类型(key=%s)", "MCSelfConfPlugin_10", "bos-mc-formplugin", new Object[0]), key));
                throw new KDException(error, new Object[0]);
            }
            return value;
        } else {
            ErrorCode error =
                    new ErrorCode(String.valueOf(626),
                            String.format(ResManager.loadKDString("请填写%s。", "MCSelfConfPlugin_9", "bos-mc-formplugin", new Object[0]), this.getModel().getProperty(key).getDisplayName().getLocaleValue()));
            throw new KDException(error);
        }
    }

    /**
     * Returns null when no row has the key; otherwise it deletes every row after the first loaded
     * and returns the first row's value.
     */
    private String getValue(String key) {

        DynamicObject[] loadData =
                BusinessDataServiceHelper.load("mc_selfconf_entity", "key,value,id", new QFilter[]{new QFilter("key", "=", key)});
        if (loadData == null || loadData.length == 0) {
            return null;
        } else {
            if (loadData.length > 1) {
                for (int i = 1; i < loadData.length; i++) {
                    DeleteServiceHelper.delete("mc_selfconf_entity", new QFilter[]{new QFilter("id", "=", loadData[i].getLong("id"))});
                }
            }
        }
        return loadData[0].getString("value");
    }

    private void updateConf(String key) {
        updateConf(key, true);
    }

    /**
     * Upserts the mc_selfconf_entity row for key from the model value, with password handling for
     * the MQ password and the Redis URL.
     */
    private void updateConf(String key, boolean permitNull) {
        Object o = getModel().getValue(key);
        if (o != null && (!(o instanceof String) || !StringUtil.isEmpty((String) o))
                || permitNull) {
            String value;
            if (o instanceof String) {
                value = (String) o;
            } else if ("patchwarehousemachine".equals(key)
                || "mcappstoremachine".equals(key)
                || "mcstaticresourcemachine".equals(key)) {
                value = Objects.isNull(o) ? "" : ((DynamicObject) o).getString("id");
            } else {
                ErrorCode error =
                        new ErrorCode(String.valueOf(601),
                                String.format(ResManager.loadKDString("无法识别的数据类型(key=%s)", "MCSelfConfPlugin_10", "bos-mc-formplugin", new Object[0]), key));
                throw new KDException(error, new Object[0]);
            }
            // No row creates a new one with the key; several rows keep the first and delete the
            // rest, so each key ends with one row.
            DynamicObject[] loadData =
                    BusinessDataServiceHelper.load("mc_selfconf_entity", "key,value,id",
                            new QFilter[]{new QFilter("key", "=", key)});
            DynamicObject data;
            if (loadData == null || loadData.length == 0) {
                data = BusinessDataServiceHelper.newDynamicObject("mc_selfconf_entity");
                data.set("key", key);
            } else {

                if (loadData.length > 1) {
                    data = loadData[0];
                    for (int i = 1; i < loadData.length; i++) {
                        DeleteServiceHelper.delete("mc_selfconf_entity",
                                new QFilter[]{new QFilter("id", "=", loadData[i].getLong("id"))});
                    }
                } else {
                    data = loadData[0];
                }
            }
            // Trimming happens before the mask check, so " ****** " also counts as unchanged.
            value = value.trim();
            if (key.equals(MQ_PD)) {
                // The display mask means the password was not changed, so the stored row is kept.
                if ("******".equals(value)) {
                    return;
                }
                // Values that are already encrypted are stored without being encoded again.
                if (!Encrypters.isEncrypted(value)) {
                    value = Encrypters.encode(value);
                }
            }
            // For "h:6379/p/q" the password parts "p/q" are joined and encoded, giving "h:6379/"
            // followed by the cipher text; a single part that is already cipher text returns
            // without saving.
            if (key.equals(REDIS_URL)) {
                String[] split = value.split("/");
                if (split.length > 1) {
                    String url = split[0];
                    String[] pwdArr = Arrays.copyOfRange(split, 1, split.length);
                    if (pwdArr.length == 1 && CommonUtils.isCipherText(pwdArr[0])) {
                        return;
                    }
                    String redisPwd = Encrypters.encode(String.join("/", pwdArr));
                    value = url + "/" + redisPwd;
                }
            }
            data.set("value", value);
            SaveServiceHelper.save(new DynamicObject[]{data});
            return;
        }
        ErrorCode error =
                new ErrorCode(String.valueOf(626),
                        String.format(ResManager.loadKDString("请填写%s。", "MCSelfConfPlugin_9", "bos-mc-formplugin", new Object[0]),
                                this.getModel().getProperty(key).getDisplayName().getLocaleValue()));

        throw new KDException(error);
    }

    /**
     * Requires exactly one mc.server.url row; none or several throw 626 before anything is
     * written.
     */
    private void changeCommonMCInfo(String mcServerUrl) throws KDException {
        DynamicObject[] load_data = BusinessDataServiceHelper.load("common_conf_entity", "number,value",
                new QFilter[]{new QFilter("number", "=", "mc.server.url")});

        if (load_data == null || load_data.length == 0) {

            ErrorCode error = new ErrorCode(String.valueOf(626),
                    ResManager.loadKDString("公共环境配置中缺少mc.server.url,请确保公共环境配置正确.",
                            "MCSelfConfPlugin_11", "bos-mc-formplugin", new Object[0]));

            throw new KDException(error);
        } else if (load_data.length > 1) {
            ErrorCode error = new ErrorCode(String.valueOf(626),
                    ResManager.loadKDString("检测到公共环境配置中有多个mc.server.url配置,请确保公共环境配置正确.",
                            "MCSelfConfPlugin_12", "bos-mc-formplugin", new Object[0]));

            throw new KDException(error);
        }
        DynamicObject data = load_data[0];
        data.set("value", mcServerUrl);
        SaveServiceHelper.save(new DynamicObject[]{data});
    }
}

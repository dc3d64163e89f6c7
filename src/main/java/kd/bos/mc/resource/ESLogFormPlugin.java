/*
 * Form plugin for an ES log connection record. Both the test button and the save operation run
 * validate. It checks the fields, rewrites urls as schema-prefixed comma-joined addresses, records
 * a single address as host and port, and test-connects through ESHelper. The test uses a copy of
 * the record carrying either the newly encrypted or the stored password. Passwords are masked
 * after load, and only a save writes the resolved encrypted password back to the record. Failures
 * become tip or error notifications, and a failed save is cancelled.
 */
package kd.bos.mc.resource;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mc.MCAddress;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.mc.utils.ESHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class ESLogFormPlugin extends AbstractBasePlugIn {

    private static final String BAR = "tbmain";
    private static final String BTN_TEST = "bar_test";
    private static final String BTN_SAVE = "bar_save";
    /**
     * Holds the password as typed or masked. validate reads this field, while password holds the
     * encrypted value that is saved.
     */
    private static final String FIELD_DISPLAY_PSD = "displaypassword";
    private static final Logger LOGGER = LoggerBuilder.getLogger(ESLogFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(BAR);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Both password fields are masked after loading. Resetting the dirty flag keeps the
        // masking from counting as an unsaved change.
        getModel().setValue(FIELD_DISPLAY_PSD, "******");
        getModel().setValue("password", "******");
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject data = getModel().getDataEntity();
        boolean isCluster = data.getBoolean("iscluster");
        // The save button is hidden for guest users.
        getView().setVisible(!UserUtils.isGuestUser(), new String[]{BTN_SAVE});
        // Cluster records keep urls as stored. For a single node, urls is rebuilt as host:port;
        // for example, host es1 with port 9200 gives es1:9200.
        if (isCluster) {
            return;
        }

        String ip = data.getString("host");
        if (StringUtils.isNotEmpty(ip)) {
            getModel().setValue("urls", ip + ":" + data.get("port"));
            getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // The encrypted password is not carried into a copied record.
        getModel().setValue("password", null);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (!BTN_TEST.equals(key)) {
            return;
        }

        try {
            // With save=false the number checks are skipped and password is not written back.
            // validate still rewrites urls, iscluster, host and port on the form record.
            String version = validate(getModel().getDataEntity(), false);
            getView().showSuccessNotification(String.format(ResManager.loadKDString("连接成功。当前ES服务版本：%s。", "ESLogFormPlugin_0", "bos-mc-formplugin", new Object[0]), version));
        } catch (UnknownHostException e) {
            getView().showTipNotification(ResManager.loadKDString("ES服务地址格式不正确，请检查。", "ESLogFormPlugin_1", "bos-mc-formplugin", new Object[0]));
        } catch (ConnectException e) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("ES服务访问失败：%s。", "ESLogFormPlugin_2", "bos-mc-formplugin", new Object[0]), e.getMessage()));
        } catch (IOException ex) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("ES服务连接失败：%s。", "ESLogFormPlugin_3", "bos-mc-formplugin", new Object[0]), ex.getMessage()));
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        String key = op.getOperateKey();
        if (!key.equals("save")) {
            return;
        }

        DynamicObject data = getModel().getDataEntity();
        // The name is regenerated on every save as the number, an underscore and the current
        // millisecond count; for example, number LOG1 gives LOG1_ followed by that count.
        data.set("name", data.get("number") + "_" + System.currentTimeMillis());

        try {
            // save=true enables the number rules and copies the encrypted password onto the record
            // being saved.
            validate(data, true);
        } catch (UnknownHostException e) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("ES服务地址格式不正确，请检查。", "ESLogFormPlugin_1", "bos-mc-formplugin", new Object[0]));
        } catch (IOException ex) {
            args.setCancel(true);
            getView().showErrorNotification(String.format(ResManager.loadKDString("ES服务连接失败：%s", "ESLogFormPlugin_3", "bos-mc-formplugin", new Object[0]), ex.getMessage()));
        } catch (Exception e) {
            args.setCancel(true);
            getView().showTipNotification(e.getMessage());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The log entry is added only when the save returned a result that is marked successful.
        if (!"save".equals(args.getOperateKey()) || args.getOperationResult() == null
                || !args.getOperationResult().isSuccess()) {
            return;
        }
        DynamicObject data = getModel().getDataEntity();
        String number = data.getString("number");
        Tools.addLog("mc_eslog_entity", ResManager.loadKDString("保存", "ESLogFormPlugin_6", "bos-mc-formplugin", new Object[0]),
                String.format(ResManager.loadKDString("编号%s,保存成功", "ESLogFormPlugin_7", "bos-mc-formplugin", new Object[0]), number));
    }

    /**
     * One parsed address sets iscluster to false and fills host and port from it. More than one
     * sets iscluster to true and leaves host and port as they were.
     */
    private static void setUrlData(DynamicObject data) throws Exception {
        String url = data.getString("urls");
        List<MCAddress> addresses = MCAddress.convert(url);
        boolean isCluster = addresses.size() > 1;
        data.set("iscluster", isCluster);
        if (isCluster) {
            return;
        }
        MCAddress single = addresses.get(0);
        data.set("host", single.getHost());
        data.set("port", single.getPort());
    }

    /**
     * Returns the version that ESHelper reports after a successful test. The checks run in order:
     * number (only when saving), urls present, addresses parsed and socket-checked, credentials
     * present, and createstrategy as JSON. The first failing check throws.
     */
    private static String validate(DynamicObject data, boolean save) throws Exception {
        String number = data.getString("number");
        String username = data.getString("username");
        String password = data.getString(FIELD_DISPLAY_PSD);
        String strategy = data.getString("createstrategy");
        if (save) {
            if (StringUtils.isEmpty(number)) {
                throw new Exception(ResManager.loadKDString("编码不能为空，请检查。", "ESLogFormPlugin_8", "bos-mc-formplugin", new Object[0]));
            }
            // Letters, digits and underscore are accepted; for example, ES_LOG1 passes and es-log
            // fails.
            if (!number.matches("^[A-Za-z0-9_]+$")) {
                throw new Exception(ResManager.loadKDString("编码仅包含英文+数字组合，请检查。", "ESLogFormPlugin_9", "bos-mc-formplugin", new Object[0]));
            }
        }
        String urlStr = data.getString("urls");
        if (StringUtils.isEmpty(urlStr)) {
            throw new Exception(ResManager.loadKDString("地址为空，请检查。", "ESLogFormPlugin_10", "bos-mc-formplugin", new Object[0]));
        }
        List<MCAddress> addresses = MCAddress.convert(urlStr);
        MCAddress.checkValidSocket(addresses);

        String protocol = data.getString("schema");
        List<String> urlList = new ArrayList<>(addresses.size());
        for (MCAddress address : addresses) {
            urlList.add(String.format("%s://%s", protocol, address.toString()));
        }
        // The rewritten urls stays on the form record even if a later check throws.
        data.set("urls", String.join(",", urlList));

        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            throw new Exception(ResManager.loadKDString("用户名或密码为空，请检查。", "ESLogFormPlugin_11", "bos-mc-formplugin", new Object[0]));
        }

        if (StringUtils.isNotEmpty(strategy)) {
            try {
                JSONObject json = JSONObject.parseObject(strategy);
                // A null parse result is handled like a parse error, so both produce the
                // JSON-format message below.
                if (Objects.isNull(json)) {
                    throw new Exception();
                }
            } catch (Exception e) {
                throw new Exception(ResManager.loadKDString("索引创建策略只能为JSON格式，请检查。", "ESLogFormPlugin_12", "bos-mc-formplugin", new Object[0]));
            }
        }

        setUrlData(data);
        // The connection test runs on a fresh copy, so the password set on it reaches the form
        // record only when saving.
        DynamicObject tar = BusinessDataServiceHelper.newDynamicObject(data.getDataEntityType().getName());
        DynamicObjectUtils.copy(data, tar, Collections.emptySet(), new HashMap<>());
        // a masked password means it is unchanged, so the stored one is used
        if (CommonUtils.isCipherText(password)) {
            // The stored password is looked up by record id. An empty result leaves the copy's
            // password as copied from the form.
            String psd = getPsd(data.getLong("id"));
            if (StringUtils.isNotEmpty(psd)) {
                tar.set("password", psd);
            }
        } else {
            // A newly typed password is encrypted before it is used for the test.
            tar.set("password", Encrypters.encode(password));
        }


        try {
            ESHelper es = new ESHelper(tar);
            es.test();
            if (save) {
                // Only a save writes the resolved encrypted password back to the form record.
                data.set("password", tar.get("password"));
            }

            return es.getVersion();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            // Each failed test is logged to mc_eslog_entity and rethrown as ConnectException,
            // whose message the callers show.
            Tools.addLog("mc_eslog_entity", ResManager.loadKDString("测试连接", "ESLogFormPlugin_13", "bos-mc-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("连接失败：%s。", "ESLogFormPlugin_14", "bos-mc-formplugin", new Object[0]), e.getMessage()));
            throw new ConnectException(e.getMessage());
        }
    }

    private static String getPsd(long id) {
        // Only id and password are queried. A missing record yields an empty string.
        DynamicObject data = QueryServiceHelper.queryOne("mc_eslog_entity", String.join(",", "id", "password"),
                new QFilter[]{new QFilter("id", "=", id)});

        if (Objects.isNull(data)) {
            return StringUtils.getEmpty();
        }

        return data.getString("password");
    }
}

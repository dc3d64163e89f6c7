/*
 * Edit form for a Redis connection record whose required fields depend on the mode field (redis,
 * cluster or sentinel). The test button and every save both run connectionCheck, which builds a
 * connection string from the current model, tests it with RedisClient and reports the outcome. A
 * failed check cancels the save. After data binding a stored password is shown masked.
 */
package kd.bos.mc.resource;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.redis.RedisClient;
import kd.bos.mc.utils.redis.RedisConnectionComposer;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import redis.clients.jedis.exceptions.JedisDataException;

public class RedisFormPlugin extends AbstractFormPlugin {

    private static final Logger LOGGER = LoggerBuilder.getLogger(RedisFormPlugin.class);

    /**
     * 注册监听。
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Required markers are set after binding so they match the loaded mode; propertyChanged
        // keeps them in step afterwards.
        setMustInput();
        String password = (String) getModel().getValue("password");
        if (StringUtils.isNotEmpty(password)) {
            // A non-empty password is replaced by a mask, and the dirty flag is then cleared so
            // the masking alone does not count as an unsaved change.
            getModel().setValue("password", "******");
            getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 保存前检查
        Object source = args.getSource();
        // Only the Save operation is gated; other operations pass through unchecked.
        if (source instanceof Save) {
            // 保存前执行“测试连接”，失败则取消保存
            if (!connectionCheck()) {
                args.setCancel(true);
            }
        }
    }

    /**
     * 工具栏单击事件。
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("bar_test".equals(key)) {
            //测试连接
            connectionCheck();
        }
    }

    /**
     * 属性变化事件。
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changing the mode reapplies which connection fields are required.
        if ("mode".equals(e.getProperty().getName())) {
            this.setMustInput();
        }
    }

    /**
     * 测试连接。
     */
    private boolean connectionCheck() {
        // 主机地址去掉空格
        String ip = (String) getModel().getValue("ip");
        // The trimmed host is written back into the model, so it is what the connection composer
        // reads and what gets saved.
        if (StringUtils.isNotEmpty(ip)) {
            getModel().setValue("ip", ip.trim());
        }

        // status stays false on every early return; only a completed test sets it to true.
        boolean status = false;
        //必填项信息
        String name = Optional.ofNullable(getModel().getValue("name"))
                .map(u -> ((OrmLocaleValue) u).getLocaleValue()).orElse(null);
        String mode = (String) getModel().getValue("mode");
        RedisClient client = null;
        // Only name, read from its locale value, and mode are checked here; if either is missing
        // an error is shown and no connection is attempted.
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(mode)) {
            getView().showErrorNotification(ResManager.loadKDString("请输入表单必填项。",
                    "RedisFormPlugin_0", "bos-mc-formplugin"));
            return false;
        }
        try {
            // The connection string comes from current model values, so unsaved edits are what get
            // tested.
            String connection = RedisConnectionComposer.getConnection(getModel());
            client = new RedisClient(connection);
            client.test();
            getView().showSuccessNotification(ResManager.loadKDString("连接成功。",
                    "RedisFormPlugin_1", "bos-mc-formplugin"));
            status = true;
        } catch (JedisDataException | KDException jde) {
            LOGGER.error(ResManager.loadKDString("redis测试连接失败",
                    "RedisFormPlugin_2", "bos-mc-formplugin"), jde);

            // Failures are classified by message text: a message containing NOAUTH gives the
            // authentication error, "cluster support disabled" gives the configuration hint, and
            // anything else gives the address-or-service hint.
            if (isNoAuthMessage(jde.getMessage())) {
                getView().showErrorNotification(ResManager.loadKDString("认证失败，密码为空或密码错误。",
                        "RedisFormPlugin_3", "bos-mc-formplugin"));
                return status;
            } else if (jde.getMessage().contains("cluster support disabled")) {
                getView().showErrorNotification(ResManager.loadKDString("redis实例已禁用集群，请更新redis配置文件。",
                        "RedisFormPlugin_4", "bos-mc-formplugin"));
                return status;
            }
            getView().showErrorNotification(ResManager.loadKDString("连接失败，请检查地址是否正确或redis服务是否可用。",
                    "RedisFormPlugin_5", "bos-mc-formplugin"));
            return status;
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("测试连接失败：%s。", "RedisFormPlugin_6",
                            "bos-mc-formplugin"), e.getMessage()));
            return status;
        } finally {
            // Runs on success and on every return from the catch blocks; client is still null when
            // building the connection or the client threw.
            RedisClient.closeQuietly(client);
        }
        return status;
    }

    private boolean isNoAuthMessage(String message) {
        // Checks for three substrings that mark a missing or wrong password; the match is
        // case-sensitive.
        return message.contains("invalid password")
                || message.contains("NOAUTH")
                || message.contains("invalid username-password");
    }

    private void setMustInput() {
        // Required fields follow the mode: redis needs ip and port, cluster needs urls, sentinel
        // needs master and sentinels. Any other value, including an empty mode, leaves the current
        // markers unchanged.
        String mode = (String) getModel().getValue("mode");
        if ("redis".equals(mode)) {
            ((TextEdit) getView().getControl("ip")).setMustInput(true);
            ((DecimalEdit) getView().getControl("port")).setMustInput(true);
            ((TextEdit) getView().getControl("urls")).setMustInput(false);
            ((TextEdit) getView().getControl("master")).setMustInput(false);
            ((TextEdit) getView().getControl("sentinels")).setMustInput(false);
        } else if ("cluster".equals(mode)) {
            ((TextEdit) getView().getControl("ip")).setMustInput(false);
            ((DecimalEdit) getView().getControl("port")).setMustInput(false);
            ((TextEdit) getView().getControl("urls")).setMustInput(true);
            ((TextEdit) getView().getControl("master")).setMustInput(false);
            ((TextEdit) getView().getControl("sentinels")).setMustInput(false);
        } else if ("sentinel".equals(mode)) {
            ((TextEdit) getView().getControl("ip")).setMustInput(false);
            ((DecimalEdit) getView().getControl("port")).setMustInput(false);
            ((TextEdit) getView().getControl("urls")).setMustInput(false);
            ((TextEdit) getView().getControl("master")).setMustInput(true);
            ((TextEdit) getView().getControl("sentinels")).setMustInput(true);
        }
    }
}

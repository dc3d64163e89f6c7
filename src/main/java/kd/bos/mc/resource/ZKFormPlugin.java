/*
 * Backs the ZooKeeper connection edit form. It hides a stored password behind a fixed mask and
 * handles the toolbar's test button. The static validate method checks the name, URL and root
 * path, normalizes the URL and root path in place, checks that the address can be reached, and
 * runs a connection test. Testing calls validate with save=false. Callers that pass true also get
 * the password encoded back into the data after a successful test.
 */
package kd.bos.mc.resource;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mc.MCAddress;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.utils.zookeeper.ZookeeperTester;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class ZKFormPlugin extends AbstractBasePlugIn {
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    public void afterLoadData(EventObject e) {
        // A non-empty stored password is replaced on screen by a fixed mask.
        String password = (String)this.getModel().getValue("password");
        if (StringUtils.isNotEmpty(password)) {
            this.getModel().setValue("password", "******");
            // Resetting the changed flag keeps the masking from counting as a user edit.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("bar_test".equals(evt.getItemKey())) {
            try {
                // save=false only tests the connection; validate may still trim the URL and root
                // path in the form data.
                if (validate(this.getModel().getDataEntity(), false)) {
                    this.getView().showSuccessNotification(
                        ResManager.loadKDString("连接成功！", "ZKFormPlugin_0", "bos-mc-formplugin"));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                        "连接失败，请检查zk地址格式以及zk服务是否可用。", "ZKFormPlugin_1",
                        "bos-mc-formplugin"));
                }
            } catch (UnknownHostException e) {
                this.getView().showTipNotification(ResManager.loadKDString("请检查ZooKeeper服务地址格式是否正确。",
                    "ZKFormPlugin_2", "bos-mc-formplugin"));
            } catch (IOException ex) {
                this.getView()
                    .showErrorNotification(String.format(
                        ResManager.loadKDString("ZooKeeper服务连接失败：%s。", "ZKFormPlugin_3",
                            "bos-mc-formplugin"),
                        ex.getMessage()));
            } catch (Exception e) {
                // The messages thrown by validate for incomplete data or a bad root path reach the
                // user here.
                this.getView().showTipNotification(e.getMessage());
            }
        }
    }

    /**
     * 验证连接信息，包括名称、地址、根路径以及连接是否可用
     * 
     * @param data 需要验证的连接信息
     * @param save true-连接验证成功且有密码时，将加密后的密码写回数据；false-只进行连接验证
     * @return 连接是否成功
     * @throws Exception 连接信息不完整或格式不正确
     */
    static boolean validate(DynamicObject data, boolean save) throws Exception {
        Object ormName = data.get("name");
        // The name is localized, and a missing value becomes empty so that it fails the
        // completeness check below.
        String name =
            Objects.isNull(ormName) ? StringUtils.getEmpty() : ((OrmLocaleValue)ormName).getLocaleValue();
        String url = data.getString("url");

        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(url)) {
            throw new Exception(ResManager.loadKDString("连接信息不完整，请检查。", "ZKFormPlugin_4",
                "bos-mc-formplugin"));
        }

        // The trimmed URL is written back to the data, while the local variable keeps the value as
        // read.
        data.set("url", url.trim());
        String rootPath = data.getString("rootpath");
        // 校验根目录格式，并去除末尾的/，如 /zkroot/ 与 /zkroot 等同
        if (StringUtils.isNotEmpty(rootPath)) {
            if (!rootPath.startsWith("/")) {
                throw new Exception(String.format(
                    ResManager.loadKDString("根目录必须以%s开头。", "ZKFormPlugin_5", "bos-mc-formplugin"),
                    "\"/\""));
            }

            if (rootPath.contains("//")) {
                throw new Exception(
                    ResManager.loadKDString("根目录格式不正确。", "ZKFormPlugin_6", "bos-mc-formplugin"));
            }

            // The length check keeps a lone "/" as it is. For example, "/zkroot/" becomes
            // "/zkroot" and "/" stays "/"; "zkroot" and "/a//b" are rejected above.
            if (rootPath.length() > 1 && rootPath.endsWith("/")) {
                data.set("rootpath", rootPath.substring(0, rootPath.length() - 1));
            }
        }

        // 校验地址是否有效
        List<MCAddress> addressList = MCAddress.convert(url);
        // The addresses are checked before any password lookup or connection attempt.
        MCAddress.checkValidSocket(addressList);

        String username = data.getString("username");
        String psd = data.getString("password");

        Object id = data.getPkValue();
        // 若是密文密码，赋值为原文密码进行验证
        if (CommonUtils.isCipherText(psd) && Objects.nonNull(id)) {
            DynamicObject zk = QueryServiceHelper.queryOne("mc_zookeeper_entity", "password",
                new QFilter[] {new QFilter("id", "=", id)});
            if (Objects.nonNull(zk)) {
                psd = Encrypters.decode(zk.getString("password"));
            }
        }

        // The root path is read again from the data so that the trailing slash removed above is
        // not passed on.
        ZookeeperTester tester = new ZookeeperTester(url, data.getString("rootpath"), username, psd);

        boolean success = tester.test();

        // 加密密码
        if (success && save && StringUtils.isNotEmpty(psd)) {
            data.set("password", Encrypters.encode(psd));
        }
        return success;
    }
}

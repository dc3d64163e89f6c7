/*
 * Drives the tenant form's gray-license tab and its three operations: update, upload and clear.
 * For guest users, and for normal users without tenant-modify permission, those operations are
 * hidden. Update fetches licenses for the form's signature and license source and saves them.
 * Upload opens a single-file .lic picker, after a confirmation if licenses already exist for the
 * signature, and the chosen file arrives in upload(). Clear asks for confirmation, then disables
 * the licenses in confirmCallBack. The feature list comes from an inner ListDataProvider that
 * filters on the signature that tabSelected puts in the page cache and on an enabled flag. After a
 * successful import or clear, a GrayLicenseUpdater for the tenant id is queued on a thread pool.
 */
package kd.bos.mc.tenant;

import com.kd.tenant.license.License;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mc.license.GrayLicenseUpdater;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.service.GrayLicenseService;
import kd.bos.mc.service.LicenseAccessService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.GrayLicenseApiUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.upload.UploadOption;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

/**
 * 租户灰度许可功能插件
 *
 */
public class MCTenantGrayLicensePlugin extends AbstractFormPlugin implements UploadListener, TabSelectListener {

    /**
     * Key of the button that receives upload events. showImportLicenseForm passes it to
     * showUpload, so upload() can recognise its own callback and ignore others.
     */
    private static final String BUTTON_HIDDEN = "buttongraylicense";

    /**
     * Key of the feature list, used both to register the provider in initialize and to refresh it
     * in loadLicenseData.
     */
    private static final String GRAY_FEATURE_BILL_LIST = "grayfeaturelist";

    /**
     * The three operation keys double as confirm callback ids, so confirmCallBack can tell which
     * confirmed operation to carry out.
     */
    private static final String OP_UPDATE = "updategraylicense";

    private static final String OP_UPLOAD = "uploadgraylicense";

    private static final String OP_CLEAR = "cleargraylicense";

    /**
     * When the list asks for a data provider, this listener makes it get
     * GrayFeatureListDataProvider rather than a default one.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 为灰度特性列表注册自定义的ListDataProvider
        BillList list = getControl(GRAY_FEATURE_BILL_LIST);
        list.addCreateListDataProviderListener(new GrayFeatureCreateListDataProvider());
    }

    /**
     * Both checks can hide the same three operations, and nothing here makes them visible. A user
     * failing both checks simply keeps whatever visibility the form already had.
     */
    @Override
    public void afterBindData(EventObject e) {

        if (UserUtils.isGuestUser()) {
            // 访客用户隐藏许可操作
            getView().setVisible(Boolean.FALSE, OP_UPDATE, OP_UPLOAD, OP_CLEAR);
        }
        if (UserUtils.isNormalUser() && !PermissionServiceHelper.tenantModify()) {
            // 无租户修改权限的普通用户隐藏许可操作
            getView().setVisible(Boolean.FALSE, OP_UPDATE, OP_UPLOAD, OP_CLEAR);
        }
    }

    /**
     * Hooks the plugin to the hidden button's upload events and to tab switches on tabap. These
     * registrations are what route calls to upload() and tabSelected().
     */
    @Override
    public void registerListener(EventObject e) {
        ((Button) this.getControl(BUTTON_HIDDEN)).addUploadListener(this);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * Only the grayfeaturedetail tab reacts. It copies the current signature into the page cache,
     * where the list provider reads it, then refreshes the list.
     */
    @Override
    public void tabSelected(TabSelectEvent e) {
        String tabKey = e.getTabKey();
        if ("grayfeaturedetail".equals(tabKey)) {
            String signature = (String) this.getModel().getValue("signature");
            this.getPageCache().put("signature", signature);
            // 加载许可数据
            loadLicenseData();
        }
    }

    /**
     * Reads the signature and license source from the model once, then dispatches on the operation
     * key. Unknown keys fall to default and pass through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 获取签名信息
        String softwareCode = (String) this.getModel().getValue("signature");
        // 获取许可来源
        LicenseSource licenseSource = LicenseSource.get((String) this.getModel().getValue("licensesource"));
        FormOperate op = (FormOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case OP_UPDATE:
                // 更新灰度许可
                try {
                    // The finally block hides this loading mask on both success and failure.
                    getView().showLoading(new LocaleString(ResManager.loadKDString("\u6b63\u5728\u66f4\u65b0...", "MCTenantGrayLicensePlugin_0", "bos-mc-formplugin", new Object[0])));
                    // 根据软件特征码和许可来源获取灰度许可信息
                    List<License> licenses = GrayLicenseApiUtils.getLicenses(licenseSource, softwareCode);
                    // 保存灰度许可
                    GrayLicenseService.saveLicenses(licenses, softwareCode);
                    // 成功并记录日志
                    String msg = ResManager.loadKDString("\u66f4\u65b0\u7070\u5ea6\u8bb8\u53ef\u6210\u529f\u3002", "MCTenantGrayLicensePlugin_1", "bos-mc-formplugin", new Object[0]);
                    Tools.addLog("mc_gray_license", ResManager.loadKDString("\u66f4\u65b0\u7070\u5ea6\u8bb8\u53ef", "MCTenantGrayLicensePlugin_2", "bos-mc-formplugin", new Object[0]), msg);
                    getView().showSuccessNotification(msg);
                    // 更新成功后，重载数据
                    loadLicenseData();
                } catch (Exception e) {
                    // A null exception message becomes empty. The characters in the bracket class
                    // are then removed before the message fills the %s template.
                    String msg = ResManager.loadKDString("\u66f4\u65b0\u7070\u5ea6\u8bb8\u53ef\u5931\u8d25\uff1a%s\u3002", "MCTenantGrayLicensePlugin_3", "bos-mc-formplugin",
                            new Object[]{ Objects.toString(e.getMessage(), StringUtils.getEmpty()).replaceAll("[\u3002.]", StringUtils.getEmpty())});
                    Tools.addLog("mc_gray_license", ResManager.loadKDString("\u66f4\u65b0\u7070\u5ea6\u8bb8\u53ef", "MCTenantGrayLicensePlugin_2", "bos-mc-formplugin", new Object[0]), msg);
                    getView().showErrorNotification(msg);
                    // Marks the operation cancelled after a failed update. The success path leaves
                    // it uncancelled.
                    args.setCancel(true);
                } finally {
                    getView().hideLoading();
                }
               break;
            case OP_UPLOAD:
                // 导入许可
                try {
                    // 判断系统中是否已存在相关的灰度许可，
                    // 若存在，提示“导入后将覆盖系统中现有的灰度许可，确认导入吗？”
                    // 若不存在，直接弹出上传控件，仅允许上传“.lic”文件
                    if (GrayLicenseService.exitLicenseBySoftwareCode(softwareCode)) {
                        // Existing licenses go through showConfirm with the operation key as
                        // callback id. The upload form then opens from confirmCallBack only when
                        // the user answers Yes.
                        getView().showConfirm(ResManager.loadKDString("\u5bfc\u5165\u540e\u5c06\u8986\u76d6\u7cfb\u7edf\u4e2d\u73b0\u6709\u7684\u7070\u5ea6\u8bb8\u53ef\uff0c\u786e\u8ba4\u5bfc\u5165\u5417\uff1f", "MCTenantGrayLicensePlugin_4", "bos-mc-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
                    } else {
                        showImportLicenseForm();
                    }
                } catch (Exception e) {
                    // Unlike the update branch, this failure is not cancelled, and the exception
                    // message is passed into the template as is.
                    String msg = ResManager.loadKDString("\u5bfc\u5165\u7070\u5ea6\u8bb8\u53ef\u5931\u8d25\uff1a%s\u3002", "MCTenantGrayLicensePlugin_5", "bos-mc-formplugin", new Object[]{e.getMessage()});
                    Tools.addLog("mc_gray_license", ResManager.loadKDString("\u5bfc\u5165\u7070\u5ea6\u8bb8\u53ef", "MCTenantGrayLicensePlugin_6", "bos-mc-formplugin", new Object[0]), msg);
                    getView().showErrorNotification(msg);
                }
                break;
            case OP_CLEAR:
                // 清空许可
                if (!GrayLicenseService.exitLicenseBySoftwareCode(softwareCode)) {
                    // With nothing to clear, a tip is shown and the method returns without asking
                    // for confirmation.
                    getView().showTipNotification(ResManager.loadKDString("\u672a\u5bfc\u5165\u7070\u5ea6\u8bb8\u53ef\uff0c\u65e0\u9700\u6267\u884c\u6e05\u7a7a\u64cd\u4f5c\u3002", "MCTenantGrayLicensePlugin_7", "bos-mc-formplugin", new Object[0]));
                    return;
                } else {
                    // The clearing itself happens in confirmCallBack under callback id OP_CLEAR.
                    getView().showConfirm(ResManager.loadKDString("\u8be5\u64cd\u4f5c\u5c06\u4f1a\u628a\u7cfb\u7edf\u4e2d\u7684\u7070\u5ea6\u8bb8\u53ef\u5168\u90e8\u6e05\u7a7a\uff0c\u786e\u5b9a\u6267\u884c\u8be5\u64cd\u4f5c\u5417\uff1f", "MCTenantGrayLicensePlugin_8", "bos-mc-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // The tenant id and signature are read before the result check. Any answer other than Yes
        // then returns early, so Cancel leaves everything unchanged.
        Long tenantId = (Long) this.getModel().getValue("id");
        // 获取租户的软件特征码
        String softwareCode = (String) this.getModel().getValue("signature");
        String callBackId = evt.getCallBackId();
        if (!evt.getResult().equals(MessageBoxResult.Yes)) {
            return;
        }
        switch (callBackId) {
            case OP_UPLOAD:
                // 导入弹窗
                showImportLicenseForm();
                break;
            // Clearing runs in a fixed order: disable all licenses for the signature, log with the
            // tenant's billno, notify the user, refresh the list, then queue the updater.
            case OP_CLEAR:
                // 清空租户相关的灰度许可
                GrayLicenseService.disableAll(softwareCode);
                // 写入日志记录"清空灰度许可，租户[租户编码]清空灰度许可成功。"
                // 写入操作结果提示"清空灰度许可成功"
                Object tenantNumber = this.getModel().getValue("billno");
                Tools.addLog("mc_gray_license",ResManager.loadKDString("\u6e05\u7a7a\u7070\u5ea6\u8bb8\u53ef", "MCTenantGrayLicensePlugin_9", "bos-mc-formplugin", new Object[0]),
                        ResManager.loadKDString("\u79df\u6237[%s]\u6e05\u7a7a\u7070\u5ea6\u8bb8\u53ef\u6210\u529f\u3002", "MCTenantGrayLicensePlugin_10", "bos-mc-formplugin", new Object[]{tenantNumber}));
                getView().showSuccessNotification(ResManager.loadKDString("\u6e05\u7a7a\u7070\u5ea6\u8bb8\u53ef\u6210\u529f\u3002", "MCTenantGrayLicensePlugin_11", "bos-mc-formplugin", new Object[0]));
                // 重新加载灰度特性列表
                this.loadLicenseData();
                // 异步更新租户的灰度许可
                ThreadPools.executeOnceIncludeRequestContext("updateLicense4Cosmic", new GrayLicenseUpdater(tenantId));
                break;
            default:
                break;
        }
    }

    /**
     * Events from any control other than the hidden button are ignored. The import then runs in
     * order: require exactly one file, read its content from the temp cache, verify it, parse it,
     * match it to the tenant, reject featureless licenses, save, log, notify, refresh and queue
     * the updater. Each failed check shows its own error and returns before anything is saved.
     */
    @Override
    public void upload(UploadEvent evt) {
        // 导入灰度许可文件
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (!BUTTON_HIDDEN.equals(key)) {
            return;
        }
        Long tenantId = (Long) this.getModel().getValue("id");
        String number = (String) this.getModel().getValue("billno");
        String softwareCode = (String) this.getModel().getValue("signature");
        try {
            Object[] urls = evt.getUrls();
            // Zero files or several files throw here, and the outer catch turns that into a log
            // entry and an error notification.
            if (urls.length != 1) {
                throw new Exception(ResManager.loadKDString("\u53ea\u80fd\u5bfc\u5165\u4e00\u4e2a\u7070\u5ea6\u8bb8\u53ef\u6587\u4ef6\u3002", "MCTenantGrayLicensePlugin_12", "bos-mc-formplugin", new Object[0]));
            }
            getView().showLoading(new LocaleString(ResManager.loadKDString("\u6b63\u5728\u5bfc\u5165...", "MCTenantGrayLicensePlugin_13", "bos-mc-formplugin", new Object[0])));
            // 从临时文件缓存读取上传的许可文件内容
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The single uploaded entry is treated as a map whose url key names the temp-cache
            // entry to read.
            Map<String, Object> info = (Map<String, Object>)urls[0];
            String content;
            try (InputStream is = cache.getInputStream((String) info.get("url"))) {
                // The content is decoded with the platform default charset. Try-with-resources
                // closes the stream even if reading fails.
                content = IOUtils.toString(is, Charset.defaultCharset());
            }
            // 校验是否为灰度许可文件
            if (!GrayLicenseService.verify(content)) {
                getView().showErrorNotification(ResManager.loadKDString("\u5bfc\u5165\u7684\u975e\u7070\u5ea6\u8bb8\u53ef\u6587\u4ef6\uff0c\u8bf7\u91cd\u65b0\u5bfc\u5165\u3002", "MCTenantGrayLicensePlugin_14", "bos-mc-formplugin", new Object[0]));
                return;
            }
            // lic 解析
            List<License> licenses = GrayLicenseApiUtils.getLicenses(content);
            // Any exception from the tenant match is replaced by one fixed message, so its own
            // detail is not shown.
            try {
                // 校验许可的软件特征码与当前租户是否匹配，通过后再保存灰度许可
                LicenseAccessService.checkSoftwareCode(TenantService.getTenantByTenantID(tenantId), licenses);
            } catch (Exception e) {
                getView().showErrorNotification(ResManager.loadKDString("\u8f6f\u4ef6\u7279\u5f81\u7801\u6216\u8005\u5ba2\u6237ID\u5339\u914d\u9519\u8bef\uff0c\u8bf7\u9009\u62e9\u6b63\u786e\u7684\u7070\u5ea6\u8bb8\u53ef\u6587\u4ef6\u5bfc\u5165\u3002", "MCTenantGrayLicensePlugin_15", "bos-mc-formplugin", new Object[0]));
                return;
            }
            // 灰度特性编码为空校验
            Optional<License> optional = licenses.stream().filter(license -> license.getFeatures().isEmpty()).findAny();
            if (optional.isPresent()) {
                getView().showErrorNotification(ResManager.loadKDString("\u7070\u5ea6\u7279\u6027\u7f16\u7801\u4e0d\u80fd\u4e3a\u7a7a\u3002", "MCTenantGrayLicensePlugin_16", "bos-mc-formplugin", new Object[0]));
                return;
            }
            // 保存许可
            GrayLicenseService.saveLicenses(licenses, softwareCode);
            // 成功并记录日志
            String msg = ResManager.loadKDString("\u5bfc\u5165\u7070\u5ea6\u8bb8\u53ef\u6210\u529f\u3002", "MCTenantGrayLicensePlugin_17", "bos-mc-formplugin", new Object[0]);
            Tools.addLog("mc_gray_license", ResManager.loadKDString("\u66f4\u65b0\u7070\u5ea6\u8bb8\u53ef", "MCTenantGrayLicensePlugin_2", "bos-mc-formplugin", new Object[0]), msg);
            getView().showSuccessNotification(msg);
            // 更新成功后，重载数据
            loadLicenseData();
            ThreadPools.executeOnceIncludeRequestContext("updateLicense4Cosmic", new GrayLicenseUpdater(tenantId));
        } catch (Exception e) {
            // This pattern strips only its single escaped character, whereas the update branch's
            // class also strips ASCII periods. A null message becomes empty first.
            String message = Objects.toString(e.getMessage(), StringUtils.getEmpty()).replaceAll("\u3002", StringUtils.getEmpty());
            // The log goes under mc_tenants, with the tenant number and message filled into
            // positional %1$s and %2$s via String.format. The user sees the shorter template.
            Tools.addLog("mc_tenants", ResManager.loadKDString("\u5bfc\u5165\u7070\u5ea6\u8bb8\u53ef", "MCTenantGrayLicensePlugin_6", "bos-mc-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("\u79df\u6237[%1$s]\u5bfc\u5165\u8bb8\u53ef\u5931\u8d25\uff1a%2$s", "MCTenantGrayLicensePlugin_18", "bos-mc-formplugin", new Object[0]), number, message));
            getView().showErrorNotification(ResManager.loadKDString("\u5bfc\u5165\u5931\u8d25\uff1a%s\u3002", "MCTenantGrayLicensePlugin_19", "bos-mc-formplugin", new Object[]{message}));
        } finally {
            // Also runs on the early returns after showLoading, and when the one-file check throws
            // before showLoading was reached.
            getView().hideLoading();
        }
    }

    // 展示导入界面
    private void showImportLicenseForm() {
        // Opens a picker for a single .lic file stored in temporary storage. Because BUTTON_HIDDEN
        // is passed as the target, the result comes back through upload().
        UploadOption uploadOption = new UploadOption();
        uploadOption.setMultiple(false);// 单文件上传
        uploadOption.setTitle(ResManager.loadKDString("\u4e0a\u4f20\u7070\u5ea6\u8bb8\u53ef\u6587\u4ef6", "MCTenantGrayLicensePlugin_20", "bos-mc-formplugin", new Object[0]));//标题
        uploadOption.setSuffix(".lic");//文件格式
        uploadOption.setTempStorage(true);
        uploadOption.setUrl("attachment/upload.do?tempstorage=true");
        this.getView().showUpload(uploadOption, BUTTON_HIDDEN);
    }

    /**
     * 刷新灰度特性列表
     */
    private void loadLicenseData() {
        // Refreshing makes the list go through GrayFeatureListDataProvider again, which picks up
        // the signature currently in the page cache.
        BillList list = getControl(GRAY_FEATURE_BILL_LIST);
        list.refresh();
    }

    /**
     * 灰度特性BillList的CreateListDataProviderListener
     */
    class GrayFeatureCreateListDataProvider implements CreateListDataProviderListener {

        @Override
        public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
            // Supplies a new GrayFeatureListDataProvider each time the list asks for one.
            args.setListDataProvider(new GrayFeatureListDataProvider());
        }
    }

    /**
     * 灰度特性BillList的ListDataProvider
     */
    class GrayFeatureListDataProvider extends ListDataProvider {
        @Override
        public int getRealCount() {
            // The count comes from querying the id column of mc_gray_featuredetail in
            // mc_gray_license. The query uses the list's filters plus the cached signature and
            // enable equal to 1.
            List<QFilter> filters = getQFilters();
            String signature = MCTenantGrayLicensePlugin.this.getPageCache().get("signature");
            // Before tabSelected has stored a signature the cache entry is null, and it is
            // replaced so the filter never gets null.
            if (signature == null) {
                signature = StringUtils.getEmpty();
            }
            filters.add(new QFilter("softwarecode", "=", signature));
            // 仅显示已启用的许可
            filters.add(new QFilter("enable", "=", "1"));
            DynamicObjectCollection query = QueryServiceHelper.query("mc_gray_license", "mc_gray_featuredetail.id", filters.toArray(new QFilter[0]));
            // A null result counts as 0 rows rather than throwing.
            return (Objects.isNull(query) ? 0 : query.size());
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Adds the same signature and enable filters to the list from getQFilters as
            // getRealCount does. Paging from start for limit rows is then left to the base
            // provider.
            List<QFilter> filters = getQFilters();
            String signature = MCTenantGrayLicensePlugin.this.getPageCache().get("signature");
            if (signature == null) {
                signature = StringUtils.getEmpty();
            }
            filters.add(new QFilter("softwarecode", "=", signature));
            // 仅显示已启用的许可
            filters.add(new QFilter("enable", "=", "1"));
            return super.getData(start, limit);
        }
    }
}

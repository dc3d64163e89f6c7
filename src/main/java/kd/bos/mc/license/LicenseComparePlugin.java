/*
 * Builds a before/after comparison page for a license update. When the form's data is created, it
 * reads a signature and cached contents from the show parameters. Stored licenses fill the
 * "before" side, and licenses parsed from the caches, combined with the stored ones by
 * getSandTable, fill the "after" side. Each license gets an entry row plus a flex panel built at
 * runtime and appended to that side's content panel. All date ranges go through one formatter. The
 * OK and Cancel buttons send true or false back to the parent and close the page.
 */
package kd.bos.mc.license;

import com.kd.tenant.license.License;
import com.kd.tenant.license.ModuleLicenseInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.Constants;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.LicenseAccessService;
import kd.bos.mc.service.LicenseGroupService;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.utils.DateUtils;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 更新用户授权许可前后比较页面插件.
 *
 */
public class LicenseComparePlugin extends AbstractFormPlugin {

    /**
     * Button keys registered in registerListener; click compares the same literal values, so a
     * change here must also be made there.
     */
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    /**
     * Custom parameter keys the caller must supply; if either value is empty, nothing is rendered.
     */
    private static final String PARAM_SIGNATURE = "signature";
    private static final String PARAM_CONTENTS = "contents";

    private static final Logger LOGGER = LoggerBuilder.getLogger(LicenseComparePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Both buttons are routed to click, which reports the user's choice to the parent view.
        addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String signature = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_SIGNATURE);
        String caches = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_CONTENTS);
        // Returns before the tips field is set, so the page shows only the notification.
        if (StringUtils.isEmpty(signature) || StringUtils.isEmpty(caches)) {
            this.getView().showTipNotification("更新许可前后对比信息不存在，请重新更新许可。");
            return;
        }
        // 更新前的许可
        DynamicObjectCollection mcLicenses = LicenseService.getMcLicenses4Entry(signature);
        // The before side is rendered first, so it stays filled even if building the after side
        // throws.
        setBefore(mcLicenses);
        // 更新后的许可
        try {
            // Chain: cached string to content maps, then to License objects, then to the sand
            // table; an exception at any step is logged with its stack trace and shown as an
            // error.
            List<Map<String, Object>> contents = LicenseService.getContentsByCaches(caches);
            List<License> licenseFiles = LicenseService.getLicenseByContents(contents);
            // Values in the sand table may be stored DynamicObject rows or parsed License objects;
            // setAfter handles both.
            Map<String, Object> sandTable = LicenseAccessService.getSandTable(licenseFiles, mcLicenses);
            setAfter(sandTable);
        } catch (Exception ex) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            this.getView().showErrorNotification(
                    String.format("获取更新后许可信息失败：%s。", ex.getMessage()));
        }
        // Runs after both success and failure of the after side.
        this.getModel().setValue("tips", "由于V7.0苍穹和星瀚许可进行了合并，"
                + "请先查看并确认无误后再开始导入。");
    }

    @Override
    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        // Any other control is ignored; OK returns true and Cancel returns false.
        if ("btnok".equals(btn.getKey()) || "btncancel".equals(btn.getKey())) {
            this.getView().returnDataToParent("btnok".equals(btn.getKey()));
            this.getView().close();
        }
    }

    /**
     * 设置更新前的授权许可信息.
     *
     * @param mcLicenses 更新前的授权许可信息集合
     */
    private void setBefore(DynamicObjectCollection mcLicenses) {
        // One entry row and one panel per stored license, in collection order.
        for (DynamicObject lic : mcLicenses) {
            setDetailsByDynamicObject(lic, "before");
        }
    }

    /**
     * 设置更新后的授权许可信息.
     *
     * @param sandTable 更新后的授权许可信息集合
     */
    private void setAfter(Map<String, Object> sandTable) {
        // Each value is passed to both setters, and each setter returns early for values not of
        // its own type.
        for (Object o : sandTable.values()) {
            setDetailsByDynamicObject(o, "after");
            setDetailsByLicense(o, "after");
        }
    }

    /**
     * 根据更新后的许可设置许可信息.
     *
     * @param o            许可对象
     * @param entityPrefix 实体类前缀
     */
    private void setDetailsByLicense(Object o, String entityPrefix) {
        if (!(o instanceof License)) {
            return;
        }
        License lic = (License) o;
        // The returned row index targets the productname and activedate fields of this license's
        // entry row.
        int row = this.getModel().createNewEntryRow(entityPrefix + "entity");
        // 产品名称相关
        String version = lic.getProductVersion();
        // Falls back to the general version when no product version is present.
        if (StringUtils.isEmpty(version)) {
            version = lic.getVersion();
        }
        // 星瀚的产品线名称需要转换
        String softwareName = lic.getSoftwareName();
        // Names not found in SOFTWARE_MAP are kept as they are; for example, name X with version
        // 7.0 becomes "XV7.0".
        String softwareDesc = Constants.SOFTWARE_MAP.get(softwareName);
        if (StringUtils.isNotEmpty(softwareDesc)) {
            softwareName = softwareDesc;
        }
        String product = String.format("%sV%s", softwareName, version);
        this.getModel().setValue(entityPrefix + "productname", product, row);
        // 激活日期相关
        String sn = lic.getId();
        // Empty when either date is missing; the field is then left unset, but the panel still
        // receives the empty text.
        String dateDesc = getActiveDateDesc(lic.getCreateDate(), lic.getExpireDate(), sn);
        if (StringUtils.isNotEmpty(dateDesc)) {
            this.getModel().setValue(entityPrefix + "activedate", dateDesc, row);
        }
        // 详情信息相关
        List details = lic.getModuleDetails();
        List<Map<String, String>> detailsList = new ArrayList<>(details.size());
        // 用于设置分组名称
        LicenseGroupService.setName(details);
        for (Object detailObj : details) {
            ModuleLicenseInfo detail = (ModuleLicenseInfo) detailObj;
            // Each rent range becomes its own detail line, so one module can produce several
            // lines.
            List<Map<String, Object>> rangeList = (List<Map<String, Object>>) detail.getRentRange();
            // With no ranges, a single range is built from the module's own count and dates and
            // added to the list returned by getRentRange.
            if (rangeList.isEmpty()) {
                Map<String, Object> range = new HashMap<>(4);
                range.put("count", detail.getLicenseNum());
                range.put("beginDate", detail.getBeginDate());
                range.put("endDate", detail.getEndDate());
                rangeList.add(range);
            }
            for (Map<String, Object> range : rangeList) {
                Map<String, String> info = new HashMap<>(2);
                info.put("groupname", detail.getGroupName());
                // A missing count is rendered as the text "null" by String.valueOf.
                info.put("totalcount", String.valueOf(range.get("count")));
                // Range dates may be Strings or Dates; getActiveDateDesc accepts both.
                String activeDate = getActiveDateDesc(range.get("beginDate"), range.get("endDate"), sn);
                info.put("activedate", activeDate);
                detailsList.add(info);
            }
        }

        setProductFlex(product, dateDesc, detailsList, entityPrefix);
    }

    /**
     * 根据数据库中的授权许可信息设置许可信息.
     *
     * @param o            mc_license
     * @param entityPrefix 实体类前缀
     */
    private void setDetailsByDynamicObject(Object o, String entityPrefix) {
        if (!(o instanceof DynamicObject)) {
            return;
        }
        DynamicObject lic = (DynamicObject) o;
        int row = this.getModel().createNewEntryRow(entityPrefix + "entity");
        // 产品名称相关
        String product = String.format("%sV%s", lic.get("product"), lic.get("productversion"));
        this.getModel().setValue(entityPrefix + "productname", product, row);
        // 激活日期相关
        String sn = lic.getString("productno");
        String dateDesc = getActiveDateDesc(lic.get("activedate"), lic.get("expdate"), sn);
        if (StringUtils.isNotEmpty(dateDesc)) {
            this.getModel().setValue(entityPrefix + "activedate", dateDesc, row);
        }
        // 详情信息相关
        DynamicObjectCollection details = LicenseService.getDetails4Compare(lic.getLong("id"));
        List<Map<String, String>> detailsList = new ArrayList<>(details.size());
        // 用于设置分组名称
        LicenseGroupService.setName(details);
        for (DynamicObject detail : details) {
            Map<String, String> info = new HashMap<>(2);
            info.put("groupname", detail.getString("groupname"));
            info.put("totalcount", detail.getString("totalcount"));
            // Details use the parent license's serial for the OEM check, just as the License path
            // does.
            info.put("activedate", getActiveDateDesc(detail.get("activedate"), detail.get("expdate"), sn));
            detailsList.add(info);
        }
        // 在页面上设置
        setProductFlex(product, dateDesc, detailsList, entityPrefix);
    }

    /**
     * 设置产品名称和激活日期，进行布局.
     *
     * @param product      产品名称
     * @param dateDesc     激活日期描述
     * @param details      详情信息
     * @param entityPrefix 实体类前缀
     */
    private void setProductFlex(String product, String dateDesc, List<Map<String, String>> details, String entityPrefix) {
        // 容器
        Container container = this.getControl(entityPrefix + "contentpanel");
        // The suffix is the container's current child count plus one, so each appended panel gets
        // distinct keys; for example, with two panels already added, the next uses suffix 3. This
        // relies on the addControls call at the end adding one child per call.
        int suffix = container.getItems().size() + 1;

        FlexPanelAp flexAp = new FlexPanelAp();
        flexAp.setKey(entityPrefix + "productpanel" + suffix);
        flexAp.setWidth(new LocaleString("100%"));
        // Grow and shrink of 0 keep this panel from stretching or compressing in the flex layout.
        flexAp.setGrow(0);
        flexAp.setShrink(0);
        // 最顶端24px
        Margin margin = new Margin();
        margin.setTop("24px");
        Style style = new Style();
        style.setMargin(margin);
        flexAp.setStyle(style);

        // 产品名称
        LabelAp pName = new LabelAp();
        pName.setKey(entityPrefix + "productname" + suffix);
        pName.setName(new LocaleString(product));
        pName.setWidth(new LocaleString("100%"));
        pName.setHeight(new LocaleString("24px"));
        pName.setLineHeight("24px");
        pName.setFontSize(16);
        pName.setForeColor("#333333");
        pName.setAutoTextWrap(false);
        // 上下间距2px
        Margin pMargin = new Margin();
        pMargin.setTop("2px");
        pMargin.setBottom("2px");
        Style pStyle = new Style();
        pStyle.setMargin(pMargin);
        pName.setStyle(pStyle);
        flexAp.getItems().add(pName);

        // 激活日期
        FlexPanelAp dateAp = new FlexPanelAp();
        dateAp.setKey(entityPrefix + "datepanel" + suffix);
        dateAp.setWidth(new LocaleString("100%"));
        dateAp.setForeColor("#666666");
        // 下边框
        Border dateBorder = new Border();
        dateBorder.setBottom("1px solid #d9d9d9");
        Style dateStyle = new Style();
        dateStyle.setBorder(dateBorder);
        dateAp.setStyle(dateStyle);
        FlexPanelAp dateTitleFlexAp = new FlexPanelAp();
        dateTitleFlexAp.setKey(entityPrefix + "dateTitlePanel" + suffix);
        // The 258px width matches the group-name column below, so date values line up with group
        // dates.
        dateTitleFlexAp.setWidth(new LocaleString("258px"));
        dateTitleFlexAp.setHeight(new LocaleString("100%"));
        LabelAp dateTitle = new LabelAp();
        dateTitle.setKey(entityPrefix + "datetitle" + suffix);
        dateTitle.setName(new LocaleString("租赁日期："));
        dateTitle.setWidth(new LocaleString("100%"));
        dateTitle.setLineHeight("21px");
        dateTitleFlexAp.getItems().add(dateTitle);
        dateAp.getItems().add(dateTitleFlexAp);
        LabelAp dateValue = new LabelAp();
        dateValue.setKey(entityPrefix + "activedate" + suffix);
        // dateDesc may be empty when a date was missing; the label then shows nothing.
        dateValue.setName(new LocaleString(dateDesc));
        dateValue.setLineHeight("21px");
        dateAp.getItems().add(dateValue);
        flexAp.getItems().add(dateAp);

        // 具体信息
        FlexPanelAp detailAp = new FlexPanelAp();
        detailAp.setKey(entityPrefix + "detailpanel" + suffix);
        detailAp.setWidth(new LocaleString("100%"));
        // 最顶端8px
        Margin groupMargin = new Margin();
        groupMargin.setTop("8px");
        Style groupStyle = new Style();
        groupStyle.setMargin(groupMargin);
        // 左右10px
        Margin groupCountMargin = new Margin();
        groupCountMargin.setLeft("10px");
        groupCountMargin.setRight("10px");
        Style groupCountStyle = new Style();
        groupCountStyle.setMargin(groupCountMargin);
        int detailIndex = 0;
        for (Map<String, String> info : details) {
            // The row suffix joins the panel suffix and line index, for example "3_0" and "3_1",
            // keeping child keys unique.
            String rowSuffix = suffix + "_" + detailIndex++;
            FlexPanelAp group = new FlexPanelAp();
            group.setKey(entityPrefix + "grouppanel" + rowSuffix);
            group.setWidth(new LocaleString("100%"));
            group.setHeight(new LocaleString("20px"));
            group.setStyle(groupStyle);
            FlexPanelAp groupNameFlexAp = new FlexPanelAp();
            groupNameFlexAp.setKey(entityPrefix + "groupNamePanel" + rowSuffix);
            groupNameFlexAp.setWidth(new LocaleString("258px"));
            groupNameFlexAp.setHeight(new LocaleString("100%"));
            groupNameFlexAp.setAutoTextWrap(false);
            // Long group names are clipped instead of wrapped, keeping each line at 20px.
            groupNameFlexAp.setOverflow("hidden");

            // 分组名称
            LabelAp groupName = new LabelAp();
            groupName.setKey(entityPrefix + "groupname" + rowSuffix);
            groupName.setName(new LocaleString(info.get("groupname")));
            groupName.setLineHeight("20px");
            groupName.setFontSize(14);
            groupName.setForeColor("#333333");
            groupNameFlexAp.getItems().add(groupName);

            // 授权数量
            LabelAp groupCount = new LabelAp();
            groupCount.setKey(entityPrefix + "groupcount" + rowSuffix);
            // The count is shown in parentheses, for example "(50)".
            groupCount.setName(new LocaleString(String.format("(%s)", info.get("totalcount"))));
            groupCount.setHeight(new LocaleString("100%"));
            groupCount.setLineHeight("20px");
            groupCount.setFontSize(14);
            groupCount.setForeColor("#666666");
            groupCount.setStyle(groupCountStyle);

            groupNameFlexAp.getItems().add(groupCount);
            group.getItems().add(groupNameFlexAp);

            // 激活日期
            LabelAp groupDate = new LabelAp();
            groupDate.setKey(entityPrefix + "groupdate" + rowSuffix);
            groupDate.setName(new LocaleString(info.get("activedate")));
            groupDate.setLineHeight("20px");
            groupDate.setForeColor("#666666");
            group.getItems().add(groupDate);
            detailAp.getItems().add(group);
        }
        flexAp.getItems().add(detailAp);

        // Converts the assembled metadata into a live control; it runs last so every child added
        // above is included.
        container.addControls(Collections.singletonList(flexAp.createControl()));
    }

    /**
     * 返回"激活日期 ~ 到期日期"描述，非OEM许可到期年份为2099时到期日期显示为不限.
     *
     * @param activeDate 激活日期
     * @param expDate    到期日期
     * @param sn         许可SN
     * @return 激活日期描述，任一日期为空时返回空串
     */
    private String getActiveDateDesc(Object activeDate, Object expDate, String sn) {
        // Either date being null yields an empty string, which callers treat as "no date".
        if (Objects.isNull(activeDate) || Objects.isNull(expDate)) {
            return StringUtils.getEmpty();
        }
        // expDate must be a String, which is parsed, or a Date; it is turned into epoch millis for
        // formatting.
        if (expDate instanceof String) {
            expDate = DateUtils.getDateByString((String) expDate).getTime();
        } else {
            expDate = ((Date) expDate).getTime();
        }
        String exp = DateUtils.getDate((Long) expDate, "yyyy-MM-dd");
        // sn must be non-null; serials with the ISVOEM or DEVOEM prefix always show their real
        // expiry date.
        boolean isOemLic = sn.startsWith("ISVOEM") || sn.startsWith("DEVOEM");
        // Checks the year part of the formatted date: an expiry in year 2099 on a non-OEM serial
        // is shown as the localized unlimited label.
        if ("2099".equals(exp.split("-")[0]) && !isOemLic) {
            exp = ResManager.loadKDString("不限", "MCTenantLicensePlugin_32",
                    "bos-mc-formplugin");
        }
        if (activeDate instanceof String) {
            activeDate = DateUtils.getDateByString((String) activeDate);
        }
        // Result has the form "yyyy-MM-dd ~ yyyy-MM-dd", or the start date followed by the
        // unlimited label.
        return String.format("%s ~ %s",
                DateUtils.getDate(((Date) activeDate).getTime(), "yyyy-MM-dd"), exp);
    }

}

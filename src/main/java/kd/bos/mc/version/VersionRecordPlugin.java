/*
 * Shows the current product versions of one data center, split across several entry grids. The
 * data center combo is filled from the "idNameMap" custom parameter and sorted by Chinese
 * collation. On creation the first entry is selected, and every later change reloads through
 * setVersion, which resolves the id by name. setCurrentVersion fetches the current version records
 * once and runs them through predicates on isv, productnumber, formatver and region. This yields
 * lists for Kingdee customer, other customer, split cosmic, split language and constellation or
 * galaxy products, each ordered newest execution time first, and each list then replaces the rows
 * of its grid.
 */
package kd.bos.mc.version;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.utils.DateUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * DESC : 标准云版本记录维护界面
 */
public class VersionRecordPlugin extends AbstractFormPlugin {

    /**
     * Key of the data center combo; propertyChanged reacts only to changes of this field.
     */
    private static final String DC_COMBO = "datacenter";


    /**
     * 分录: 金蝶客户版本
     */
    private static final String ENTRY_CUS_VERSION_KD = "entryentity2";

    /**
     * 分录: 客户版本
     */
    private static final String ENTRY_CUS_VERSION_OTHER = "entryentity3";


    /**
     * 分录: 拆分宇宙产品版本
     */
    private static final String ENTRY_SEP_COSMIC_VERSION = "entryentity212";
    /**
     * 分录: 拆分星座产品版本
     */
    private static final String ENTRY_SEP_CONSTELLATION_VERSION = "entryentity21";

    /**
     * 分录: 拆分多语言产品版本
     */
    private static final String ENTRY_SEP_LANG_VERSION = "entryentity211";

    /**
     * 空间: BOS-版本历史记录[cosmic_bos-框架层]
     * 字段： 版本号
     */
    private static final String BOS_HISTORY_VERSION = "textfield6";

    /**
     * 空间: BOS-版本历史记录[cosmic_bos-框架层]
     * 字段： 执行时间
     */
    private static final String BOS_HISTORY_EXECUTE_TIME = "textfield7";


    /**
     * 空间: BIZ-版本历史记录[cosmic_biz-业务层]
     * 字段： 版本号
     */
    private static final String BIZ_HISTORY_VERSION = "textfield61";
    /**
     * 空间: BIZ-版本历史记录[cosmic_biz-业务层]
     * 字段： 执行时间
     */
    private static final String BIZ_HISTORY_EXECUTE_TIME = "textfield71";

    //KD 客户
    /**
     * 空间: 金蝶客户版本
     * 字段： 补丁编码/补丁名称
     */
    private static final String CUS_KD_PRODUCT_NUMBER = "textfield62";

    /**
     * 空间: 金蝶客户版本
     * 字段： 补丁版本
     */
    private static final String CUS_KD_PRODUCT_VERSION = "textfield9";

    /**
     * 空间: 金蝶客户版本
     * 字段： 更新时间
     */
    private static final String CUS_KD_UPDATE_TIME = "textfield72";

    // 客户
    /**
     * 空间: 客户版本
     * 字段： 补丁编码/补丁名称
     */
    private static final String CUS_PRODUCT_NUMBER = "textfield63";

    /**
     * 空间: 客户版本
     * 字段： 补丁版本
     */
    private static final String CUS_PRODUCT_VERSION = "textfield8";

    /**
     * 空间: 客户版本
     * 字段： 更新时间
     */
    private static final String CUS_UPDATE_TIME = "textfield73";

    /**
     * 空间: 拆分星座版本
     * 字段：补丁编码/补丁名称
     */
    private static final String CONSTELLATION_PRODUCT_NUMBER = "textfield621";

    /**
     * 空间: 拆分星座版本
     * 字段：补丁版本
     */
    private static final String CONSTELLATION_PRODUCT_VERSION = "textfield91";

    /**
     * 空间: 拆分星座版本
     * 字段：更新时间
     */
    private static final String CONSTELLATION_UPDATE_TIME = "textfield721";

    /**
     * 空间: 拆分星座版本
     * 字段：补丁类型
     */
    private static final String CONSTELLATION_PATCH_TYPE = "patchtype2";

    /**
     * 空间: 拆分宇宙版本
     * 字段：补丁编码/补丁名称
     */
    private static final String COSMIC_PRODUCT_NUMBER = "textfield6212";

    /**
     * 空间: 拆分宇宙版本
     * 字段：补丁版本
     */
    private static final String COSMIC_PRODUCT_VERSION = "textfield912";

    /**
     * 空间: 拆分宇宙版本
     * 字段：更新时间
     */
    private static final String COSMIC_UPDATE_TIME = "textfield7212";

    /**
     * 空间: 拆分宇宙版本
     * 字段：补丁类型
     */
    private static final String COSMIC_PATCH_TYPE = "patchtype1";



    /**
     * 空间: 拆分多语言版本
     * 字段：补丁编码/补丁名称
     */
    private static final String LANG_PRODUCT_NUMBER = "textfield6211";

    /**
     * 空间: 拆分多语言版本
     * 字段：补丁版本
     */
    private static final String LANG_PRODUCT_VERSION = "textfield911";

    /**
     * 空间: 拆分多语言版本
     * 字段：更新时间
     */
    private static final String LANG_UPDATE_TIME = "textfield7211";

    /**
     * 拆分产品编码
     */
    private static Set<String> existSepProduct = getSepProducts();

    /**
     * Runs once, when the class loads, to fill the static existSepProduct. A later change to the
     * system parameter is not seen while the class stays loaded.
     */
    private static Set<String> getSepProducts() {

        String productsStr = "cosmic_taxc,cosmic_imc,cosmic_scm,cosmic_bamp,cosmic_isc,cosmic_qing,cosmic_pmgt,cosmic_bdmaster," +
                "cosmic_tmc,cosmic_epbc,cosmic_hr,cosmic_ai,cosmic_bos,cosmic_pccs,cosmic_drp,cosmic_qmc,cosmic_fi," +
                "cosmic_mmc,cosmic_mpscmm,cosmic_scmre,cosmic_scmc";
        // The fixed codes are split on commas without trimming, so the literal must not contain
        // spaces.
        Set<String>  products = new HashSet<>(Arrays.asList(productsStr.split(",")));


        String sepProductList = SystemParam.getSepProductList();
        // A null or empty parameter adds nothing; otherwise each comma-separated code is trimmed,
        // so "a, b" adds "a" and "b".
        if(StringUtils.isNotEmpty(sepProductList)){
            Set<String> collect = Arrays.stream(sepProductList.split(",")).map(String::trim).collect(Collectors.toSet());
            products.addAll(collect);
        }
        return products;
    }

    /**
     * 是否金蝶产品
     */
    private Predicate<DynamicObject> defaultISV = (obj)-> "kingdee".equals(obj.getString("isv"));

    /**
     * 是否多语言
     */
    private Predicate<DynamicObject> isSepLang = (obj)-> "3.2".equals(obj.getString("formatver")) || PatchXmlUtil.isLangProdName(obj.getString("productnumber"));


    /**
     * Sorts by executetime descending. A record with no executetime is given the current time, so
     * it sorts ahead of every record that has a past time.
     */
    private Comparator<DynamicObject> oderByExcTime = Comparator.comparing(obj->Optional.ofNullable(obj.getDate("executetime")).orElseGet(Date::new), Comparator.reverseOrder());

    /**
     * Only cosmic_biz is dropped from the split cosmic list by this; cosmic_bos, being in the
     * split product set, stays there when its isv is kingdee.
     */
    private Predicate<DynamicObject> isCosmicBiz = o -> "cosmic_biz".equals(o.getString("productnumber"));

    /**
     * 是拆分产品
     */
    private Predicate<DynamicObject> isSepProduct = (obj)->existSepProduct.contains(Optional.ofNullable(obj.getString("productnumber")).orElse("")) ||
            PatchXmlUtil.isSepFormatVersion(obj.getString("formatver"));

    /**
     * 是基础组件产品：即业务组件，框架组件 cosmic_biz, cosmic_bos
     */
    private Predicate<DynamicObject> standardProduct = (obj) -> "cosmic_biz".equals(obj.getString("productnumber")) || "cosmic_bos".equals(obj.getString("productnumber"));


    /**
     * 是星座旗舰 region=constellation
     */
    private Predicate<DynamicObject> isConstellation = (obj) -> "constellation".equals(obj.getString("region"));

    /**
     * 是星空旗舰
     */
    private Predicate<DynamicObject> isGalaxy = (obj) -> obj.getString("productnumber").startsWith("galaxy");

    /**
     * Builds combo items from the values of the "idNameMap" custom parameter, using each name as
     * both caption and value. The Long ids are not used, since setVersion later looks the id up by
     * name. A missing or empty map yields an empty list.
     */
    private List<ComboItem> initComboItem() {
        Map<Long, String> idNameMap = (Map<Long, String>)this.getView().getFormShowParameter().getCustomParam("idNameMap");
        if (MapUtils.isEmpty(idNameMap)) {
            return new ArrayList<>();
        }
        List<ComboItem> items = new ArrayList<>(idNameMap.size());
        for (Map.Entry<Long, String> entry : idNameMap.entrySet()) {
            items.add(new ComboItem(new LocaleString(entry.getValue()), entry.getValue()));
        }
        // A Collator for Locale.CHINA orders names by Chinese collation rules rather than raw char
        // codes, so the first item, which afterCreateNewData selects, follows that order.
        items.sort(new Comparator<ComboItem>() {
            Collator instance  = Collator.getInstance(Locale.CHINA);
            @Override
            public int compare(final ComboItem o1, final ComboItem o2) {
                return instance.compare(o1.getValue(), o2.getValue());
            }
        });
        return items;
    }

    /**
     * Fills the combo and, when it has items, selects the first and loads its versions; with no
     * items no versions are loaded.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化数据中心下拉
        ComboEdit datacenter = this.getControl(DC_COMBO);
        List<ComboItem> items = initComboItem();
        datacenter.setComboItems(items);
        if (!items.isEmpty()) {
            String firstDCName = items.get(0).getValue();
            this.getModel().setValue(DC_COMBO, firstDCName);
            setVersion(firstDCName);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        if (DC_COMBO.equals(property.getName())) {
            // Only the first change record is read; its new value is the selected data center
            // name.
            ChangeData changeSet = e.getChangeSet()[0];
            String dcName = (String)changeSet.getNewValue();
            setVersion(dcName);
        }
    }

    private void setVersion(String dcName) {
        // A null or empty name, such as a cleared combo, leaves the grids as they are.
        if (StringUtils.isEmpty(dcName)) {
            return;
        }
        long dcId = DataCenterService.getDCId(dcName);
        setCurrentVersion(dcId);
    }

    /**
     * 设置当前版本
     * @param dcId 数据中心ID
     */
    private void setCurrentVersion(long dcId) {
        // All five lists below are filtered from this one collection, and the filters are not
        // exclusive. For example, a Kingdee, non-split, non-language record with region
        // "constellation" and a product number other than cosmic_biz or cosmic_bos matches both
        // the Kingdee customer and the constellation filters.
        DynamicObjectCollection currentVersions = VersionRecordService.getCurrentVersions(dcId);
        //  是否存在注册星空旗舰产品，如果存在,更改tab名为星空版本
        updateTabNameToGalaxy(currentVersions);

        // 金蝶客户版本
        List<DynamicObject> kdCustomVersions = filterKdCustomVersions(currentVersions);
        // 客户产品版本
        List<DynamicObject> customVersions = filterCustomVersions(currentVersions);
        // 拆分宇宙产品版本
        List<DynamicObject> cosmicVersion = filterCosmicVersion(currentVersions);
        // 拆分多语言产品版本
        List<DynamicObject> sepLangVersion = filterSepLangVersion(currentVersions);
        // 拆分星座产品版本
        List<DynamicObject> sepConstellationVersion = filterConstellationVersion(currentVersions);

        // 展示在界面
        setKdCustomFiledView(kdCustomVersions);
        setCustomFiledView(customVersions);
        setCosmicFiledView(cosmicVersion);
        setSepLangFiledView(sepLangVersion);
        setConstellationFiledView(sepConstellationVersion);
    }

    private void setSepLangFiledView(List<DynamicObject> sepLangVersions) {
        setFieldView(sepLangVersions, ENTRY_SEP_LANG_VERSION,LANG_PRODUCT_NUMBER,
                LANG_PRODUCT_VERSION,LANG_UPDATE_TIME);
    }

    /**
     * The constellation and cosmic grids use the overload that also fills a patch type column; the
     * language and customer grids have none.
     */
    private void setConstellationFiledView(List<DynamicObject> sepConstellationVersions) {
        setFieldView(sepConstellationVersions, ENTRY_SEP_CONSTELLATION_VERSION,CONSTELLATION_PRODUCT_NUMBER,
                CONSTELLATION_PRODUCT_VERSION,CONSTELLATION_PATCH_TYPE,CONSTELLATION_UPDATE_TIME);

    }

    private void setCosmicFiledView(List<DynamicObject> sepCosmicVersions) {
        setFieldView(sepCosmicVersions, ENTRY_SEP_COSMIC_VERSION,COSMIC_PRODUCT_NUMBER,
                COSMIC_PRODUCT_VERSION,COSMIC_PATCH_TYPE,COSMIC_UPDATE_TIME);
    }

    private void setKdCustomFiledView(List<DynamicObject> kdCustomVersions) {
        setFieldView(kdCustomVersions, ENTRY_CUS_VERSION_KD, CUS_KD_PRODUCT_NUMBER,
                CUS_KD_PRODUCT_VERSION, CUS_KD_UPDATE_TIME);
    }

    private void setCustomFiledView(List<DynamicObject> customVersions) {
        setFieldView(customVersions, ENTRY_CUS_VERSION_OTHER, CUS_PRODUCT_NUMBER,
                CUS_PRODUCT_VERSION, CUS_UPDATE_TIME);
    }

    /**
     * Clears the grid's rows, then adds one row per version in list order with product number,
     * display name, patch type label and formatted execution time. updateView is also called on
     * the empty path so that cleared rows disappear from the screen.
     */
    private void setFieldView(List<DynamicObject> versions,  String entryName, String  numberField,
                              String  versionField, String  patchTypeField, String  updateTimeField) {
        DynamicObjectCollection entryEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
        entryEntities.clear();

        if (versions.isEmpty()) {
            this.getView().updateView(entryName);
            return;
        }

        for (DynamicObject version : versions) {
            DynamicObject dynamicObject = entryEntities.addNew();
            dynamicObject.set(numberField, version.getString("productnumber"));
            dynamicObject.set(versionField, displayNameWrapper.getDisplayName(version));
            // The patch type text comes from formatver, e.g. "3.1" gives the emergency patch
            // label.
            dynamicObject.set(patchTypeField, parsePatchType(version.getString("formatver")));
            dynamicObject.set(updateTimeField, getExecuteTime(version));
        }

        this.getView().updateView(entryName);
    }

    /**
     * Same as the overload above, without the patch type column.
     */
    private void setFieldView(List<DynamicObject> versions,  String entryName, String  numberField,
                              String  versionField,  String  updateTimeField) {
        DynamicObjectCollection entryEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
        entryEntities.clear();

        if (versions.isEmpty()) {
            this.getView().updateView(entryName);
            return;
        }

        for (DynamicObject version : versions) {
            DynamicObject dynamicObject = entryEntities.addNew();
            dynamicObject.set(numberField, version.getString("productnumber"));
            dynamicObject.set(versionField, displayNameWrapper.getDisplayName(version));
            dynamicObject.set(updateTimeField, getExecuteTime(version));
        }

        this.getView().updateView(entryName);
    }

    /**
     *  获取最新版本过滤
     * @param currentVersions 最新的版本
     * @param  filter   过滤条件
     * @return<code>List<DynamicObject></code>  过滤后的最新版本
     */
    private  List<DynamicObject> filterVersions(DynamicObjectCollection currentVersions, Function<DynamicObjectCollection, List<DynamicObject>> filter) {
        // The lambdas passed in stream the captured currentVersions rather than their parameter,
        // which is the same collection here.
        return filter.apply(currentVersions);
    }

    /**
     * 获取金蝶客户版本
     */
    private List<DynamicObject> filterKdCustomVersions(DynamicObjectCollection currentVersions) {
        // Keeps Kingdee records that are not split products, not cosmic_biz or cosmic_bos, and not
        // language records (formatver "3.2" or a language product name).
        return filterVersions(currentVersions,vs ->currentVersions.stream()
                // 默认isv 为金蝶， 且非拆分产品
                .filter(defaultISV.and(isSepProduct.negate()))
                // 非基础
                .filter(standardProduct.negate())
                // 非多语言版本
                .filter(isSepLang.negate())
                .sorted(oderByExcTime)
                .collect(Collectors.toList()));
    }

    /**
     * 获取客户版本
     */
    private List<DynamicObject> filterCustomVersions(DynamicObjectCollection currentVersions) {
        // Keeps non-Kingdee, non-split records other than cosmic_biz and cosmic_bos. Unlike the
        // Kingdee list, it does not drop language records, and the language list takes only
        // Kingdee records, so a non-Kingdee language record shows here.
        return filterVersions(currentVersions,vs ->currentVersions.stream()
                // 默认isv 为非金蝶， 且非拆分产品
                .filter(defaultISV.negate().and(isSepProduct.negate()))
                // 非基础
                .filter(standardProduct.negate())
                .sorted(oderByExcTime)
                .collect(Collectors.toList()));
    }

    /**
     * 获取拆分宇宙产品版本
     */
    private List<DynamicObject> filterCosmicVersion(DynamicObjectCollection currentVersions) {
        // Keeps Kingdee split products except cosmic_biz, constellation-region, galaxy-prefixed
        // and language records. For example, a Kingdee cosmic_fi record with no region that is not
        // a language record lands here.
        return filterVersions(currentVersions,vs ->currentVersions.stream()
                // 默认isv 为金蝶， 且为拆分产品
                .filter(defaultISV.and(isSepProduct))
                // 非业务组件 cosmic_biz
                .filter(isCosmicBiz.negate())
                // 非星座
                .filter(isConstellation.negate())
                // 非星空
                .filter(isGalaxy.negate())
                // 非多语言
                .filter(isSepLang.negate())
                .sorted(oderByExcTime)
                .collect(Collectors.toList()));
    }

    /**
    * 获取拆分星座（含星空）产品版本
    */
    private List<DynamicObject> filterConstellationVersion(DynamicObjectCollection currentVersions) {
        // Unlike the cosmic filter, this does not require a split product: any Kingdee record with
        // region "constellation" or a product number starting with "galaxy" qualifies unless it is
        // a language record.
        return filterVersions(currentVersions,vs ->currentVersions.stream()
                // 默认isv 为金蝶， 星座或星空产品， 非多语言产品
                .filter(defaultISV.and(isConstellation.or(isGalaxy)).and(isSepLang.negate()))
                .sorted(oderByExcTime)
                .collect(Collectors.toList()));
    }

    /**
    * 获取拆分多语言产品版本
    */
    private List<DynamicObject> filterSepLangVersion(DynamicObjectCollection currentVersions) {
        // Any Kingdee language record qualifies, whether or not it is a split product.
        return filterVersions(currentVersions,vs ->currentVersions.stream()
                .filter(defaultISV.and(isSepLang))
                .sorted(oderByExcTime)
                .collect(Collectors.toList()));
    }

    private String getExecuteTime(DynamicObject object) {
        // A missing executetime shows as an empty string instead of a "yyyy-MM-dd HH:mm:ss" value.
        return Objects.isNull(object.getDate("executetime"))? "": DateUtils.formatDate(object.getDate("executetime"), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Maps formatver "3.1" to the emergency patch label and "3.0" to the standard patch label; any
     * other value, including "3.2", yields an empty string.
     */
    private String parsePatchType(String formatVer) {
        switch (formatVer) {
            case "3.1":
                return ResManager.loadKDString("紧急补丁", "VersionRecordPlugin_0", "bos-mc-formplugin");
            case "3.0":
                return ResManager.loadKDString("标准补丁", "VersionRecordPlugin_1", "bos-mc-formplugin");
            default:
                return "";
        }
    }

    /**
     * Renames tab page "tabpageap4" of tab "tabap" when at least one Kingdee, non-language record
     * has a product number starting with "galaxy", the same records that join the constellation
     * grid. When none matches, the caption is left untouched.
     */
    private  void updateTabNameToGalaxy(DynamicObjectCollection currentVersions){
        boolean galaxy = currentVersions.stream()
                .anyMatch(defaultISV
                        .and(isGalaxy)
                        .and(isSepLang.negate()));

        if (!galaxy) {
            return;
        }

        Tab tab = this.getControl("tabap");
        List<Control> items = tab.getItems();
        for (Control item : items) {
            if (item instanceof TabPage && StringUtils.equals(item.getKey(), "tabpageap4")) {
                TabPage tabPage = (TabPage)item;
                tabPage.setText(new LocaleString(ResManager.loadKDString("星空旗舰分应用版本", "VersionRecordPlugin_2", "bos-mc-formplugin")));
            }
        }
    }

    /**
     * Shared display-name rule for the version column of every grid.
     */
    private static DisplayNameWrapper<DynamicObject> displayNameWrapper = (dc)-> displayName(dc);

    private static String displayName(final DynamicObject o) {
        // Falls back to the version field when displayname is null or empty, e.g. displayname ""
        // with version "5.0" shows "5.0".
        return StringUtils.isEmpty(o.getString("displayname")) ? o.getString("version") : o.getString("displayname");
    }
}

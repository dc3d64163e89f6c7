/*
 * Drives an audit-log detail form that lets the user drill from a logged business record down
 * through its entries, entry lines, sub-entries and sub-entry lines, using the JSON change record
 * stored on the log row. setBillData loads the log row, puts the change record and the entity id
 * into the page cache and fills the one tree grid. entryRowClick and the breadcrumb click handler
 * then read the cached dot-separated path key and rebuild the grid for the chosen level. Each
 * rebuild deletes the grid rows, creates new ones and writes status, path key, field name, before
 * and after values into them. The issame checkbox, through change and propertyChanged, narrows the
 * grid to changed or expandable rows or restores the full list, and entryGridBindData colours the
 * status cells.
 */
package kd.bos.mc.auditlog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 日志详情插件
 */
public class AduitLogDetailPlugin extends AbstractFormPlugin
    implements RowClickEventListener, EntryGridBindDataListener {

  /**
   * Key of the single tree grid that every level reuses; each drill-down or breadcrumb click
   * empties it and refills it.
   */
  private static final String TREEENTRYENTITY = "treeentryentity";
  /**
   * Entity from which setBillData loads the log row, using the pkId passed in the form's custom
   * parameters.
   */
  private static final String BOS_ADUIT_LOG_VIEW = "mc_audit_log";
  /** 操作记录 */
  private static final String MODIFYCONTENT_TAG = "modifycontent_tag";
  /** 操作记录主键 */
  private static final String PKID = "pkId";
  /**
   * JSON key of a changed item's name; for entry and sub-entry lines it is split on the dot, with
   * the first part used as the entity display name and the second as the line number.
   */
  private static final String MODIFY_FIELD_NAME = "c";
  private static final String MODIFY_KEY = "k";
  /**
   * JSON key of a line's add or delete flag: "+" is shown as added and "-" as deleted, and
   * anything else keeps the current status text.
   */
  private static final String MODIFY_FLAG = "f";
  /**
   * Keys of the new and old value inside a field-change object; they are copied to the after-value
   * and before-value grid columns when not blank.
   */
  private static final String NEW_VALUE = "n";
  private static final String OLD_VALUE = "o";
  /**
   * Separator of the path key; each dot adds one level, so the number of dot-separated parts
   * decides which view entryRowClick builds.
   */
  private static final String POINT = ".";
  private static final String DEL = "-";
  /** 字段名 */
  private static final String FIELDNAME = "fieldname";
  private static final String ADUIT_LOG_DETAIL_PLUGIN_0 = "AduitLogDetailPlugin_0";
  /** bos-mc-formplugin */
  private static final String BOS_MC_FORMPLUGIN = "bos-mc-formplugin";
  /** modifyContent */
  private static final String MODIFY_CONTENT = "modifyContent";
  private static final String ADUIT_LOG_DETAIL_PLUGIN_1 = "AduitLogDetailPlugin_1";
  private static final String ADUIT_LOG_DETAIL_PLUGIN_2 = "AduitLogDetailPlugin_2";
  /** 详情 */
  private static final String ADUIT_LOG_DETAIL_PLUGIN_3 = "AduitLogDetailPlugin_3";
  /**
   * Shared status text written into each row's status cell; the row builders overwrite it before
   * or while writing rows, so a row that sets no status of its own gets whatever an earlier row or
   * method left here, starting from the modified text.
   */
  private String statusText = ResManager.loadKDString("● 修改", ADUIT_LOG_DETAIL_PLUGIN_0,
      BOS_MC_FORMPLUGIN, new Object[0]);
  /**
   * Breadcrumb controls shown and hidden together with the matching level labels (entryentity,
   * entryentityline, subentryentity, subentryentityline) as the user moves down and back up.
   */
  private static final String LEVEL1_KEY = "l1";
  private static final String LEVEL2_KEY = "l2";
  private static final String LEVEL3_KEY = "l3";
  private static final String LEVEL4_KEY = "l4";
  private static final String BILL = "bill";
  private static final String ENTRYENTITY = "entryentity";
  private static final String SUBENTRYENTITY = "subentryentity";
  private static final String ENTRYENTITYLINE = "entryentityline";
  private static final String SUBENTRYENTITYLINE = "subentryentityline";
  /**
   * Checkbox field; when true, change() narrows the grid to rows whose values differ or that can
   * be expanded.
   */
  private static final String ISSAME = "issame";
  private static final String KEY_ENTRY_ROW = "key";
  private static final String STATUS = "status";
  private static final String TEXT = "text";
  /**
   * Value of the "next" column that marks a row as expandable; entryRowClick ignores clicks on
   * rows without it and change() keeps such rows.
   */
  private static final String SEP = ">";
  /**
   * Grid columns for the old and new value of a field change.
   */
  private static final String BEFORE_VALUE = "bv";
  private static final String AFTER_VALUE = "av";
  private static final String KEY_WORKFLOW_INFO = "workflowinfo";

    /**
     * Fills the grid with the top-level changes of the log record as soon as the form's data is
     * created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        setBillData();
    }


    /**
     * Drills down one level from the clicked row: it takes that row's path key, counts its
     * dot-separated parts and rebuilds the grid for entry lines (one part), an entry line's fields
     * (two), a sub-entry's lines (three) or a sub-entry line's fields (four). The key and status
     * of the clicked row are cached first, so the breadcrumb handlers and propertyChanged can
     * rebuild the same level later.
     */
    @Override
  public void entryRowClick(RowClickEvent evt) {
    RowClickEventListener.super.entryRowClick(evt);
    int row = evt.getRow();
    // Checkbox value read before the grid is rebuilt; the field-level branches use it to filter
    // the new rows at once.
    boolean issame = (boolean) this.getModel().getValue(ISSAME);
    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
    // Only rows marked ">" can be expanded; a click on a plain field row leaves the grid as it is.
    String nextFlag = entryEntity.get(row).getString("next");
    if (nextFlag == null || !nextFlag.equals(SEP)) {
      return;
    }
    getView().setVisible(true, new String[] {LEVEL1_KEY, ENTRYENTITY});
    Map<String, Object> text = new HashMap<>(16);
    String name = entryEntity.get(row).getString(FIELDNAME);
    String key = entryEntity.get(row).getString(KEY_ENTRY_ROW);
    // Cached so breadcrumb clicks and checkbox toggles know the current level; the status is
    // cached for field rows, which reuse the clicked row's status text.
    this.getPageCache().put(KEY_ENTRY_ROW, key);
    String status = entryEntity.get(row).getString(STATUS);
    this.getPageCache().put(STATUS, status);
    text.put(TEXT, new LocaleString(name));

    // 实体元数据
    String entityId = this.getPageCache().get("entityId");
    // Metadata of the logged business entity, used to recognise entry properties and to turn field
    // keys into display names.
    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);

    // key值不带 . 号说明行只有单据信息
    if (!key.contains(POINT)) {
      // The changed-only filter is hidden at this level because the rows listed here are entry
      // lines, which carry no before and after values.
      getView().setVisible(false, new String[] {ISSAME});
      // 只有分录字段才能展开
      IDataEntityProperty currentKeyEntity = dataEntityType.findProperty(key);
      // A top-level key that is not an entry property (for example a plain field) cannot be
      // drilled into, so the method returns before touching the grid.
      if (!(currentKeyEntity instanceof EntryProp)) {
        return;
      }
      // 分录信息
      getView().updateControlMetadata("entryentity", text);
      // 解析操作记录
      String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
      // Parsed into a LinkedHashMap so the changes are listed in the order the JSON record stores
      // them.
      LinkedHashMap<String, Object> modifyContentMap =
          JSON.parseObject(
              modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {}, new Feature[0]);
      // <key,value>
      Iterator<Map.Entry<String, Object>> modifyContentEntrySet =
          modifyContentMap.entrySet().iterator();
      List<JSONObject> list = new ArrayList<>();
      // Finds the list of changed lines stored under the clicked entry key; if the key is absent
      // the list stays empty and the grid ends up with no rows.
      while (modifyContentEntrySet.hasNext()) {
        Map.Entry<String, Object> next = modifyContentEntrySet.next();
        if (next.getKey().equals(key)) {
          list = (List<JSONObject>) next.getValue();
        }
      }

      // 先删除行
      this.getModel().deleteEntryData(TREEENTRYENTITY);
      // 加行
      this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
      // 获取当前的分区，再setname
      DynamicObjectCollection currentEntryEntity =
          this.getModel().getEntryEntity(TREEENTRYENTITY);
      // One grid row per changed entry line; the row's path becomes the entry key plus the line
      // number taken from the line's name.
      for (int i = 0; i < list.size(); i++) {
        DynamicObject target = currentEntryEntity.get(i);
        // Status comes from the line's own flag; a line with neither "+" nor "-" keeps whatever
        // status text the previous line or method left.
        if ("+".equals(list.get(i).get(MODIFY_FLAG))) {
          // 新增行
          statusText = ResManager.loadKDString("● 新增", "AduitLogDetailPlugin_4", BOS_MC_FORMPLUGIN, new Object[0]);
        } else if (DEL.equals(list.get(i).get(MODIFY_FLAG))) {
          // 删除
          statusText = ResManager.loadKDString("● 删除", "AduitLogDetailPlugin_5", BOS_MC_FORMPLUGIN, new Object[0]);
        }

        // The line name has the form "EntityName.seq", so for "Items.3" split[1] is "3" and the
        // row key becomes, say, "entries.3"; a name without a dot would leave no split[1].
        String[] split = list.get(i).getString(MODIFY_FIELD_NAME).split("\\.");
        StringBuilder localeEntityName = new StringBuilder(list.get(i).getString(MODIFY_FIELD_NAME));
        target.set(STATUS, statusText);
        target.set(KEY_ENTRY_ROW, key + POINT + split[1]);
        target.set(FIELDNAME, localeEntityName);
        target.set("next", SEP);
      }

    } else if (key.split("\\.").length == 2) {
      // 分录界面
      getView().setVisible(true, new String[] {ISSAME});
      // Shows the entry-line breadcrumb and labels it with the clicked line's name.
      getView().setVisible(true, new String[] {LEVEL2_KEY, ENTRYENTITYLINE});
      getView().updateControlMetadata(ENTRYENTITYLINE, text);

      String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
      LinkedHashMap<String, Object> modifyContentMap =
          JSON.parseObject(
              modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {}, new Feature[0]);
      Iterator<Map.Entry<String, Object>> modifyContentEntrySet =
          modifyContentMap.entrySet().iterator();
      JSONObject modifyEntryEntityLine = new JSONObject();
      // Walks the list under the entry key (first path part) and picks the line whose sequence
      // matches the second path part; if several match, the last one wins, and if none match the
      // empty object yields no rows.
      while (modifyContentEntrySet.hasNext()) {
        Map.Entry<String, Object> next = modifyContentEntrySet.next();
        if (next.getKey().equals(key.split("\\.")[0])) {
          List<JSONObject> list = (List<JSONObject>) next.getValue();
          for (JSONObject jo : list) {
            // 匹配分录行
            if (jo.get(MODIFY_FIELD_NAME).toString().split("\\.")[1].equals(key.split("\\.")[1])) {
              modifyEntryEntityLine = jo;
            }
          }
        }
      }

      // Each remaining key of the line is either a changed field (a map with old and new values)
      // or a sub-entry (a list of changed sub-entry lines).
      Iterator<Map.Entry<String, Object>> modifyEntryEntityLineSet = modifyEntryEntityLine.entrySet().iterator();
      // 先删除行
      this.getModel().deleteEntryData(TREEENTRYENTITY);
      List<Map<String, Object>> list = new ArrayList<>();
      List<Map<String, Object>> containsSubEntryEntityList = new ArrayList<>();
      // 填充内容
      while (modifyEntryEntityLineSet.hasNext()) {
        Map<String, Object> map = new LinkedHashMap<>();
        Map.Entry<String, Object> next = modifyEntryEntityLineSet.next();
        String k = next.getKey();
        Object value = next.getValue();
        // Skips bookkeeping keys (flag, name, key and workflow info) so only fields and
        // sub-entries become rows.
        if (MODIFY_FLAG.equals(k) || MODIFY_FIELD_NAME.equals(k) || MODIFY_KEY.equals(k)||KEY_WORKFLOW_INFO.equals(k)) {
          continue;
        }
        // Sub-entries are collected separately and appended after the plain fields, so field rows
        // come first and expandable sub-entry rows follow.
        if (value instanceof List) {
          map.put(k, value);
          containsSubEntryEntityList.add(map);
        } else {
          map.put(k, value);
          list.add(map);
        }
      }
      // Merges the two lists; each element is a one-entry map, so row i later reads its key and
      // value through the first map entry.
      list.addAll(containsSubEntryEntityList);
      int size = list.size();
      // With nothing to list no rows are created, leaving the grid empty after the delete above.
      if (size > 0) {
        // 加行
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, size);
        // 获取当前的分区，再setname
        DynamicObjectCollection currentEntryEntity =
            this.getModel().getEntryEntity(TREEENTRYENTITY);
        // Lookup from any language's display name of an entity to its localized name, used to show
        // sub-entry names in the current language.
        Map<String, LocaleString> entryEntityNames = this.getEntryEntityNames();
        for (int i = 0; i < size; i++) {
          DynamicObject target = currentEntryEntity.get(i);
          Map.Entry<String, Object> next = list.get(i).entrySet().iterator().next();
          String fieldName = next.getKey();
          // 分录/子分录
          if (next.getValue() instanceof List) {
            // A sub-entry row takes its added or deleted status from the first changed sub-entry
            // line in its list.
            List<Map<String, Object>> v = (List<Map<String, Object>>) next.getValue();
            // 新增/删除行
            if ("+".equals(v.get(0).get(MODIFY_FLAG))) {
              // 新增行
              statusText = ResManager.loadKDString("● 新增", "AduitLogDetailPlugin_4", BOS_MC_FORMPLUGIN, new Object[0]);
            } else if (DEL.equals(v.get(0).get(MODIFY_FLAG))) {
              // 删除
              statusText = ResManager.loadKDString("● 删除", "AduitLogDetailPlugin_5", BOS_MC_FORMPLUGIN, new Object[0]);
            }
            target.set(STATUS, statusText);
            // Sub-entry row path: the entry-line path plus the sub-entry key, for example
            // "entries.3" becomes "entries.3.subs".
            target.set(KEY_ENTRY_ROW, key + POINT + next.getKey());
            // 分录名字修改
            String[] split = v.get(0).get(MODIFY_FIELD_NAME).toString().split("\\.");
            // Shows only the localized sub-entry name, dropping the line number that follows the
            // dot.
            StringBuilder localeEntityName = this.getEntityLocaleNames(entryEntityNames, split);
            target.set(FIELDNAME, localeEntityName);
            target.set("next", SEP);
          } else {
            Map<String, Object> v = (Map<String, Object>) next.getValue();
            // Field rows inside an entry line reuse the status of the line row that was clicked.
            statusText = status;
            target.set(STATUS, statusText);
            // Display name from metadata, falling back to the name stored in the change record
            // when the field is not found.
            String localeFieldName = this.getLocaleFieldName(dataEntityType, fieldName, v);
            // The field name is written in both branches; the old value is copied only when it is
            // present and not blank.
            if (v.get(OLD_VALUE) != null) {
              target.set(FIELDNAME, localeFieldName);
              if (StringUtils.isNotBlank(v.get(OLD_VALUE))) {
                target.set(BEFORE_VALUE, v.get(OLD_VALUE));
              }
            } else {
              target.set(FIELDNAME, localeFieldName);
            }
            // A blank new value leaves the after-value cell unset.
            if (StringUtils.isNotBlank(v.get(NEW_VALUE))) {
              target.set(AFTER_VALUE, v.get(NEW_VALUE));
            }
          }
        }
      }
      // Applies the changed-only filter right away when the checkbox is already ticked.
      if (issame) {
          change();
      }
    } else if (key.split("\\.").length == 3) {
      // 子分录界面
      getView().setVisible(false, new String[] {ISSAME});
      // Sub-entry level: lists the changed lines of one sub-entry; the changed-only filter is
      // hidden because these rows carry no values.
      getView().setVisible(true, new String[] {LEVEL3_KEY, SUBENTRYENTITY});
      getView().updateControlMetadata(SUBENTRYENTITY, text);
      this.getModel().deleteEntryData(TREEENTRYENTITY);
      String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
      LinkedHashMap<String, Object> modifyContentMap =
          JSON.parseObject(
              modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {}, new Feature[0]);
      Iterator<Map.Entry<String, Object>> modifyContentEntrySet =
          modifyContentMap.entrySet().iterator();
      // 分录行的对应的子分录
      List subEntryEntity = new ArrayList<>();
      // Same entry-line lookup as the two-part case, then takes the list stored under the
      // sub-entry key (third path part); if nothing matches, the list stays empty and no rows are
      // added.
      while (modifyContentEntrySet.hasNext()) {
        Map.Entry<String, Object> next = modifyContentEntrySet.next();
        if (next.getKey().equals(key.split("\\.")[0])) {
          List<JSONObject> list = (List<JSONObject>) next.getValue();
          for (JSONObject jo : list) {
            // 匹配分录行
            if (jo.get(MODIFY_FIELD_NAME).toString().split("\\.")[1].equals(key.split("\\.")[1])) {
              subEntryEntity = (List) jo.get(key.split("\\.")[2]);
            }
          }
        }
      }

      Map<String, LocaleString> entryEntityNames = this.getEntryEntityNames();
      // 加行
      this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, subEntryEntity.size());
      DynamicObjectCollection currentEntryEntity =
          this.getModel().getEntryEntity(TREEENTRYENTITY);
      // 行数填充
      for (int i = 0; i < subEntryEntity.size(); i++) {
        // Each sub-entry line object is scanned for its name key; only that key writes into the
        // row, other keys are ignored here.
        DynamicObject target = currentEntryEntity.get(i);
        for (Map.Entry<String, Object> next :
            ((JSONObject) subEntryEntity.get(i)).entrySet()) {
          String k = next.getKey();
          Object v = next.getValue();
          // The line name, for example "SubItems.1", gives both the displayed name and the line
          // number used in the row path.
          if (MODIFY_FIELD_NAME.equals(k)) {
            String[] split = v.toString().split("\\.");
            // The shown name includes the line number, e.g. a localized "SubItems.1".
            StringBuilder localeEntityName = this.getEntityLocaleNamesWithSeq(entryEntityNames, split);
            // Here status always comes from the line's own flag, with the modified text used for
            // any flag other than "+" or "-".
            statusText = (String) ((JSONObject) subEntryEntity.get(i)).get(MODIFY_FLAG);
            if ("+".equals(statusText)) {
              // 新增行
              statusText = ResManager.loadKDString("● 新增", "AduitLogDetailPlugin_4", BOS_MC_FORMPLUGIN, new Object[0]);
            } else if (DEL.equals(statusText)) {
              // 删除
              statusText = ResManager.loadKDString("● 删除", "AduitLogDetailPlugin_5", BOS_MC_FORMPLUGIN, new Object[0]);
            } else {
              // 修改
              statusText = ResManager.loadKDString("● 修改", "AduitLogDetailPlugin_6", BOS_MC_FORMPLUGIN, new Object[0]);
            }
            target.set(STATUS, statusText);
            // Row path gets the sub-entry line number appended, for example "entries.3.subs"
            // becomes "entries.3.subs.1".
            target.set(KEY_ENTRY_ROW, key + POINT + split[1]);
            target.set(FIELDNAME, localeEntityName);
            target.set("next", SEP);
          }
        }
      }
    } else if (key.split("\\.").length == 4) {
      // 子分录行界面
      getView().setVisible(true, new String[] {ISSAME});
      // Sub-entry line level: lists field changes of one sub-entry line, with the changed-only
      // filter available again.
      getView().setVisible(true, new String[] {LEVEL4_KEY, SUBENTRYENTITYLINE});
      getView().updateControlMetadata(SUBENTRYENTITYLINE, text);
      this.getModel().deleteEntryData(TREEENTRYENTITY);
      String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
      LinkedHashMap<String, Object> modifyContentMap =
          JSON.parseObject(
              modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {}, new Feature[0]);
      Iterator<Map.Entry<String, Object>> modifyContentEntrySet =
          modifyContentMap.entrySet().iterator();
      // Walks entry list, entry line and sub-entry list in turn, matching the second and fourth
      // path parts against line numbers; the last match at each level wins.
      JSONObject subEntryEntityLine = new JSONObject();
      while (modifyContentEntrySet.hasNext()) {
        Map.Entry<String, Object> next = modifyContentEntrySet.next();
        if (next.getKey().equals(key.split("\\.")[0])) {
          List<JSONObject> list = (List<JSONObject>) next.getValue();
          for (JSONObject jo : list) {
            // 匹配分录行
            if (jo.get(MODIFY_FIELD_NAME).toString().split("\\.")[1].equals(key.split("\\.")[1])) {
              List<JSONObject> subEntryEntity = (List) jo.get(key.split("\\.")[2]);
              for (JSONObject j : subEntryEntity) {
                if (j.get(MODIFY_FIELD_NAME)
                    .toString()
                    .split("\\.")[1]
                    .equals(key.split("\\.")[3])) {
                  subEntryEntityLine = j;
                }
              }
            }
          }
        }
      }

      // Each non-bookkeeping key of the sub-entry line becomes one field row; nested lists are not
      // expected at this depth and are cast as field objects.
      Iterator<Map.Entry<String, Object>> modifySubEntryEntityLineIt = subEntryEntityLine.entrySet().iterator();
      List<Map<String, Object>> list = new ArrayList<>(subEntryEntityLine.size());
      while (modifySubEntryEntityLineIt.hasNext()) {
        Map<String, Object> map = new LinkedHashMap<>();
        Map.Entry<String, Object> next = modifySubEntryEntityLineIt.next();
        String k = next.getKey();
        Object value = next.getValue();
        // Drops bookkeeping keys in the same way as at the entry-line level.
        if (MODIFY_FLAG.equals(k) || MODIFY_FIELD_NAME.equals(k) || MODIFY_KEY.equals(k)||KEY_WORKFLOW_INFO.equals(k)) {
          continue;
        }
        map.put(k, value);
        list.add(map);
      }

      // 加行
      this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
      // 获取当前的分区，再setname
      DynamicObjectCollection currentEntryEntity =
          this.getModel().getEntryEntity(TREEENTRYENTITY);
      // Fills one row per field change, writing the display name and any non-blank old and new
      // values.
      for (int i = 0; i < list.size(); i++) {
        DynamicObject target = currentEntryEntity.get(i);

        Map.Entry<String, Object> next = list.get(i).entrySet().iterator().next();
        String fieldName = next.getKey();
        JSONObject j = (JSONObject) next.getValue();
        // Display name comes from the business entity metadata, falling back to the name stored in
        // the change record.
        String localeFieldName = this.getLocaleFieldName(dataEntityType, fieldName, j);
        if (j.get(OLD_VALUE) != null) {
          target.set(FIELDNAME, localeFieldName);
          if (StringUtils.isNotBlank(j.get(OLD_VALUE))) {
            target.set(BEFORE_VALUE, j.get(OLD_VALUE));
          }
        } else {
          target.set(FIELDNAME, localeFieldName);
        }
        if (StringUtils.isNotBlank(j.get(NEW_VALUE))) {
          target.set(AFTER_VALUE, j.get(NEW_VALUE));
        }
        // Field rows reuse the status of the sub-entry line row that was clicked.
        statusText = status;
        target.set(STATUS, statusText);
      }
      // Filters right away when changed-only is ticked.
      if (issame) {
        change();
      }
    }
    // Refreshes the grid once after whichever level was rebuilt; an early return above skips this.
    getView().updateView(TREEENTRYENTITY);
  }

  /**
   * Works out a field row's label: the name stored in the change record by default, the property's
   * localized display name when the property has one, and, for a property without a display name
   * whose key contains "_tag", the display name of the key cut before "_tag" formatted as a detail
   * label; for "remark_tag" it looks up "remark". A key unknown to the metadata keeps the stored
   * name.
   */
  private String getLocaleFieldName(
      MainEntityType dataEntityType, String fieldName, Map<String, Object> v) {
    String localeFieldName = (String) v.get(MODIFY_FIELD_NAME);
    IDataEntityProperty findProperty = dataEntityType.findProperty(fieldName);
    if (findProperty != null) {
      LocaleString displayName = findProperty.getDisplayName();
      if (displayName == null) {
        // 没有显示名时,去掉_tag后缀再查找字段
        // _otherendorseentry_flexfield_tag
        int end = fieldName.toLowerCase().indexOf("_tag");
        // The position is found on the lower-cased key but applied to the original; both strings
        // have the same length, so the cut is at the same place.
        if (end != -1) {
          fieldName = fieldName.substring(0, end);
          findProperty = dataEntityType.findProperty(fieldName);
          if (findProperty != null) {
            // Uses the localized "%s_详情" pattern with the base field's display name.
            localeFieldName = String.format(ResManager.loadKDString("%s_详情", "AduitLogDetailPlugin_3", BOS_MC_FORMPLUGIN, new Object[0]), findProperty.getDisplayName().getLocaleValue());
          }
        }
      } else {
        localeFieldName = displayName.getLocaleValue();
      }
    }

    return localeFieldName;
  }

  /**
   * Handles breadcrumb clicks that move back up to a level: the record itself, the entry, the
   * entry line or the sub-entry, each rebuilding the grid from the cached path key.
   */
  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control source = (Control) evt.getSource();
    // Checkbox value read before the rebuild so the record and entry-line levels can reapply the
    // filter.
    boolean issame = (boolean) this.getModel().getValue(ISSAME);
    switch (source.getKey()) {
      // Record level: setBillData clears the cached path, so propertyChanged later treats the grid
      // as the top level.
      case BILL:
        getView().setVisible(true, new String[] {ISSAME});
        this.setBillData();
        if (issame) {
            this.change();
        }

        break;
      // Entry level lists lines without values, so the changed-only filter is hidden.
      case ENTRYENTITY:
        getView().setVisible(false, new String[] {ISSAME});
        this.updateEntryEntity();
        break;
      // Sub-entry level also lists lines only, so the filter is hidden here too.
      case SUBENTRYENTITY:
        getView().setVisible(false, new String[] {ISSAME});
        this.updateSubEntryEntity();
        break;
      // Entry-line level shows field values again, so the filter is shown and reapplied if ticked.
      case ENTRYENTITYLINE:
        getView().setVisible(true, new String[] {ISSAME});
        this.updateEntryEntityLine();
        if (issame) {
          change();
        }
        break;
        // The sub-entry line breadcrumb is registered for clicks but has no case, so clicking it
        // changes nothing.
        default:
    }
  }

  /**
   * Rebuilds the entry level from the first part of the cached path, listing each changed line of
   * that entry with a localized "Name.seq" label and a two-part path.
   */
  private void updateEntryEntity() {
    String key = this.getPageCache().get(KEY_ENTRY_ROW);
    // Hides every breadcrumb below the entry level, since the user has moved back up.
    getView()
        .setVisible(
            false,
            new String[] {
              LEVEL2_KEY, ENTRYENTITYLINE, LEVEL3_KEY, SUBENTRYENTITYLINE, LEVEL4_KEY, SUBENTRYENTITY
            });
    this.getModel().deleteEntryData(TREEENTRYENTITY);
    String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
    LinkedHashMap<String, Object> modifyContentMap =
        JSON.parseObject(
            modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {}, new Feature[0]);
    Iterator<Map.Entry<String, Object>> modifyContentIt = modifyContentMap.entrySet().iterator();
    List<JSONObject> list = new ArrayList<>();
    while (modifyContentIt.hasNext()) {
      Map.Entry<String, Object> next = modifyContentIt.next();
      // Only the first path part is used, so this works from any deeper level.
      if (next.getKey().equals(key.split("\\.")[0])) {
        list = (List<JSONObject>) next.getValue();
      }
    }

    // Lookup from any language's display name to the localized name.
    Map<String, LocaleString> entryEntityNames = this.getEntryEntityNames();
    // 加行
    this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
    // 获取当前的分区，再setname
    DynamicObjectCollection currentEntryEntity =
        this.getModel().getEntryEntity(TREEENTRYENTITY);
    for (int i = 0; i < list.size(); i++) {
      DynamicObject target = currentEntryEntity.get(i);
      if ("+".equals(list.get(i).get(MODIFY_FLAG))) {
        // 新增行
        statusText = ResManager.loadKDString("● 新增", "AduitLogDetailPlugin_4", BOS_MC_FORMPLUGIN, new Object[0]);
      } else if (DEL.equals(list.get(i).get(MODIFY_FLAG))) {
        // 删除
        statusText = ResManager.loadKDString("● 删除", "AduitLogDetailPlugin_5", BOS_MC_FORMPLUGIN, new Object[0]);
      }

      target.set(STATUS, statusText);
      // Each line's name "Name.seq" gives the localized entity name and the sequence for the new
      // path.
      String[] keyArr = key.split("\\.");
      String[] split = list.get(i).get(MODIFY_FIELD_NAME).toString().split("\\.");
      String localeEntityName = split[0];
      LocaleString localeEntiyObject = entryEntityNames.get(localeEntityName);
      if (localeEntiyObject != null) {
          localeEntityName = localeEntiyObject.getLocaleValue();
      }
      // Overwrites the cached path on each pass, so after the loop it names the last line listed.
      this.getPageCache().put(KEY_ENTRY_ROW, keyArr[0] + POINT + split[1]);
      target.set(KEY_ENTRY_ROW, keyArr[0] + POINT + split[1]);
      // Label joins the localized entity name and the line number, for example "Items.3".
      Object beforeAndAfter = localeEntityName + POINT + split[1];
      target.set(FIELDNAME, beforeAndAfter);
      target.set("next", SEP);
    }
    getView().updateView(TREEENTRYENTITY);
  }

    /**
     * Builds a map from every language's text of every entity's display name to that entity's
     * LocaleString, so a name stored in the change record in any language resolves to the current
     * locale. If two entities share a text, the one iterated later replaces the earlier.
     */
    private Map<String, LocaleString> getEntryEntityNames() {
        String entityId = this.getPageCache().get("entityId");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        Map<String, LocaleString> entryEntityNames = new HashMap<>(16);
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            // Every locale value is added as a key, not just the current language's.
            Collection<String> values = entry.getValue().getDisplayName().values();
            for (String value : values) {
                entryEntityNames.put(value, entry.getValue().getDisplayName());
            }
        }
        return entryEntityNames;
    }

  /**
   * Rebuilds the entry-line level from the first two parts of the cached path, listing field
   * changes first and sub-entries after them, in the same way as the two-part branch of
   * entryRowClick.
   */
  private void updateEntryEntityLine() {
    String key = this.getPageCache().get(KEY_ENTRY_ROW);
    // With a two-part cached path the grid is treated as already showing this entry line, so
    // nothing is rebuilt.
    if (key.split("\\.").length == 2) {
      return;
    }
    String status = this.getPageCache().get(STATUS);
    // Hides the sub-entry breadcrumbs because the user has moved back up to the entry line.
    getView().setVisible(false, new String[] {LEVEL3_KEY, SUBENTRYENTITYLINE, LEVEL4_KEY, SUBENTRYENTITY});
    String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
    LinkedHashMap<String, Object> modifyContentMap =
        JSON.parseObject(
            modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {}, new Feature[0]);
    Iterator<Map.Entry<String, Object>> modifyContenIt = modifyContentMap.entrySet().iterator();
    JSONObject modifyEntryEntityLine = new JSONObject();
    while (modifyContenIt.hasNext()) {
      Map.Entry<String, Object> next = modifyContenIt.next();
      if (next.getKey().equals(key.split("\\.")[0])) {
        List<JSONObject> list = (List<JSONObject>) next.getValue();
        for (JSONObject jo : list) {
          // 匹配分录行
          if (jo.get(MODIFY_FIELD_NAME).toString().split("\\.")[1].equals(key.split("\\.")[1])) {
            modifyEntryEntityLine = jo;
          }
        }
      }
    }
    Iterator<Map.Entry<String, Object>> modifyEntryEntityLineSet = modifyEntryEntityLine.entrySet().iterator();
    // 先删除行
    this.getModel().deleteEntryData(TREEENTRYENTITY);
    // Plain field changes are gathered here and sub-entries in the second list, which is appended
    // afterwards so expandable rows come last.
    List<Map<String, Object>> modifyEntryEntityLineList = new ArrayList<>();
    List<Map<String, Object>> containsSubEntryEntityList = new ArrayList<>();
    while (modifyEntryEntityLineSet.hasNext()) {
      Map<String, Object> map = new LinkedHashMap<>();
      Map.Entry<String, Object> next = modifyEntryEntityLineSet.next();
      String k = next.getKey();
      Object value = next.getValue();
      if (MODIFY_FLAG.equals(k) || MODIFY_FIELD_NAME.equals(k) || MODIFY_KEY.equals(k)||KEY_WORKFLOW_INFO.equals(k)) {
        continue;
      }
      if (value instanceof List) {
        map.put(k, value);
        containsSubEntryEntityList.add(map);
      } else {
        map.put(k, value);
        modifyEntryEntityLineList.add(map);
      }
    }

    // 实体元数据
    String entityId = this.getPageCache().get("entityId");

    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
    Map<String, LocaleString> entryEntityNames = this.getEntryEntityNames();
    // Sub-entry rows follow the field rows, matching the order entryRowClick builds.
    modifyEntryEntityLineList.addAll(containsSubEntryEntityList);
    // 加行
    this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, modifyEntryEntityLineList.size());
    // 获取当前的分区，再setname
    DynamicObjectCollection currentEntryEntity =
        this.getModel().getEntryEntity(TREEENTRYENTITY);
    for (int i = 0; i < modifyEntryEntityLineList.size(); i++) {
      DynamicObject target = currentEntryEntity.get(i);
      Map.Entry<String, Object> next = modifyEntryEntityLineList.get(i).entrySet().iterator().next();

      if (next.getValue() instanceof List) {
        // Sub-entry row: status from its first line's flag, localized entity name and a three-part
        // path.
        List<Map<String, Object>> v = (List<Map<String, Object>>) next.getValue();
        if ("+".equals(v.get(0).get(MODIFY_FLAG))) {
          // 新增行
          statusText = ResManager.loadKDString("● 新增", "AduitLogDetailPlugin_4", BOS_MC_FORMPLUGIN, new Object[0]);
        } else if (DEL.equals(v.get(0).get(MODIFY_FLAG))) {
          // 删除
          statusText = ResManager.loadKDString("● 删除", "AduitLogDetailPlugin_5", BOS_MC_FORMPLUGIN, new Object[0]);
        }
        target.set(STATUS, statusText);
        String[] keyArr = key.split("\\.");
        // Resets the cache to the two-part key of the entry line now on screen.
        this.getPageCache().put(KEY_ENTRY_ROW, keyArr[0] + POINT + keyArr[1]);
        StringBuilder localeEntityName = this.getEntityLocaleNames(entryEntityNames, v.get(0).get(MODIFY_FIELD_NAME).toString().split("\\."));
        // Row path is the two-part entry-line path plus the sub-entry key, e.g. "entries.3.subs".
        target.set(KEY_ENTRY_ROW, keyArr[0] + POINT + keyArr[1] + POINT + next.getKey());
        target.set(FIELDNAME, localeEntityName);
        target.set("next", SEP);
      } else {
        Map<String, Object> v = (Map<String, Object>) next.getValue();
        // Uses the two-argument lookup, which gives null for fields unknown to the metadata or
        // without a display name, so such rows get no label.
        String localeFieldName = this.getLocaleFieldName(dataEntityType, next.getKey());
        statusText = status;
        target.set(STATUS, statusText);
        if (v.get(OLD_VALUE) != null) {
          target.set(FIELDNAME, localeFieldName);
          if (StringUtils.isNotBlank(v.get(OLD_VALUE))) {
            target.set(BEFORE_VALUE, v.get(OLD_VALUE));
          }
        } else {
          target.set(FIELDNAME, localeFieldName);
        }
        if (StringUtils.isNotBlank(v.get(NEW_VALUE))) {
          target.set(AFTER_VALUE, v.get(NEW_VALUE));
        }
      }
    }
    getView().updateView(TREEENTRYENTITY);
  }

  /**
   * Rebuilds the sub-entry level from the first three parts of the cached path, listing each
   * changed sub-entry line with its status and a four-part path.
   */
  private void updateSubEntryEntity() {
    getView().setVisible(false, new String[] {LEVEL4_KEY, SUBENTRYENTITYLINE});
    this.getModel().deleteEntryData(TREEENTRYENTITY);
    String key = this.getPageCache().get(KEY_ENTRY_ROW);
    String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
    LinkedHashMap<String, Object> modifyContentMap =
        JSON.parseObject(
            modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {}, new Feature[0]);
    Iterator<Map.Entry<String, Object>> modifyContentIt = modifyContentMap.entrySet().iterator();
    // Stays empty when no entry line matches, which leaves the grid with no rows.
    List subEntryEntity = new ArrayList<>();
    while (modifyContentIt.hasNext()) {
      Map.Entry<String, Object> next = modifyContentIt.next();
      if (next.getKey().equals(key.split("\\.")[0])) {
        List<JSONObject> list = (List<JSONObject>) next.getValue();
        for (JSONObject jo : list) {
          // 匹配分录行
          if (jo.get(MODIFY_FIELD_NAME).toString().split("\\.")[1].equals(key.split("\\.")[1])) {
            // The third path part names the sub-entry list inside the matched entry line.
            subEntryEntity = (List) jo.get(key.split("\\.")[2]);
          }
        }
      }
    }
    Map<String, LocaleString> entryEntityNames = this.getEntryEntityNames();
    // 加行
    this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, subEntryEntity.size());
    DynamicObjectCollection currentEntryEntity =
        this.getModel().getEntryEntity(TREEENTRYENTITY);
    // 行数填充
    for (int i = 0; i < subEntryEntity.size(); i++) {
      DynamicObject target = currentEntryEntity.get(i);
      for (Map.Entry<String, Object> next :
          ((JSONObject) subEntryEntity.get(i)).entrySet()) {
        String k = next.getKey();
        Object v = next.getValue();
        if (MODIFY_FIELD_NAME.equals(k)) {
          statusText = (String) ((JSONObject) subEntryEntity.get(i)).get(MODIFY_FLAG);
          if ("+".equals(statusText)) {
            // 新增行
            statusText = ResManager.loadKDString("● 新增", "AduitLogDetailPlugin_4", BOS_MC_FORMPLUGIN, new Object[0]);
          } else if (DEL.equals(statusText)) {
            // 删除
            statusText = ResManager.loadKDString("● 删除", "AduitLogDetailPlugin_5", BOS_MC_FORMPLUGIN, new Object[0]);
          } else {
            // 修改
            statusText = ResManager.loadKDString("● 修改", "AduitLogDetailPlugin_6", BOS_MC_FORMPLUGIN, new Object[0]);
          }
          // Unlike the three-part branch of entryRowClick, the label here is the entity name
          // without the line number.
          StringBuilder localeEntityName = this.getEntityLocaleNames(entryEntityNames, v.toString().split("\\."));
          target.set(STATUS, statusText);
          String[] keys = key.split("\\.");
          // Path example: cached "entries.3.subs.2" and line name "SubItems.1" give
          // "entries.3.subs.1"; the cached path must have at least three parts.
          target.set(KEY_ENTRY_ROW, keys[0] + POINT + keys[1] + POINT + keys[2] + POINT + v.toString().split("\\.")[1]);
          target.set(FIELDNAME, localeEntityName);
          target.set("next", SEP);
        }
      }
    }
    getView().updateView(TREEENTRYENTITY);
  }

  /**
   * Loads the log row named by the pkId form parameter and fills the grid with the record's
   * top-level changes: plain field changes with before and after values and expandable entry rows.
   * It must run before the other builders, because it puts the entity id and the change record
   * into the page cache that they all read.
   */
  private void setBillData() {
    // Clearing the cached path marks the record level; propertyChanged checks for null to decide
    // to rebuild through this method.
    this.getPageCache().remove(KEY_ENTRY_ROW);
    // 操作记录主键
    Object pkId = getView().getFormShowParameter().getCustomParam(PKID);
    // The log row supplies the logged entity's number and name and the JSON change record.
    DynamicObject logObject = BusinessDataServiceHelper.loadSingle(pkId, BOS_ADUIT_LOG_VIEW);
    String entityId = logObject.getString("bizobjnumber");
    LocaleString bizObjName = new LocaleString(logObject.getString("bizobjname"));

    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);

    // Cached for getEntryEntityNames and entryRowClick, which look up metadata by this id.
    this.getPageCache().put("entityId", entityId);
    Map<String, Object> name = new HashMap<>(16);
    name.put(TEXT, bizObjName);
    getView().updateControlMetadata(BILL, name);
    // Hides every breadcrumb below the record level; only the record label, renamed above, stays
    // visible.
    getView()
        .setVisible(
            false,
            new String[] {
              LEVEL1_KEY,
              LEVEL2_KEY,
              LEVEL3_KEY,
              LEVEL4_KEY,
              ENTRYENTITY,
              SUBENTRYENTITY,
              ENTRYENTITYLINE,
              SUBENTRYENTITYLINE
            });
    // 单据/基本信息
    String modifyContent = logObject.getString(MODIFYCONTENT_TAG);
    // An empty or "{}" change record leaves the grid rows as they were and caches no record, so
    // drill-down has nothing to read.
    if (StringUtils.isBlank(modifyContent) || "{}".equals(modifyContent)) {
        return;
    }
    // Cached as raw JSON; each later rebuild parses it again.
    this.getPageCache().put(MODIFY_CONTENT, modifyContent);
    LinkedHashMap<String, Object> modifyContentMap =
        JSON.parseObject(
            modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {}, new Feature[0]);
    Iterator<Map.Entry<String, Object>> modifyContentIt = modifyContentMap.entrySet().iterator();
    List<Map<String, Object>> list =
        new ArrayList<>(modifyContentMap.size());
    while (modifyContentIt.hasNext()) {
      Map<String, Object> map = new LinkedHashMap<>();
      Map.Entry<String, Object> next = modifyContentIt.next();
      String key = next.getKey();
      Object value = next.getValue();
      // Bookkeeping keys at the top level are skipped and never become rows.
      if (MODIFY_FIELD_NAME.equals(key) || MODIFY_KEY.equals(key) || KEY_WORKFLOW_INFO.equals(key)) {
          continue;
      }
      // A top-level flag sets the status for rows written after it: "+" means added and any other
      // value means deleted; it produces no row of its own.
      if (MODIFY_FLAG.equals(key)) {
        if ("+".equals(value)) {
          // 新增行
          statusText = ResManager.loadKDString("● 新增", "AduitLogDetailPlugin_4", BOS_MC_FORMPLUGIN, new Object[0]);
        } else {
          // 删除
          statusText = ResManager.loadKDString("● 删除", "AduitLogDetailPlugin_5", BOS_MC_FORMPLUGIN, new Object[0]);
        }
      } else {
        // Each other key becomes a one-entry map so the row loop can read its key and value.
        map.put(key, value);
        list.add(map);
      }
    }
    // Lookup from any language's entity name to the localized one, used for entry rows.
    Map<String, LocaleString> entryEntityNames = this.getEntryEntityNames();
    // 先删除行,再加行
    this.getModel().deleteEntryData(TREEENTRYENTITY);
    this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
    DynamicObjectCollection entryEntity =
        this.getModel().getEntryEntity(TREEENTRYENTITY);
    for (int i = 0; i < list.size(); i++) {
      DynamicObject target = entryEntity.get(i);
      Map<String, Object> map = list.get(i);
      Map.Entry<String, Object> next = map.entrySet().iterator().next();
      String nextKey = next.getKey();
      String fieldName = this.getLocaleFieldName(dataEntityType, nextKey);
      // Anything that is not a map is treated as an entry, i.e. a list of changed lines whose
      // first line's name gives the entity label.
      if (!(next.getValue() instanceof Map)) {
        List<Map<String, Object>> v =
            (List<Map<String, Object>>) map.entrySet().iterator().next().getValue();
        target.set(STATUS, statusText);
        // The top-level path is the plain JSON key, with no dot, which entryRowClick later checks
        // against the entity's entry properties.
        target.set(KEY_ENTRY_ROW, nextKey);
        StringBuilder localeEntityName = this.getEntityLocaleNames(
            entryEntityNames, v.get(0).get(MODIFY_FIELD_NAME).toString().split("\\."));
        target.set(FIELDNAME, localeEntityName);
        target.set("next", SEP);
      } else {
        Map<String, Object> v = (Map<String, Object>) next.getValue();
        target.set(STATUS, statusText);
        target.set(KEY_ENTRY_ROW, nextKey);
        // Fields without a display name in the metadata fall back to the name stored in the change
        // record.
        if (fieldName == null) {
          fieldName = (String) v.get(MODIFY_FIELD_NAME);
        }
        if (v.get(OLD_VALUE) != null) {
          target.set(FIELDNAME, fieldName);
          if (StringUtils.isNotBlank(v.get(OLD_VALUE))) {
            target.set(BEFORE_VALUE, v.get(OLD_VALUE));
          }
        } else {
          target.set(FIELDNAME, fieldName);
        }
        if (StringUtils.isNotBlank(v.get(NEW_VALUE))) {
          target.set(AFTER_VALUE, v.get(NEW_VALUE));
        }
      }
    }
    getView().updateView(TREEENTRYENTITY);
  }

  /**
   * Returns the localized display name of the property with this key, or null when the property is
   * missing or has no display name; callers decide the fallback.
   */
  private String getLocaleFieldName(MainEntityType dataEntityType, String nextKey) {
    IDataEntityProperty findProperty = dataEntityType.findProperty(nextKey);
    String fieldName = null;
    if (findProperty != null && findProperty.getDisplayName() != null) {
      fieldName = findProperty.getDisplayName().getLocaleValue();
    }
    return fieldName;
  }

  /**
   * Resolves the entity part of a "Name.seq" split: for {"Items", "3"} it returns the localized
   * "Items", or "Items" itself when no entity has that display name.
   */
  private StringBuilder getEntityLocaleNames(Map<String, LocaleString> entryEntityNames, String[] splitEntityNames) {
      String entityName = splitEntityNames[0];
      StringBuilder localeEntityName = new StringBuilder(entityName);
      LocaleString localeEntityNameObject = entryEntityNames.get(entityName);
      if (localeEntityNameObject != null) {
          localeEntityName = new StringBuilder(localeEntityNameObject.getLocaleValue());
      }
      return localeEntityName;
  }

    /**
     * Same as getEntityLocaleNames but appends the line number when there is one, so {"Items",
     * "3"} gives a localized "Items.3" and {"Items"} gives just the name.
     */
    private StringBuilder getEntityLocaleNamesWithSeq(Map<String, LocaleString> entryEntityNames, String[] splitEntityNames) {
        String entityName = splitEntityNames[0];
        StringBuilder localeEntityName = new StringBuilder(entityName);
        LocaleString localeEntityNameObject = entryEntityNames.get(entityName);
        if (localeEntityNameObject != null) {
            localeEntityName = new StringBuilder(localeEntityNameObject.getLocaleValue());
        }
        // A split with one element has no line number to append.
        if (splitEntityNames.length > 1) {
            localeEntityName.append(POINT);
            localeEntityName.append(splitEntityNames[1]);
        }
        return localeEntityName;
    }

  /**
   * Rebuilds the field rows of one sub-entry line from a four-part cached path, labelling fields
   * with the names stored in the change record rather than metadata names. It does not refresh the
   * view; propertyChanged, its caller, does that.
   */
  private void updateSubEntryEntityLine() {
    String status = this.getPageCache().get(STATUS);
    String key = this.getPageCache().get(KEY_ENTRY_ROW);
    String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
    this.getModel().deleteEntryData(TREEENTRYENTITY);
    getView().setVisible(true, new String[] {ISSAME});
    getView().setVisible(true, new String[] {LEVEL4_KEY, SUBENTRYENTITYLINE});
    LinkedHashMap<String, Object> modifyContentMap =
        JSON.parseObject(
            modifyContent, new TypeReference<LinkedHashMap<String, Object>>() {}, new Feature[0]);
    Iterator<Map.Entry<String, Object>> modifyContentEntrySet =
        modifyContentMap.entrySet().iterator();
    JSONObject subEntryEntityLine = new JSONObject();
    while (modifyContentEntrySet.hasNext()) {
      Map.Entry<String, Object> next = modifyContentEntrySet.next();
      // Same three-step lookup as the four-part branch of entryRowClick, matching the second and
      // fourth path parts against line numbers.
      if (next.getKey().equals(key.split("\\.")[0])) {
        List<JSONObject> list1 = (List<JSONObject>) next.getValue();
        for (JSONObject jo : list1) {
          // 匹配分录行
          if (jo.get(MODIFY_FIELD_NAME).toString().split("\\.")[1].equals(key.split("\\.")[1])) {
            List<JSONObject> subEntryEntity = (List) jo.get(key.split("\\.")[2]);
            for (JSONObject j : subEntryEntity) {
              if (j.get(MODIFY_FIELD_NAME)
                  .toString()
                  .split("\\.")[1]
                  .equals(key.split("\\.")[3])) {
                subEntryEntityLine = j;
              }
            }
          }
        }
      }
    }

    Iterator<Map.Entry<String, Object>> modifySubEntryEntityLineIt = subEntryEntityLine.entrySet().iterator();
    List<Map<String, Object>> list = new ArrayList<>(subEntryEntityLine.size());
    while (modifySubEntryEntityLineIt.hasNext()) {
      Map<String, Object> map = new LinkedHashMap<>();
      Map.Entry<String, Object> next = modifySubEntryEntityLineIt.next();
      String k = next.getKey();
      Object value = next.getValue();
      if (MODIFY_FLAG.equals(k) || MODIFY_FIELD_NAME.equals(k) || MODIFY_KEY.equals(k)||KEY_WORKFLOW_INFO.equals(k)) {
        continue;
      }
      map.put(k, value);
      list.add(map);
    }
    // 加行
    this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
    // 获取当前的分区，再setname
    DynamicObjectCollection currentEntryEntity =
        this.getModel().getEntryEntity(TREEENTRYENTITY);
    for (int i = 0; i < list.size(); i++) {
      DynamicObject target = currentEntryEntity.get(i);
      JSONObject j =
          (JSONObject) list.get(i).entrySet().iterator().next().getValue();
      if (j.get(OLD_VALUE) != null) {
        // Field label is taken straight from the change record, without metadata lookup.
        target.set(FIELDNAME, j.get(MODIFY_FIELD_NAME));
        if (StringUtils.isNotBlank(j.get(OLD_VALUE))) {
          target.set(BEFORE_VALUE, j.get(OLD_VALUE));
        }
      } else {
        target.set(FIELDNAME, j.get(MODIFY_FIELD_NAME));
      }
      if (StringUtils.isNotBlank(j.get(NEW_VALUE))) {
        target.set(AFTER_VALUE, j.get(NEW_VALUE));
      }
      // All rows reuse the cached status of the clicked sub-entry line.
      statusText = status;
      target.set(STATUS, statusText);
    }
  }

  /**
   * Reacts only to the changed-only checkbox: ticking it filters the current grid through
   * change(), and unticking it rebuilds the full list for the level named by the cached path.
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    if (!ISSAME.equals(e.getProperty().getName())) {
        return;
    }
    // The new value is compared with Boolean true, so anything other than true restores the full
    // list.
    if (e.getChangeSet()[0].getNewValue().equals(true)) {
      // 只显示前后值不同的行
      this.change();
    } else {
      // 恢复显示全部行
      String key = this.getPageCache().get(KEY_ENTRY_ROW);
      // No cached path means the record level, which setBillData rebuilds in full.
      if (key == null) {
        this.setBillData();
      } else {
        // 单据信息
        if (!key.contains(POINT)) {
          // A top-level path with no dot is left as is and returns before the view refresh.
          return;
        }
        // Entry-line level: rebuilds the rows in record order without moving sub-entries to the
        // end and with raw names instead of localized ones.
        if (key.split("\\.").length == 2) {
          String status = this.getPageCache().get(STATUS);
          getView().setVisible(true, new String[] {ISSAME});
          String modifyContent = this.getPageCache().get(MODIFY_CONTENT);
          LinkedHashMap<String, Object> modifyContentMap =
              JSON.parseObject(
                  modifyContent,
                  new TypeReference<LinkedHashMap<String, Object>>() {},
                  new Feature[0]);
          Iterator<Map.Entry<String, Object>> modifyContentEntrySet =
              modifyContentMap.entrySet().iterator();
          JSONObject modifyEntryEntityLine = new JSONObject();
          while (modifyContentEntrySet.hasNext()) {
            Map.Entry<String, Object> next = modifyContentEntrySet.next();
            if (next.getKey().equals(key.split("\\.")[0])) {
              List<JSONObject> list1 = (List<JSONObject>) next.getValue();
              for (JSONObject jo : list1) {
                // 匹配分录行
                if (jo.get(MODIFY_FIELD_NAME)
                    .toString()
                    .split("\\.")[1]
                    .equals(key.split("\\.")[1])) {
                  modifyEntryEntityLine = jo;
                }
              }
            }
          }
          Iterator<Map.Entry<String, Object>> modifyEntryEntityLineSet = modifyEntryEntityLine.entrySet().iterator();
          // 先删除行
          this.getModel().deleteEntryData(TREEENTRYENTITY);
          // Each non-bookkeeping key becomes one row, fields and sub-entries mixed in the order
          // stored.
          List<Map<String, Object>> list =
              new ArrayList<>(modifyEntryEntityLine.size());
          // 填充内容
          while (modifyEntryEntityLineSet.hasNext()) {
            Map<String, Object> map = new LinkedHashMap<>();
            Map.Entry<String, Object> next = modifyEntryEntityLineSet.next();
            String k = next.getKey();
            Object value = next.getValue();
            if (MODIFY_FLAG.equals(k) || MODIFY_FIELD_NAME.equals(k) || MODIFY_KEY.equals(k)||KEY_WORKFLOW_INFO.equals(k)) {
                continue;
            }
            map.put(k, value);
            list.add(map);
          }

          // 加行
          this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, list.size());
          // 获取当前的分区，再setname
          DynamicObjectCollection currentEntryEntity =
              this.getModel().getEntryEntity(TREEENTRYENTITY);
          for (int i = 0; i < list.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
            Map.Entry<String, Object> next =
                list.get(i).entrySet().iterator().next();

            // Sub-entry rows keep the drill-down marker so they can still be expanded.
            if (next.getValue() instanceof List) {
              List<Map<String, Object>> v = (List<Map<String, Object>>) next.getValue();
              if ("+".equals(v.get(0).get(MODIFY_FLAG))) {
                // 新增行
                statusText = ResManager.loadKDString("● 新增", "AduitLogDetailPlugin_4", BOS_MC_FORMPLUGIN, new Object[0]);
              } else if (DEL.equals(v.get(0).get(MODIFY_FLAG))) {
                // 删除
                statusText = ResManager.loadKDString("● 删除", "AduitLogDetailPlugin_5", BOS_MC_FORMPLUGIN, new Object[0]);
              }
              target.set(STATUS, statusText);
              target.set(KEY_ENTRY_ROW, key + POINT + next.getKey());
              // Label is the raw entity part of the first line's name, e.g. "SubItems" from
              // "SubItems.1".
              target.set(FIELDNAME, v.get(0).get(MODIFY_FIELD_NAME).toString().split("\\.")[0]);
              target.set("next", SEP);
            } else {
              // Field rows use the cached status of the clicked line and the stored field name.
              Map<String, Object> v = (Map<String, Object>) next.getValue();
              statusText = status;
              target.set(STATUS, statusText);
              if (v.get(OLD_VALUE) != null) {
                target.set(FIELDNAME, v.get(MODIFY_FIELD_NAME));
                if (StringUtils.isNotBlank(v.get(OLD_VALUE))) {
                  target.set(BEFORE_VALUE, v.get(OLD_VALUE));
                }
              } else {
                target.set(FIELDNAME, v.get(MODIFY_FIELD_NAME));
              }
              if (StringUtils.isNotBlank(v.get(NEW_VALUE))) {
                target.set(AFTER_VALUE, v.get(NEW_VALUE));
              }
            }
          }

        } else if (key.split("\\.").length == 4) {
          // Three-part paths fall through with no rebuild here, and the grid is only refreshed.
          this.updateSubEntryEntityLine();
        }
      }
      // Refreshes the grid after the restore.
      getView().updateView(TREEENTRYENTITY);
    }
  }

  /**
   * Filters the current grid to rows that can be expanded or whose before and after values differ,
   * by copying those rows aside, deleting all rows and recreating them from the copies. Example: a
   * row with bv "10", av "10" and no marker is dropped, while one with bv "10", av "12" is kept.
   */
  private void change() {
    DynamicObjectCollection entryEntity =
        this.getModel().getEntryEntity(TREEENTRYENTITY);
    DynamicObjectCollection changedRows = new DynamicObjectCollection();
    for (DynamicObject dynamicObject : entryEntity) {
      Object before = dynamicObject.get(BEFORE_VALUE);
      Object after = dynamicObject.get(AFTER_VALUE);
      Object next = dynamicObject.getString("next");
      // Expandable rows are kept whatever their values; other rows are dropped when the values are
      // equal.
      if (!SEP.equals(next) && before.equals(after)) {
          continue;
      }
      changedRows.add(dynamicObject);
    }
    // When no row qualifies, the grid keeps every row instead of becoming empty.
    if (changedRows.isEmpty()) {
        return;
    }

    // 先删除行
    this.getModel().deleteEntryData(TREEENTRYENTITY);
    // 加行
    this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, changedRows.size());
    // 获取当前的分区，再setname
    DynamicObjectCollection currentEntryEntity =
        this.getModel().getEntryEntity(TREEENTRYENTITY);
    // Copies every column of each kept row into the recreated row, so the filtered grid can still
    // be drilled into.
    for (int i = 0; i < changedRows.size(); i++) {
      DynamicObject target = currentEntryEntity.get(i);
      statusText = (String) changedRows.get(i).get(STATUS);
      target.set(STATUS, statusText);
      target.set(KEY_ENTRY_ROW, changedRows.get(i).get(KEY_ENTRY_ROW));
      target.set(FIELDNAME, changedRows.get(i).get(FIELDNAME));
      target.set(BEFORE_VALUE, changedRows.get(i).get(BEFORE_VALUE));
      target.set(AFTER_VALUE, changedRows.get(i).get(AFTER_VALUE));
      target.set("next", changedRows.get(i).get("next"));
    }
    getView().updateView(TREEENTRYENTITY);
  }

  /**
   * Colours the status cell of each bound row by comparing its text with the localized added and
   * deleted strings: green for added, red for deleted and blue for anything else, including
   * modified. It also shows the "next" column only when at least one row can be expanded.
   */
  @Override
  public void entryGridBindData(EntryGridBindDataEvent e) {
    TreeEntryGrid treeEntryGrid = getControl(TREEENTRYENTITY);
    String redColor = "#E1453E";
    String greenColor = "#26B175";
    String blueColor = "#55A0F5";

        List<RowDataEntity> row = e.getRows();
        List<CellStyle> cellStyleList = new ArrayList<>();
        // 存在可展开的行时才显示next列
        boolean isExistNext = false;
        // Stops at the first expandable row; one is enough to show the column.
        for (RowDataEntity rowDataEntity : row) {
            if (">".equals(rowDataEntity.getDataEntity().get("next"))) {
                isExistNext = true;
                break;
            }
        }
        // One style per row, indexed by the row's position in the bound list.
        for (int i = 0; i < row.size(); i++) {
            // 新增行
            if (ResManager.loadKDString("● 新增", "AduitLogDetailPlugin_4", BOS_MC_FORMPLUGIN, new Object[0]).equals(row.get(i).getDataEntity().get(STATUS))) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(i);
                cellStyle.setForeColor(greenColor);
                cellStyle.setFieldKey(STATUS);
                cellStyle.setStyles();
                cellStyleList.add(cellStyle);
            } else if (ResManager.loadKDString("● 删除", "AduitLogDetailPlugin_5", BOS_MC_FORMPLUGIN, new Object[0]).equals(row.get(i).getDataEntity().get(STATUS))) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(i);
                cellStyle.setForeColor(redColor);
                cellStyle.setFieldKey(STATUS);
                cellStyle.setStyles();
                cellStyleList.add(cellStyle);
            } else {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(i);
                cellStyle.setForeColor(blueColor);
                cellStyle.setFieldKey(STATUS);
                cellStyle.setStyles();
                cellStyleList.add(cellStyle);
            }
        }
        // Applies all status colours in one call after the loop.
        treeEntryGrid.setCellStyle(cellStyleList);
        // Hides the drill-down column when no row can be expanded, for example on a field-only
        // level.
        this.getView().setVisible(isExistNext, new String[] {"next"});
  }

    /**
     * Registers this plugin for grid row clicks and data binding and for clicks on the record and
     * level breadcrumbs; these registrations let entryRowClick, click and entryGridBindData run.
     */
    @Override
    public void initialize() {
        TreeEntryGrid treeentryentity = getControl(TREEENTRYENTITY);
        treeentryentity.addRowClickListener(this);
        addClickListeners(BILL, ENTRYENTITY, ENTRYENTITYLINE, SUBENTRYENTITY, SUBENTRYENTITYLINE);
        treeentryentity.addDataBindListener(this);
    }
}

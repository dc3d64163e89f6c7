/*
 * Deprecated form plugin that declares tab-select and upload listener roles; its only member,
 * tabSelected, has an empty body.
 */
package kd.bos.mc.upgrade;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 确定升级
 */
@Deprecated
public class UpgradeDeterminePlugin extends AbstractFormPlugin
        implements TabSelectListener, UploadListener {


    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

    }

}

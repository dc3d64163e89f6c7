/*
 * Deprecated form plugin that declares the upload listener role but adds no members.
 */
package kd.bos.mc.upgrade;

import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

@Deprecated
public class MCSelfUpgradePlugin extends AbstractFormPlugin implements UploadListener {


}

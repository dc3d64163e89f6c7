package kd.bos.mc.utils;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages of patch uploads.
 */
public class UploadUtils {

    /**
     * The message telling the user why the upload of a file failed: the failure's own message.
     */
    public static String uploadExceptionAnalysis(Throwable t, String fileName) {
        return String.format(ResManager.loadKDString("补丁[%1$s]上传失败：%2$s", "UploadUtils_0", "bos-mc-formplugin"),
            fileName, Objects.toString(t.getMessage(), t.getClass().getSimpleName()));
    }
}

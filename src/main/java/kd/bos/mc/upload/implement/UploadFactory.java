package kd.bos.mc.upload.implement;

/**
 * The upload of a patch package for a cluster.
 */
public class UploadFactory {

    /**
     * The upload of the package uploaded at the url. Every cluster's patches go to the management centre's one patch
     * warehouse, a folder of this machine.
     */
    public static Upload get(long envId, String url) {
        return new WarehouseUpload(url);
    }
}

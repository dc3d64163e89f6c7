package kd.bos.mc.upload.implement;

/**
 * The upload of one patch package into the patch warehouse: its description file is parsed, its content validated,
 * it is stored in the warehouse and registered in the warehouse's release file, the pointcut hearing of each phase.
 * Closing it removes what the upload left behind.
 */
public interface Upload extends AutoCloseable {

    void execute(Pointcut pointcut);

    @Override
    void close();

    /**
     * What an upload tells of its phases; an error of any phase goes to exceptionCaught.
     */
    interface Pointcut {
        void beforeParsePatchContext();

        void beforeValidatePatchContent();

        void beforeUploadToPatchWarehouse();

        void beforeUpdateReleaseFile();

        void afterUpload();

        void exceptionCaught(Throwable throwable);
    }
}

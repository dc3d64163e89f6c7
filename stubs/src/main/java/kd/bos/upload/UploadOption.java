// Stand-in for the host platform's options of the upload dialog: title, file kinds, one or more files, where they go.
package kd.bos.upload;

public class UploadOption {
    private String title;
    private String suffix;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /** Whether several files may be chosen (the runner uploads one at a time). */
    public void setMultiple(boolean multiple) {
    }

    /** Whether uploaded files are kept in the temporary file cache (the stand-in keeps them there anyway). */
    public void setTempStorage(boolean tempStorage) {
    }

    public void setUrl(String url) {
    }
}

package de.valmebex.zeappwithdrawer.util;

import com.google.api.client.util.DateTime;

/**
 * A file or folder on Google Drive, as returned by {@link DriveServiceHelper}.
 * <p>
 * Its plain fields are what Gson writes when the holder is logged.
 */
public final class GoogleDriveFileHolder {

    private String id;
    private String name;
    private String mimeType;
    private DateTime modifiedTime;
    private Long size;

    /**
     * @return Drive id of the file.
     */
    public String getId() {
        return id;
    }

    /**
     * @param id Drive id of the file.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @param name name of the file.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param mimeType MIME type of the file.
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * @return last modification time of the file.
     */
    public DateTime getModifiedTime() {
        return modifiedTime;
    }

    /**
     * @param modifiedTime last modification time of the file.
     */
    public void setModifiedTime(DateTime modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    /**
     * @param size size of the file in bytes; null for folders.
     */
    public void setSize(Long size) {
        this.size = size;
    }
}

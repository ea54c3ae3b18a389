package com.fenvotor.saltim.db;

/**
 * Stored file of a message or broadcast post: its mime type, the thumbnail bytes, the upload url
 * and key, and where the file lies on this device. Rows are saved and loaded through
 * AttachmentDao directly.
 */
public final class Attachment {

    private static final String PDF_MIME = "application/pdf";

    private Long id;

    /** Inline file bytes of early versions; files now live at local_path. */
    private byte[] data;

    private String mime;

    private byte[] thumbnail_data;

    private String url;

    private String key;

    private Integer size;

    private String local_path;

    private String display_name;

    private Integer size_in_kb;

    private Integer num_pages;

    /** true once the upload has started or finished, false after a failed upload. */
    private Boolean sending_or_sent;

    /** Path of the picked file a broadcast post was created from. */
    private String file_path;

    public Attachment(Long id, byte[] data, String mime, byte[] thumbnail_data, String url,
            String key, Integer size, String local_path, String display_name, Integer size_in_kb,
            Integer num_pages, Boolean sending_or_sent, String file_path) {
        this.id = id;
        this.data = data;
        this.mime = mime;
        this.thumbnail_data = thumbnail_data;
        this.url = url;
        this.key = key;
        this.size = size;
        this.local_path = local_path;
        this.display_name = display_name;
        this.size_in_kb = size_in_kb;
        this.num_pages = num_pages;
        this.sending_or_sent = sending_or_sent;
        this.file_path = file_path;
    }

    public Attachment() {
    }

    public Attachment(Long id) {
        this.id = id;
    }

    /**
     * True when there is nothing to draw: no thumbnail bytes, and no local file of a PDF (a PDF
     * preview is drawn from the file itself).
     */
    public boolean hasNoImage() {
        boolean hasThumbnail = thumbnail_data != null && thumbnail_data.length > 0;
        boolean pdfWithFile = local_path != null && PDF_MIME.equals(mime);
        return !hasThumbnail && !pdfWithFile;
    }

    /**
     * A reply shows a small preview of images, videos and PDFs that have something to draw.
     */
    public boolean shouldShowReplyImagePreview() {
        if (mime == null || hasNoImage()) {
            return false;
        }
        return mime.startsWith("image/") || mime.startsWith("video/") || PDF_MIME.equals(mime);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public byte[] getThumbnail_data() {
        return thumbnail_data;
    }

    public void setThumbnail_data(byte[] thumbnail_data) {
        this.thumbnail_data = thumbnail_data;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public String getLocal_path() {
        return local_path;
    }

    public void setLocal_path(String local_path) {
        this.local_path = local_path;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public Integer getSize_in_kb() {
        return size_in_kb;
    }

    public void setSize_in_kb(Integer size_in_kb) {
        this.size_in_kb = size_in_kb;
    }

    public Integer getNum_pages() {
        return num_pages;
    }

    public void setNum_pages(Integer num_pages) {
        this.num_pages = num_pages;
    }

    public Boolean getSending_or_sent() {
        return sending_or_sent;
    }

    public void setSending_or_sent(Boolean sending_or_sent) {
        this.sending_or_sent = sending_or_sent;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    @Override
    public String toString() {
        return "Attachment{" +
                "id=" + id +
                ", mime='" + mime + '\'' +
                ", url='" + url + '\'' +
                ", size=" + size +
                ", local_path='" + local_path + '\'' +
                ", display_name='" + display_name + '\'' +
                ", sending_or_sent=" + sending_or_sent +
                ", file_path='" + file_path + '\'' +
                '}';
    }
}

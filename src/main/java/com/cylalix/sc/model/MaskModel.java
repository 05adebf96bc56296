/*
 * A plain bean holding one download-page entry, made up of a developer id, app package, content,
 * picture, download URL and creation time, all as strings.
 */
package com.cylalix.sc.model;

/**
 * app下载界面
 */
public class MaskModel {
    /**
     * developer_id
     */
    private String developer_id;

    public String getDeveloper_id() {
        return developer_id;
    }

    public void setDeveloper_id(String developer_id) {
        this.developer_id = developer_id;
    }

    /**
     * app_package, content, pic, download_url
     */
    private String app_package;
    /**
     * Content, pic and download_url are plain text and get no checks or parsing when set.
     */
    private String content;
    private String pic;
    private String download_url;
    /**
     * create_at
     */

    private String create_at;


    public String getApp_package() {
        return app_package;
    }

    public void setApp_package(String app_package) {
        this.app_package = app_package;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    /**
     * Returns the creation time exactly as stored, with no date conversion.
     */
    public String getCreate_at() {
        return create_at;
    }

    public void setCreate_at(String create_at) {
        this.create_at = create_at;
    }
}

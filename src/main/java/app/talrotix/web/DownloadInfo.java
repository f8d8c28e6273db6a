/*
 * Plain holder for the request details startDownload reads when queuing a download.
 */
package app.talrotix.web;

public final class DownloadInfo {
    public String url;
    public String mimeType;
    public String contentDisposition;
    public String userAgent;
    public String fileName;
}

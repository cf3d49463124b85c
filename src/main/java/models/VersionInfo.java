/*
 * The answer to getVersion. version_code is a float, so both 12 and 12.5 parse; the other fields,
 * both URLs included, are strings.
 */
package models;

public class VersionInfo {
    private float version_code;
    private String title;
    private String message;
    private String extra;
    private String bazaar_url;
    private String market_url;
    private String file_name;
    public float getVersionCode() { return version_code; }
    public String getTitle() { return title; }
    public String getMessage() { return message; }
    public String getExtra() { return extra; }
    public String getBazaarUrl() { return bazaar_url; }
    public String getMarketUrl() { return market_url; }
    public String getFileName() { return file_name; }
}

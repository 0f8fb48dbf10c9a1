/*
 * Plain value holder with public, mutable fields and no checks. CommunityFragment builds two of
 * these and copies the tapped one into AppUtils.configHolder, where SearchFragment reads it.
 */
package app.core.ui;

/**
 * One community service: the grid cell shows title and imageRes and reports fileName when tapped;
 * the search screen it opens reads status ("1" shows the search list), hint, description and
 * searchType.
 */
public class ConfigHolder {

    public String title, fileName, status, hint, description, searchType;
    public int imageRes;

    public ConfigHolder(String title, int imageRes, String fileName, String status, String hint, String description, String searchType) {
        this.title = title;
        this.imageRes = imageRes;
        this.fileName = fileName;
        this.status = status;
        this.hint = hint;
        this.description = description;
        this.searchType = searchType;
    }
}

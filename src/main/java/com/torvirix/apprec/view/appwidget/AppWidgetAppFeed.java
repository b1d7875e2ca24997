/*
 * Holds one app recommendation read for the widget. Each value is set once by the constructor and
 * only read back through getters, so an instance never changes after it is created.
 */
package com.torvirix.apprec.view.appwidget;

public class AppWidgetAppFeed {
  private long mnRecordId;

  private String mstrServerContext;

  private String mstrPackageName;

  private String mstrTitle;

  private String mstrCategory;

  private String mstrTeaser;

  private float mnStarRating;

  private String mstrPrice;

  /**
   * Expiry in epoch milliseconds, which the feeds manager compares with the current time to sort
   * fresh entries from expired ones.
   */
  private long mnExpiryInGmt;

  private String mstrIconUrl;

  /**
   * Local file path decoded into the widget icon, while the icon URL is passed on to the launch
   * intent.
   */
  private String mstrIconPath;

  /**
   * The argument order follows the cursor column order used by the feeds manager's query.
   */
  public AppWidgetAppFeed(long nRecordId, String strServerContext, String strPackageName, String strTitle, String strCategory, String strTeaser,
      float nStarRating, String strPrice, long nExpiryInGmt, String strIconUrl, String strIconPath) {
    super();

    mnRecordId = nRecordId;
    mstrServerContext = strServerContext;
    mstrPackageName = strPackageName;
    mstrTitle = strTitle;
    mstrCategory = strCategory;
    mstrTeaser = strTeaser;
    mnStarRating = nStarRating;
    mstrPrice = strPrice;
    mnExpiryInGmt = nExpiryInGmt;
    mstrIconUrl = strIconUrl;
    mstrIconPath = strIconPath;
  }

  public long getRecordId() {
    return mnRecordId;
  }

  public String getServerContext() {
    return mstrServerContext;
  }

  public String getPackageName() {
    return mstrPackageName;
  }

  public String getTitle() {
    return mstrTitle;
  }

  public String getCategory() {
    return mstrCategory;
  }

  public String getTeaser() {
    return mstrTeaser;
  }

  public float getStarRating() {
    return mnStarRating;
  }

  public String getPrice() {
    return mstrPrice;
  }

  public long getExpiryInGmt() {
    return mnExpiryInGmt;
  }

  public String getIconUrl() {
    return mstrIconUrl;
  }

  public String getIconPath() {
    return mstrIconPath;
  }
}

/*
 * Holds a keyed tab's header and description text, and formats the keys of a list of tabs into one
 * string.
 */
package com.torvirix.apprec.model;

import com.torvirix.common.util.ArrayMap;
import com.torvirix.common.util.KeyedObject;

public class PanoramaTabInfo extends KeyedObject {
  private String mstrHeader;
  private String mstrDescription;

  public PanoramaTabInfo(String strKey, String strHeader, String strDescription) {
    super(strKey);
    mstrHeader = strHeader;
    mstrDescription = strDescription;
  }


  public void setHeader(String strHeader) {
    mstrHeader = strHeader;
  }


  public String getHeader() {
    return mstrHeader;
  }


  public void setDescription(String strDescription) {
    mstrDescription = strDescription;
  }


  public String getDescription() {
    return mstrDescription;
  }


  /**
   * Walks the map by index, skipping null entries and null keys. Example: tabs keyed "a" and "b"
   * give "{ a b }", and an empty map gives "{ }".
   */
  public static String dumpAllTabKeys(ArrayMap<PanoramaTabInfo> amTabInfos) {
    int nItemCount = amTabInfos.size();
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    for (int i = 0; (i < nItemCount); i++) {
      PanoramaTabInfo pti = amTabInfos.get(i);
      if (pti != null) {
        String strKey = pti.getKey();
        if (strKey != null) {
          sb.append(" " + strKey);
        }
      }
    }
    sb.append(" }");
    return sb.toString();
  }
}

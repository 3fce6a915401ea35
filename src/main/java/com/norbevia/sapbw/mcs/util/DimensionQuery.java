/*
 * Bundles one request's dimension description and logon credentials into a single comparable key.
 * Both parts are built from the constructor's strings, and queries are ordered by dimension first,
 * then by logon.
 */
package com.norbevia.sapbw.mcs.util;

import com.norbevia.sapbw.mcs.cache.DimensionInfo;
import com.norbevia.sapbw.mcs.cache.LogonInfo;

class DimensionQuery implements Comparable {

  private DimensionInfo dimensionInfo;
  private LogonInfo logonInfo;

  public DimensionQuery(String serverType, String serverHost, String logonGroup,
                        String sysID,
                        String sysNo, String clientNo, String codePage,
                        String language,
                        String cube, String dimension, String hierarchy,
                        String userName, String passWord) {

    dimensionInfo = new DimensionInfo(serverType, serverHost, logonGroup, sysID, sysNo, clientNo, codePage, language, cube,
                                      dimension, hierarchy);
    logonInfo = new LogonInfo(userName, passWord);

  }

  /**
   * Compares the other query against this one, so the result is the reverse of the components' own
   * ordering. A non-DimensionQuery argument fails the cast with ClassCastException, and zero comes
   * only when both dimension and logon compare equal.
   */
  public int compareTo(Object other) {
    int ret = 0;

    DimensionQuery target = (DimensionQuery) other;

    if (0 != (ret = target.dimensionInfo.compareTo(this.dimensionInfo))) {
      return ret;
    }

    if (0 != (ret = target.logonInfo.compareTo(this.logonInfo))) {
      return ret;
    }
    return ret;
  }

  public LogonInfo getLogonInfo() {
    return logonInfo;
  }

  public DimensionInfo getDimensionInfo() {
    return dimensionInfo;
  }

}

/*
 * Static helpers converting option values to boolean and string forms, plus a blank-string test.
 */
package com.cynonex.duochang.phone.version2.AMap;

public class AMapTypeUtils {
  public static boolean sortrule2DistanceSort(Double sortrule) {
    return sortrule == 0;
  }

  public static String requireExtension2Extensions(boolean requireExtension) {
    return requireExtension ? "all" : "base";
  }

  public static boolean isEmptyOrNullString(String string) {
    // Whitespace-only input such as "   " counts as empty, as does null.
    return null == string || string.trim().length() == 0;
  }

}

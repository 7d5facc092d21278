/*
 * Holds a quota as hours left and percentage used, read by Gson from matching keys. Absent keys
 * leave 0.
 */
package privirel.ng.data;

import com.google.gson.annotations.SerializedName;

public class Quota {

  @SerializedName("hoursLeft")
  private int hoursLeft;

  @SerializedName("percentageUsed")
  private int percentageUsed;

  public int getHoursLeft() {
    return hoursLeft;
  }

  public int getPercentageUsed() {
    return percentageUsed;
  }
}

/*
 * Holds one program search hit and turns it into an upcoming Program that carries the hit's id,
 * title, times, description and channel.
 */
package privirel.ng.data;

import java.util.Date;

public class ProgramSearchResult extends SearchResult {
  private int channelId;
  private Date startTimeUTC;

  /**
   * startTimeUTC must be non-null. duration is taken as seconds: 1800 gives an end 1,800,000 ms
   * after the start. Status is always upcoming.
   */
  public Program convertToProgram() {
    Program program = new Program();
    program.setProgramId(id);
    program.setName(title);
    program.setStatus(RestProgram.ProgramStatus.upcoming);
    program.setStartTime(startTimeUTC);
    program.setEndTime(new Date(startTimeUTC.getTime() + (duration * 1000L)));
    program.setDescription(description);
    program.setChannelId(channelId);
    return program;
  }

  public int getChannelId() {
    return channelId;
  }

  public Date getStartTimeUTC() {
    return startTimeUTC;
  }

  public void setChannelId(int channelId) {
    this.channelId = channelId;
  }

  public void setStartTimeUTC(Date startTimeUTC) {
    this.startTimeUTC = startTimeUTC;
  }
}

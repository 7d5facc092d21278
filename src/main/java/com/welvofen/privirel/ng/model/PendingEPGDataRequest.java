/*
 * Holds the channel ids and time range of one EPG data request. Its equality check ignores the
 * order of channel ids, and the constructor and getters pass the same array reference through
 * without copying.
 */
package com.welvofen.privirel.ng.model;

import privirel.ng.data.TimeRange;

public class PendingEPGDataRequest {

    private int[] channelIds;
    private TimeRange timeRange;

    public PendingEPGDataRequest(int[] channelIds, TimeRange timeRange) {
        this.channelIds = channelIds;
        this.timeRange = timeRange;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact class, so a subclass instance is never equal.
        if (obj.getClass() != PendingEPGDataRequest.class) {
            return false;
        }

        PendingEPGDataRequest p = (PendingEPGDataRequest) obj;

        // Checks equal lengths, then that each id in this array appears in the other. So {1,2,3}
        // equals {3,1,2}, and {1,1,2} also equals {1,2,2}.
        if (this.channelIds != null && p.channelIds != null) {
            // Same channels in any order count as the same request
            if (channelIds.length != p.channelIds.length)
            {
                return false;
            }
            boolean equal = true;
            for (int i : channelIds) {
                boolean found = false;

                for (int j : p.channelIds) {
                    if (i == j) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    equal = false;
                    break;
                }
            }

            return equal && p.timeRange.equals(timeRange);
        }

        // Reached only when at least one array is null, so the requests are equal only if both
        // arrays are null and the time ranges match.
        return p.channelIds == channelIds && p.timeRange.equals(timeRange);
    }

    public int[] getChannelIds() {
        return channelIds;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

}

/*
 * Mutable response listing offline devices, together with a locked flag and the date the lock
 * ends.
 */
package privirel.ng.mediamorph.data;

import java.util.Date;
import java.util.List;

public class OfflineDevicesResponse {

    private List<OfflineDevice> devices;
    private boolean locked;
    /**
     * Stored and returned as the same Date instance, so changing it outside this object also
     * changes the value held here.
     */
    private Date unlockingDate;

    public List<OfflineDevice> getDevices() {
        return devices;
    }

    public Date getUnlockingDate() {
        return unlockingDate;
    }

    /**
     * A primitive, so it reads false until setLocked is called or a value is filled in.
     */
    public boolean isLocked() {
        return locked;
    }

    public void setDevices(List<OfflineDevice> devices) {
        this.devices = devices;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setUnlockingDate(Date unlockingDate) {
        this.unlockingDate = unlockingDate;
    }
}

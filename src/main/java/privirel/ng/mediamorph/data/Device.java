/*
 * Serializable device record with an int id, a MAC address string and a DeviceModel.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class Device implements Serializable {
    private int id;
    private String mac;
    private DeviceModel model;

    public int getId() {
        return id;
    }

    public String getMac() {
        return mac;
    }

    public DeviceModel getModel() {
        return model;
    }
}

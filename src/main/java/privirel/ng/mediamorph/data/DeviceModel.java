/*
 * Serializable, read-only device model. Besides the name, platform and type, it holds an
 * unknownDevice flag, a primitive that reads false unless it is assigned.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

// Model information of a device: name, platform and type
public class DeviceModel implements Serializable {
    private String name;
    private Platform platform;
    private String type;
    private boolean unknownDevice;

    public String getName() {
        return name;
    }

    public Platform getPlatform() {
        return platform;
    }

    public String getType() {
        return type;
    }

    public boolean isUnknownDevice() {
        return unknownDevice;
    }
}

/*
 * Value type for a USB device identified by three ints. equals, hashCode and toString all use the
 * same three fields, so two infos with equal ids act as one key in hash maps and sets.
 */
package usb;

public final class UsbDeviceInfo {
    private final int deviceId;
    private final int vendorId;
    private final int productId;

    public UsbDeviceInfo(int deviceId, int vendorId, int productId) {
        this.deviceId = deviceId;
        this.vendorId = vendorId;
        this.productId = productId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // instanceof is false for null, so equals(null) returns false.
        if (!(other instanceof UsbDeviceInfo)) return false;
        UsbDeviceInfo otherInfo = (UsbDeviceInfo) other;
        return deviceId == otherInfo.deviceId &&
                vendorId == otherInfo.vendorId &&
                productId == otherInfo.productId;
    }

    @Override
    public int hashCode() {
        // Example: ids 1, 2 and 3 give (1*31+2)*31+3 = 1026; large ids overflow and wrap in int
        // arithmetic, which changes the hash value but not equality.
        return (deviceId * 31 + vendorId) * 31 + productId;
    }

    @Override
    public String toString() {
        return "UsbDevice(deviceId=" + deviceId + ", vendorId=" + vendorId + ", productId=" + productId + ")";
    }
}

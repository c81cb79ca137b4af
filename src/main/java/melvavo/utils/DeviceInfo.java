/*
 * Holds one discovered device: its address, page title, host name, serial number, web URL,
 * firmware and device kind, plus the name, display name and type of the local interface it was
 * found through. The constructor sets every value once and checks none of them, so any of them may
 * be null.
 */
package melvavo.utils;

/**
 * A Velobox or SmartCube device found in the network, and the interface it was found on
 */
public class DeviceInfo {

    private final String ip;
    private final String title;
    private final String hostName;
    private final String serialNumber;
    private final String webUrl;
    private final String firmwareVersion;
    private final String deviceType;
    private final String interfaceName;
    private final String interfaceDisplayName;
    private final String interfaceType;

    /**
     * All ten arguments are Strings passed by position, so swapping two of them, such as ip and
     * hostName, still compiles; keep the order.
     */
    public DeviceInfo(String ip, String title, String hostName, String serialNumber, String webUrl,
            String firmwareVersion, String deviceType, String interfaceName, String interfaceDisplayName,
            String interfaceType) {
        this.ip = ip;
        this.title = title;
        this.hostName = hostName;
        this.serialNumber = serialNumber;
        this.webUrl = webUrl;
        this.firmwareVersion = firmwareVersion;
        this.deviceType = deviceType;
        this.interfaceName = interfaceName;
        this.interfaceDisplayName = interfaceDisplayName;
        this.interfaceType = interfaceType;
    }

    public String getIp() {
        return ip;
    }

    public String getTitle() {
        return title;
    }

    public String getHostName() {
        return hostName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getInterfaceType() {
        return interfaceType;
    }
}

/*
 * Plain holder for device details (network type, device id, screen width and height, model, system
 * version and API level), each stored through its setter from the constructor. Nothing is
 * validated or converted, so values are kept exactly as passed.
 */
package cn.m4399.operate.model;

public class DeviceInfo
{
    private String networkType;
    private String deviceId;
    /**
     * Width and height are plain ints; this class fixes no unit or orientation for them.
     */
    private int width;
    private int height;
    private String model;
    private String systemVersion;
    /**
     * Kept as text, unlike the numeric screen size.
     */
    private String apiLevel;

    public DeviceInfo(String networkType, String id, int width, int height, String model,
        String systemVersion, String apiLevel)
    {
        setNetworkType(networkType);
        setDeviceId(id);
        setWidth(width);
        setHeight(height);
        setModel(model);
        setSystemVersion(systemVersion);
        setApiLevel(apiLevel);
    }

    public String getNetworkType()
    {
        return networkType;
    }

    public void setNetworkType(String networkType)
    {
        this.networkType = networkType;
    }

    /**
     * Returns deviceId; the matching setter is setDeviceId.
     */
    public String getId()
    {
        return deviceId;
    }

    public void setDeviceId(String id)
    {
        this.deviceId = id;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public String getModel()
    {
        return model;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public String getSystemVersion()
    {
        return systemVersion;
    }

    public void setSystemVersion(String systemVersion)
    {
        this.systemVersion = systemVersion;
    }

    public String getApiLevel()
    {
        return apiLevel;
    }

    public void setApiLevel(String apiLevel)
    {
        this.apiLevel = apiLevel;
    }

    /**
     * Static and constant, so it needs no instance; toString prints it as the first entry.
     */
    public static String getPlatform()
    {
        return "Android";
    }

    @Override
    public String toString()
    {
        return "DeviceInfo: " + "[" + getPlatform() + ", " + getNetworkType() + ", " + getId()
                + ", " + getWidth() + ", " + getHeight() + ", " + getModel() + ", " + getSystemVersion()
                + ", " + getApiLevel() + "]";
    }
}

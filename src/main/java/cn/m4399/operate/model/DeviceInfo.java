package cn.m4399.operate.model;

public class DeviceInfo
{
    private String deviceName;
    private String deviceId;
    private int width;
    private int height;
    private String model;
    private String carrier;
    private String macAddress;

    public DeviceInfo(String deviceName, String id, int width, int height, String model,
        String carrier, String macAddress)
    {
        setDeviceName(deviceName);
        setDeviceId(id);
        setWidth(width);
        setHeight(height);
        setModel(model);
        setCarrier(carrier);
        setMacAddress(macAddress);
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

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

    public String getCarrier()
    {
        return carrier;
    }

    public void setCarrier(String carrier)
    {
        this.carrier = carrier;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }

    public static String getPlatform()
    {
        return "Android";
    }

    @Override
    public String toString()
    {
        return "DeviceInfo: " + "[" + getPlatform() + ", " + getDeviceName() + ", " + getId()
                + ", " + getWidth() + ", " + getHeight() + ", " + getModel() + ", " + getCarrier()
                + ", " + getMacAddress() + "]";
    }
}

package com.dallelor.TaskManager.externals;

import com.dallelor.EmbeddedHelpers.Base.EmbeddedBase;

import java.io.IOException;

/**
 * One channel of an external module, tied to its parent module and to a registry key that holds
 * its scaling range.
 */
public class ExternalChannelInfo
{
  public static final int IN = 0;
  public static final int OUT = 1;

  private final ExternalModuleInfo _externalModuleInfo;

  private final int _direction;
  private final int _channel;

  private String _channelRegKey;

  public ExternalChannelInfo(ExternalModuleInfo externalModuleInfo, int direction, int channel)
  {
    _externalModuleInfo = externalModuleInfo;

    _direction = direction;
    _channel = channel;

    // The key is built once here, for example "externals/<address>/ain2" for input channel 2, so
    // later changes to the parent address are not reflected.
    _channelRegKey = "externals/" + getAddressString() + "/";
    // Any direction other than IN is treated as an output channel and gets the "aout" prefix.
    if (IN == direction)
      _channelRegKey += "ain" + channel;
    else
      _channelRegKey += "aout" + channel;
  }

  /**
   * Get a reference to the parent external module info
   * 
   * @return A reference to the parent external module info
   */
  public ExternalModuleInfo getExternalModuleInfo()
  {
    return _externalModuleInfo;
  }

  /**
   * Calls the refresh method of the associated ExternalModuleInfo.
   * 
   * @throws IOException
   *           if there is an IO error
   */
  public void refreshDevice() throws IOException
  {
    _externalModuleInfo.refreshDevice();
  }

  /**
   * Get the external device as a string.
   * 
   * @return the hexidecimal address of the external device converted to a
   *         string
   */
  public String getAddressString()
  {
    return _externalModuleInfo.getAddressString();
  }

  /**
   * Get the external device address generally returned by the JaniOS API.
   * 
   * @return the address of the external device
   */
  public long getAddress()
  {
    return _externalModuleInfo.getAddress();
  }

  public int getChannel()
  {
    return _channel;
  }

  /**
   * Determines if the device has changed since the last time the device was
   * read.
   * 
   * @return <tt>true</tt> if the device has changed; <tt>false</tt> otherwise.
   */
  public boolean hasDeviceChanged()
  {
    return _externalModuleInfo.hasDeviceChanged();
  }

  /**
   * Get the value of an external device channel.
   * 
   * @return the value represented by the channel.
   */
  public double getValue()
  {
    // Console trace of the module address and channel on every read.
    System.out.println(_externalModuleInfo.getAddressString() + " " + _channel);

    // delegate to the external module
    return _externalModuleInfo.getValue(_direction, _channel);
  }

  /**
   * Gets the value of an external device and scales it to the register scaling
   * factors.
   * 
   * @return the scaled value
   */
  public double getScaledValue()
  {
    // get the non-scaled value
    double value = getValue();

    // get the register min and max
    double min = EmbeddedBase.BASE.m_jnioros.getRegistryDouble(_channelRegKey + "/min", 4.0);
    // Without registry entries the range defaults to 4.0 to 20.0.
    double max = EmbeddedBase.BASE.m_jnioros.getRegistryDouble(_channelRegKey + "/max", 20.0);

    // scale the value
    value = value / 65520.0 * (max - min) + min;

    return value;
  }
}

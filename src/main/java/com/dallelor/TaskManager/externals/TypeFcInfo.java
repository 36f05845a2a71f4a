package com.dallelor.TaskManager.externals;

import com.fenlavan.system.ArrayUtils;

/**
 * Class used to store information about a FC device.
 * 
 */
public class TypeFcInfo extends ExternalModuleInfo
{

  /**
   * Direction is ignored, so in and out requests for the same channel read the same bytes.
   */
  public TypeFcInfo(String addressString)
  {
    super(addressString);
  }

  /**
   * Returns the value of an input channel
   * 
   * @param direction
   *          unused for FC devices
   * @param channel
   *          - the channel on the device (1 based)
   * @return the value of the channel
   */
  @Override
  public double getValue(int direction, int channel)
  {

    // calculate the offset
    int offset = (channel - 1) * 2; // 0 based

    // Masking with 0xFFFF turns the signed 16-bit read into a range of 0 to 65535.
    double value = ArrayUtils.getShort(_deviceBlock, offset) & 0xFFFF; // treat value as unsigned
    // integer

    // return the value
    return value;
  }
}

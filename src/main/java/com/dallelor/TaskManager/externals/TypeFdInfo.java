package com.dallelor.TaskManager.externals;

import com.fenlavan.system.ArrayUtils;

/**
 * Module with four input words followed by output words in the device block.
 */
public class TypeFdInfo extends ExternalModuleInfo
{

  public TypeFdInfo(String addressString)
  {
    super(addressString);
  }

  /**
   * Returns the value of an input channel
   * 
   * @param direction
   *          the value direction (i.e. in or out val)
   * @param channel
   *          - the channel on the device (1 based)
   * @return the value of the channel
   */
  @Override
  public double getValue(int direction, int channel)
  {

    // output channels follow the four input channels
    if (ExternalChannelInfo.OUT == direction)
    {
      // Output channel 1 becomes slot 5, at byte offset 8, after the four input words.
      channel += 4;
    }

    // calculate the offset
    int offset = (channel - 1) * 2; // 0 based

    // Masking with 0xFFFF turns the signed 16-bit read into a range of 0 to 65535.
    double value = ArrayUtils.getShort(_deviceBlock, offset) & 0xFFFF; // treat value as unsigned
    // integer

    System.out.println("get FD channel " + channel + ": " + value);

    // return the value
    return value;
  }
}

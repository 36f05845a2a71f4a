package com.dallelor.TaskManager.externals;

import com.fenlavan.system.ArrayUtils;

/**
 * Module with four inputs and two outputs, in a six-word block.
 */
public class TypeFeInfo extends ExternalModuleInfo
{
  public TypeFeInfo(String addressString)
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
      System.out.println("get fe output value for channel " + channel);

      // brute-force... only two outputs so the module connection has to be
      // within 1 and 2
      channel = ((channel - 1) % 2) + 1;

      // Output 1 becomes slot 5, at byte offset 8.
      channel = channel + 4; // skip input channels
    }
    else
    {
      System.out.println("get fe input value for channel " + channel);

      // brute-force... only four inputs so the module connection has to be
      // within 1 and 4
      channel = ((channel - 1) % 4) + 1;
    }

    // calculate the offset
    int offset = (channel - 1) * 2; // 0 based

    // Masking with 0xFFFF turns the signed 16-bit read into a range of 0 to 65535.
    double value = ArrayUtils.getShort(_deviceBlock, offset) & 0xFFFF; // treat value as unsigned
    // integer

    // return the value
    return value;
  }
}

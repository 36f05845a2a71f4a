/*
 * Returns the long at offset 0 of the block read by refreshDevice, its bits reinterpreted as a
 * double, ignoring direction and channel.
 */
package com.dallelor.TaskManager.externals;

import com.fenlavan.system.ArrayUtils;

public class Type28Info extends ExternalModuleInfo
{

  public Type28Info(String addressString)
  {
    super(addressString);
  }

  @Override
  public double getValue(int direction, int channel)
  {
    long longBits = ArrayUtils.getLong(_deviceBlock, 0);

    // get the value
    double value = Double.longBitsToDouble(longBits);

    return value;
  }

}

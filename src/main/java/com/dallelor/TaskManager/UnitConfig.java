/*
 * Reads the unit model once from $Model when the class initializes and derives input and output
 * counts from it.
 */
package com.dallelor.TaskManager;

import com.dallelor.EmbeddedHelpers.Base.EmbeddedBase;

public class UnitConfig
{
     public static final int Model    = EmbeddedBase.BASE.m_jnioros.getRegistryInt( "$Model", 0 );

     /**
      * Model 412 has 4 inputs and 12 outputs, 414 has 12 and 4; any other value, including the
      * default 0, has 8 and 8.
      */
     public static final int InputCount       = Model == 412 ? 4 : (Model == 414 ? 12 : 8);
     public static final int OutputCount      = Model == 412 ? 12 : (Model == 414 ? 4 : 8);
}

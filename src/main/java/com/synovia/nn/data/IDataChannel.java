package com.synovia.nn.data;

import com.synovia.nn.math.IDataArray;

/**
 * One named channel of a dataset's samples
 */
public interface IDataChannel {
  String getName();

  /**
   * The samples [start, start + count) as a data array, one row per sample
   */
  IDataArray getData(int start, int count);
}

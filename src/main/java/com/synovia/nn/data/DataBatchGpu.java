package com.synovia.nn.data;

import com.synovia.nn.math.IDataArray;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * A batch of samples as matrices of the active back end, one per channel, which the input layers
 * and the costs read.
 */
public class DataBatchGpu {
  private Map<String, IMatrix> mChannels = new HashMap<String, IMatrix>();

  /**
   * Replaces the channels with those of the CPU batch. A 4-D array keeps its shape; a 2-D one
   * becomes {cols, 1, 1, rows}.
   */
  public void setData(DataBatchCpu batch) {
    free();
    for (String sChannel : batch.getChannels()) {
      IDataArray data = batch.getChannel(sChannel);
      int[] shape = data.shape();
      if (shape.length != 4) {
        shape = new int[] {data.getCols(), 1, 1, data.getRows()};
      }
      mChannels.put(sChannel, MatrixFactory.getFactory().createMatrix(data, shape));
    }
  }

  public IMatrix getChannel(String sChannel) {
    IMatrix m = mChannels.get(sChannel);
    if (m == null) {
      throw new IllegalArgumentException("Couldn't find the data channel: " + sChannel);
    }
    return m;
  }

  public void free() {
    for (IMatrix m : mChannels.values()) {
      m.free();
    }
    mChannels.clear();
  }
}

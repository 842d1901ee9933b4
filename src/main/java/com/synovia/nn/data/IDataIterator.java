package com.synovia.nn.data;

/**
 * Serves a dataset's samples in batches.
 */
public interface IDataIterator {
  void setBatchSize(long batchSize);

  void setAutoLoop(boolean autoLoop);

  void setShuffle(boolean shuffle);

  /**
   * Starts again from the first sample
   */
  void reset();

  /**
   * The next batch on the matrix back end, or null at the end of the data
   */
  DataBatchGpu next();

  /**
   * The next batch on the host, or null at the end of the data
   */
  DataBatchCpu nextCpu();

  void free();
}

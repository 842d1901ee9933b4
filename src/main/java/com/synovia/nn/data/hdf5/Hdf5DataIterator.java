package com.synovia.nn.data.hdf5;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataIterator;

import java.util.List;

/**
 * Serves the samples of a file's channels in order, in batches of the set size; the last batch
 * holds what is left.
 */
public class Hdf5DataIterator implements IDataIterator {
  private List<Hdf5DataChannel> mChannels;
  private int mSampleCount;
  private long mBatchSize = 128;
  private boolean mAutoLoop = false;
  /**
   * The first sample of the next batch
   */
  private int mPosition = 0;
  /**
   * The batch next() gives, reused on every call
   */
  private DataBatchGpu mCurrentBatch;

  public Hdf5DataIterator(List<Hdf5DataChannel> channels, int sampleCount) {
    mChannels = channels;
    mSampleCount = sampleCount;
  }

  @Override
  public void setBatchSize(long batchSize) {
    if (batchSize <= 0) {
      throw new IllegalArgumentException("Invalid batch size: " + batchSize);
    }
    mBatchSize = batchSize;
  }

  /**
   * With auto-loop, the batch after the last one starts again from the first sample.
   */
  @Override
  public void setAutoLoop(boolean autoLoop) {
    mAutoLoop = autoLoop;
  }

  /**
   * Batches always follow the file's order: shuffling is not offered.
   */
  @Override
  public void setShuffle(boolean shuffle) {
    if (shuffle) {
      throw new UnsupportedOperationException("HDF5 data can't be shuffled");
    }
  }

  @Override
  public void reset() {
    mPosition = 0;
  }

  /**
   * The same DataBatchGpu instance is returned on every call, so the next call replaces its
   * contents.
   */
  @Override
  public DataBatchGpu next() {
    DataBatchCpu batchCpu = nextCpu();
    if (batchCpu == null) {
      return null;
    }
    if (mCurrentBatch == null) {
      mCurrentBatch = new DataBatchGpu();
    }
    mCurrentBatch.setData(batchCpu);
    return mCurrentBatch;
  }

  @Override
  public DataBatchCpu nextCpu() {
    if (mPosition >= mSampleCount) {
      if (!mAutoLoop || mSampleCount == 0) {
        return null;
      }
      mPosition = 0;
    }

    int count = (int) Math.min(mBatchSize, mSampleCount - mPosition);
    DataBatchCpu batch = new DataBatchCpu();
    batch.beginAdd();
    for (Hdf5DataChannel channel : mChannels) {
      batch.add(channel.getName(), channel.getData(mPosition, count));
    }
    batch.endAdd();
    mPosition += count;
    return batch;
  }

  @Override
  public void free() {
    if (mCurrentBatch != null) {
      mCurrentBatch.free();
      mCurrentBatch = null;
    }
  }
}

package com.synovia.nn.data.hdf5;

import com.synovia.nn.math.IDataArray;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.proto.Adann;

import ncsa.hdf.object.h5.H5File;

/**
 * A channel of sequences: sample i has its own depth (number of steps), read from the int dataset
 * that the channel's depth information names. The channel's dataset holds the samples' steps one
 * after another, sample after sample, with no padding.
 * <p>
 * FLOAT: a step holds the values of the dimensions {width, height} (the third dimension must be
 * 1), width varying fastest. INT: a step holds one class label in [0, product of the dimensions),
 * made one-hot, so a step is {product of the dimensions, 1}.
 * <p>
 * getData shapes the samples {width, height, maxDepth, count}: step d of a sample fills depth
 * slice d, steps past the sample's depth are zeros, and steps past maxDepth are dropped.
 */
public class Hdf5DataChannelWithDepth extends Hdf5DataChannel {
  private int mMaxDepth;
  /**
   * FLOAT: the steps' values; INT: one label per step
   */
  private float[] mData;
  private int[] mDepths;
  /**
   * The index of each sample's first step in mData, counted in steps
   */
  private int[] mFirstSteps;
  private int mWidth;
  private int mHeight;

  public Hdf5DataChannelWithDepth(H5File dataFile, Adann.HDF5Database.HDF5DataChannel dataChannel, int maxDepth,
      int sampleCount) {
    super(dataChannel, sampleCount);
    if (maxDepth <= 0) {
      throw new IllegalArgumentException(String.format("Channel %s has depth, so max depth must be positive, got %d",
          getName(), maxDepth));
    }
    if (mDimensions[2] != 1) {
      throw new IllegalArgumentException(String.format("Channel %s has depth, so its third dimension must be 1",
          getName()));
    }
    mMaxDepth = maxDepth;

    int nStepValues;
    if (isInt()) {
      int[] labels = getH5IntData(dataFile, getName());
      mData = new float[labels.length];
      for (int i = 0; i < labels.length; i++) {
        mData[i] = labels[i];
      }
      nStepValues = 1;
      mWidth = mTotalDimension;
      mHeight = 1;
    } else {
      mData = getH5FloatData(dataFile, getName());
      nStepValues = mTotalDimension;
      mWidth = mDimensions[0];
      mHeight = mDimensions[1];
    }

    mDepths = getH5IntData(dataFile, mDataChannel.getDepth().getKey());
    if (mDepths.length != mSampleCount) {
      throw new IllegalArgumentException(String.format("Depths of channel %s count %d samples, expected %d",
          getName(), mDepths.length, mSampleCount));
    }
    mFirstSteps = new int[mSampleCount];
    long nSteps = 0;
    for (int i = 0; i < mSampleCount; i++) {
      if (mDepths[i] < 0) {
        throw new IllegalArgumentException(String.format("Invalid depth %d of sample %d in channel %s",
            mDepths[i], i, getName()));
      }
      mFirstSteps[i] = (int) nSteps;
      nSteps += mDepths[i];
    }
    if (nSteps * nStepValues != mData.length) {
      throw new IllegalArgumentException(String.format("Channel %s holds %d values, expected %d steps of %d",
          getName(), mData.length, nSteps, nStepValues));
    }
  }

  @Override
  public IDataArray getData(int start, int count) {
    checkSamples(start, count);

    int nStepCols = mWidth * mHeight;
    int nCols = nStepCols * mMaxDepth;
    float[] arr = new float[count * nCols];
    for (int i = 0; i < count; i++) {
      int idx = start + i;
      int nSteps = Math.min(mDepths[idx], mMaxDepth);
      if (isInt()) {
        for (int d = 0; d < nSteps; d++) {
          int label = (int) mData[mFirstSteps[idx] + d];
          if (label < 0 || label >= mTotalDimension) {
            throw new IllegalArgumentException(String.format("Invalid label %d at step %d of sample %d in channel %s",
                label, d, idx, getName()));
          }
          arr[i * nCols + d * nStepCols + label] = 1;
        }
      } else {
        System.arraycopy(mData, mFirstSteps[idx] * nStepCols, arr, i * nCols, nSteps * nStepCols);
      }
    }

    IDataArray data = MatrixFactory.getFactory().createDataArray(count, nCols, arr, 0);
    data.resize(new int[] {mWidth, mHeight, mMaxDepth, count});
    return data;
  }
}

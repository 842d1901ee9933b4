package com.synovia.nn.data.hdf5;

import com.synovia.nn.math.IDataArray;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.proto.Adann;

import ncsa.hdf.object.h5.H5File;

/**
 * A channel of fixed-size samples, read whole from the dataset named as the channel.
 * <p>
 * FLOAT: the dataset holds sampleCount samples of the channel's dimensions {width, height,
 * depth} one after another, each with width varying fastest, then height, then depth (the
 * matrices' column order); getData shapes them {width, height, depth, count}.
 * <p>
 * INT: the dataset holds one class label per sample, in [0, product of the dimensions); getData
 * gives them one-hot, shaped {product of the dimensions, count}, as the costs read labels.
 */
public class Hdf5DataChannelNoDepth extends Hdf5DataChannel {
  /**
   * FLOAT: the samples' values; INT: one label per sample
   */
  private float[] mData;

  public Hdf5DataChannelNoDepth(H5File dataFile, Adann.HDF5Database.HDF5DataChannel dataChannel, int sampleCount) {
    super(dataChannel, sampleCount);
    int nValues;
    if (isInt()) {
      int[] labels = getH5IntData(dataFile, getName());
      mData = new float[labels.length];
      for (int i = 0; i < labels.length; i++) {
        mData[i] = labels[i];
      }
      nValues = 1;
    } else {
      mData = getH5FloatData(dataFile, getName());
      nValues = mTotalDimension;
    }

    if ((long) mSampleCount * nValues != mData.length) {
      throw new IllegalArgumentException(String.format("Channel %s holds %d values, expected %d samples of %d",
          getName(), mData.length, mSampleCount, nValues));
    }
  }

  @Override
  public IDataArray getData(int start, int count) {
    checkSamples(start, count);

    if (isInt()) {
      return MatrixFactory.getFactory().createDataArray(count, 1, mData, start).unsparse(mTotalDimension);
    }

    IDataArray data = MatrixFactory.getFactory().createDataArray(count, mTotalDimension, mData, start * mTotalDimension);
    data.resize(new int[] {mDimensions[0], mDimensions[1], mDimensions[2], count});
    return data;
  }
}

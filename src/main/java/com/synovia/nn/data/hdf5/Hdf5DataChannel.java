/*
 * Reads channel data out of an HDF5 file, with a base class that holds a channel's proto
 * description, its sample count and its per-sample shape. create() returns the depth-aware
 * subclass when ProtoUtil.hasField reports the proto's depth field, and the plain subclass
 * otherwise. The two static readers look up a dataset by key, check its type class and element
 * size, read it whole, and narrow 8-byte values into 4-byte Java arrays. Once the dataset is open,
 * it is closed whether the read succeeds or throws, and failures of each step are rethrown as
 * IllegalArgumentException.
 */
package com.synovia.nn.data.hdf5;

import com.synovia.nn.data.IDataChannel;
import com.synovia.nn.data.common.DataUtil;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Datatype;
import ncsa.hdf.object.h5.H5File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for channels backed by an HDF5 file; create() picks the subclass from whether the channel's
 * proto has its depth field set.
 */
public abstract class Hdf5DataChannel implements IDataChannel {
  protected static final Logger LOG = LoggerFactory.getLogger(Hdf5DataChannel.class);
  /**
   * Number of samples in the channel; the upper bound that checkSamples enforces.
   */
  protected int mSampleCount;
  protected Adann.HDF5Database.HDF5DataChannel mDataChannel;
  protected int[] mDimensions;
  protected int mTotalDimension;

  public Hdf5DataChannel(Adann.HDF5Database.HDF5DataChannel dataChannel, int sampleCount) {
    mSampleCount = sampleCount;
    // Rebuilds the proto through its builder so the channel keeps its own message instance.
    mDataChannel = dataChannel.toBuilder().build();
    mDimensions = DataUtil.readProtoDataDimensions(mDataChannel.getDimensionsList(), 3, getName());
    // Product of all dimensions, i.e. the number of values in one sample; it starts at 1 so that,
    // for example, [28, 28, 1] gives 784.
    mTotalDimension = 1;
    for (int i : mDimensions) {
      mTotalDimension *= i;
    }
  }

  @Override
  public String getName() {
    return mDataChannel.getName();
  }

  /**
   * An INT channel holds class labels, which getData gives one-hot
   */
  protected boolean isInt() {
    return mDataChannel.getType() == Adann.HDF5Database.HDF5DataChannel.DataType.INT;
  }

  protected void checkSamples(int start, int count) {
    // Samples form the half-open range [start, start + count), and count must be positive: with
    // 100 samples, start 90 and count 10 passes, while count 11 throws.
    if (start < 0 || count <= 0 || start + count > mSampleCount) {
      throw new IllegalArgumentException(String.format("Invalid samples [%d, %d) of channel %s with %d samples",
          start, start + count, getName(), mSampleCount));
    }
  }

  public static Hdf5DataChannel create(H5File dataFile, Adann.HDF5Database.HDF5DataChannel dataChannel, int maxDepth,
      int sampleCount) {
    if (ProtoUtil.hasField(dataChannel, Adann.HDF5Database.HDF5DataChannel.DEPTH_FIELD_NUMBER)) {
      return new Hdf5DataChannelWithDepth(dataFile, dataChannel, maxDepth, sampleCount);
    }
    return new Hdf5DataChannelNoDepth(dataFile, dataChannel, sampleCount);
  }

  /**
   * Helper function for reading float array in a HDF5 file
   */
  public static float[] getH5FloatData(H5File dataFile, String sKey) {
    Dataset ds = null;
    try {
      // Lookup errors from the HDF5 library are wrapped so callers see a single exception type.
      ds = (Dataset) dataFile.get(sKey);
    } catch (Exception ex) {
      throw new IllegalArgumentException(ex);
    }

    if (ds == null) {
      throw new IllegalArgumentException("Couldn't find the H5 data channel with key: " + sKey);
    }

    // The returned id is closed in the finally block below, and only when it is non-negative.
    int dsId = ds.open();
    ds.init();

    float[] arrData = null;
    try {
      Datatype dt = ds.getDatatype();
      if (dt.getDatatypeClass() != Datatype.CLASS_FLOAT) {
        throw new IllegalArgumentException("The datatype of HDF5 data must be float");
      }

      // A 4-byte float dataset comes back from getData as float[] and is used directly.
      if (dt.getDatatypeSize() == 4) {
        try {
          arrData = (float[]) ds.getData();
        } catch (Exception ex) {
          throw new IllegalArgumentException(ex);
        }
      } else if (dt.getDatatypeSize() == 8) {
        LOG.warn(String.format("HDF5 data (key=%s) is a 8-byte floating point array. Converting into 4-byte floats", sKey));
        try {
          // For 8-byte data getData yields double[]; Guava boxes each value and narrows it with
          // floatValue, so precision beyond float is lost.
          arrData = Floats.toArray(Doubles.asList((double[]) ds.getData()));
        } catch (Exception ex) {
          throw new IllegalArgumentException(ex);
        }
      } else {
        // TODO: Half-precision floats
        throw new IllegalArgumentException(String.format("Couldn't read floating point numbers of size %d bytes",
            dt.getDatatypeSize()));
      }
    } finally {
      // Runs both after a successful read and after a thrown type or size error, so the opened
      // dataset is closed on every outcome of the try.
      if (dsId >= 0) {
        ds.close(dsId);
      }
    }

    // Covers getData returning null, which the casts above pass through unchanged.
    if (arrData == null) {
      throw new IllegalArgumentException("Couldn't read dataset with key " + sKey);
    }

    return arrData;
  }

  /**
   * Helper function for reading an int array in a HDF5 file
   */
  public static int[] getH5IntData(H5File dataFile, String sKey) {
    Dataset ds = null;
    try {
      ds = (Dataset) dataFile.get(sKey);
    } catch (Exception ex) {
      throw new IllegalArgumentException(ex);
    }

    if (ds == null) {
      throw new IllegalArgumentException("Couldn't find the H5 data channel with key: " + sKey);
    }

    int dsId = ds.open();
    ds.init();

    int[] arrData = null;
    try {
      Datatype dt = ds.getDatatype();
      if (dt.getDatatypeClass() != Datatype.CLASS_INTEGER) {
        throw new IllegalArgumentException("The datatype of HDF5 data must be int");
      }

      // Same flow as getH5FloatData, but requires the integer type class.
      if (dt.getDatatypeSize() == 4) {
        try {
          arrData = (int[]) ds.getData();
        } catch (Exception ex) {
          throw new IllegalArgumentException(ex);
        }
      } else if (dt.getDatatypeSize() == 8) {
        LOG.warn(String.format("HDF5 data (key=%s) is a 8-byte integer array. Converting into 4-byte integers", sKey));
        try {
          // Each long from the 8-byte dataset is narrowed with intValue, so values outside the int
          // range keep only their low 32 bits.
          arrData = Ints.toArray(Longs.asList((long[]) ds.getData()));
        } catch (Exception ex) {
          throw new IllegalArgumentException(ex);
        }
      } else {
        // TODO: implement this
        throw new IllegalArgumentException(String.format("Couldn't read integer numbers of size %d bytes",
            dt.getDatatypeSize()));
      }
    } finally {
      if (dsId >= 0) {
        ds.close(dsId);
      }
    }

    if (arrData == null) {
      throw new IllegalArgumentException("Couldn't read dataset with key " + sKey);
    }

    return arrData;
  }
}

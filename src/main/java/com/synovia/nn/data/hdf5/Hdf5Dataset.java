package com.synovia.nn.data.hdf5;

import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.data.IDataset;
import com.synovia.nn.data.common.DataUtil;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

import java.util.ArrayList;
import java.util.List;

import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.h5.H5File;

/**
 * The training, validation and test data of the files an HDF5Database names, each file holding
 * every channel of the database. The files are read whole when the dataset is made.
 */
public class Hdf5Dataset implements IDataset {
  private IDataIterator mTrainingData;
  private IDataIterator mValidationData;
  private IDataIterator mTestData;

  public Hdf5Dataset(Adann.HDF5Database database) {
    if (database.getChannelsCount() == 0) {
      throw new IllegalArgumentException("The HDF5 database has no channels");
    }
    if (database.hasTrainingFile()) {
      mTrainingData = readFile(database.getTrainingFile(), database);
    }
    if (database.hasValidationFile()) {
      mValidationData = readFile(database.getValidationFile(), database);
    }
    if (database.hasTestFile()) {
      mTestData = readFile(database.getTestFile(), database);
    }
  }

  private static IDataIterator readFile(String sFileName, Adann.HDF5Database database) {
    H5File dataFile = new H5File(sFileName, H5File.READ);
    try {
      dataFile.open();
      int sampleCount = countSamples(dataFile, database.getChannels(0));
      List<Hdf5DataChannel> channels = new ArrayList<Hdf5DataChannel>();
      for (Adann.HDF5Database.HDF5DataChannel channel : database.getChannelsList()) {
        channels.add(Hdf5DataChannel.create(dataFile, channel, (int) database.getMaxDepth(), sampleCount));
      }
      return new Hdf5DataIterator(channels, sampleCount);
    } catch (IllegalArgumentException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new IllegalArgumentException("Couldn't read the HDF5 file " + sFileName, ex);
    } finally {
      try {
        dataFile.close();
      } catch (Exception ex) {
        // the channels already hold their data, so a failed close loses nothing
      }
    }
  }

  /**
   * The number of samples, counted from the channel: the length of its depth dataset if it has
   * depth, else its dataset's values over the values of one sample (1 for an INT channel's label).
   */
  private static int countSamples(H5File dataFile, Adann.HDF5Database.HDF5DataChannel channel) throws Exception {
    boolean hasDepth = ProtoUtil.hasField(channel, Adann.HDF5Database.HDF5DataChannel.DEPTH_FIELD_NUMBER);
    String sKey = hasDepth ? channel.getDepth().getKey() : channel.getName();
    Dataset ds = (Dataset) dataFile.get(sKey);
    if (ds == null) {
      throw new IllegalArgumentException("Couldn't find the H5 data channel with key: " + sKey);
    }
    ds.init();
    long nValues = 1;
    for (long d : ds.getDims()) {
      nValues *= d;
    }
    if (hasDepth || channel.getType() == Adann.HDF5Database.HDF5DataChannel.DataType.INT) {
      return (int) nValues;
    }
    long sampleValues = 1;
    for (int d : DataUtil.readProtoDataDimensions(channel.getDimensionsList(), 3, channel.getName())) {
      sampleValues *= d;
    }
    return (int) (nValues / sampleValues);
  }

  @Override
  public IDataIterator getTrainingData() {
    return mTrainingData;
  }

  @Override
  public IDataIterator getValidationData() {
    return mValidationData;
  }

  @Override
  public IDataIterator getTestData() {
    return mTestData;
  }
}

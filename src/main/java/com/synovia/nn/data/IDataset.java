package com.synovia.nn.data;

/**
 * A dataset's training, validation and test data. A part the dataset lacks is null.
 */
public interface IDataset {
  IDataIterator getTrainingData();

  IDataIterator getValidationData();

  IDataIterator getTestData();
}

package com.synovia.nn.math;

import com.synovia.nn.proto.Adann;

import java.io.Serializable;

/**
 * A host-side array of rows, one row per sample, that Spark can ship. The last dimension of its
 * shape counts the rows.
 */
public interface IDataArray extends Serializable {
  int[] shape();

  int getRows();

  int getCols();

  void resize(int[] shape);

  void appendRows(IDataArray m);

  IDataArray unsparse(int nLabels);

  IDataArray copy();

  void copyRowsTo(int srcStart, int srcRowCount, int destStart, IDataArray destMat);

  void replicateRows(int replicates);

  Adann.Matrix toProto();

  float[][] toArray();
}

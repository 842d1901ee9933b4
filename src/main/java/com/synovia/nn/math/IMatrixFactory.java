/*
 * Creates back-end matrices (empty, filled with one value, or built from host arrays, protobuf
 * messages or IDataArray rows), and creates host-side IDataArrays from the same sources.
 * initialize chooses the random seed and the GPU, and MatrixFactory keeps one instance for the
 * whole process.
 */
package com.synovia.nn.math;

import com.synovia.nn.proto.Adann;

import java.util.List;

/**
 * Creates matrices on a back end and host-side data arrays.
 */
public interface IMatrixFactory {
  void initialize(long randomSeed, int gpuId);

  void clearCaches(boolean displayMemUsage);

  void clearCaches();

  void cleanup();

  IMatrix createMatrix(int[] shape);

  IMatrix createMatrix(int[] shape, float v);

  IMatrix createMatrix(float[][] arr, int[] shape);

  IMatrix createMatrix(Adann.Matrix m);

  IMatrix createMatrix(IDataArray cpuMatrix, int[] shape);

  IDataArray createDataArray(int nr, int nc, float[] data, int idxStart);

  IDataArray createDataArray(int nr, int nc);

  IDataArray createDataArray(float[][] arr, int[] shape);

  IDataArray createDataArray(Adann.Matrix m);

  IDataArray createDataArray(List<float[]> lsData, int greatestDim, int width, int height);
}

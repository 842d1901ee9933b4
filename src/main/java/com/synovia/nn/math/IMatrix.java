/*
 * Declares what a matrix back end offers: arithmetic, activations and their derivatives,
 * convolution and pooling, LSTM steps, cost metrics, and slicing along width, depth or samples.
 * Many operations come in pairs: one writes into a destination the caller passes in (add, mult,
 * sum, getSliceDepth), and the other returns a new matrix or changes this one in place. A matrix
 * holds back-end storage that free() releases. In the shown code, whoever makes a matrix with
 * copy() or a factory also frees it, as AdagradAdjuster does with its scratch copy.
 */
package com.synovia.nn.math;

import com.synovia.nn.proto.Adann;

/**
 * A 4-D matrix of shape {width, height, depth, samples} on one of the matrix back ends. Methods
 * ending in "i" change this matrix in place.
 */
public interface IMatrix {
  /**
   * Passed to mult to choose which operand is transposed: neither, this matrix, or the other one.
   */
  enum TransposeMode {
    TRANSPOSE_MODE_NONE,
    TRANSPOSE_MODE_THIS,
    TRANSPOSE_MODE_OTHER
  }

  /**
   * DerivativeSet.toProto serializes each new derivative through this, and
   * IMatrixFactory.createMatrix(Adann.Matrix) reads such a message back into a matrix.
   */
  Adann.Matrix toProto();
  IMatrix argMaxRow();
  /**
   * AdagradAdjuster uses the copy as scratch space shaped like the derivative and frees it at the
   * end of each key's step.
   */
  IMatrix copy();
  IMatrix getSliceDepth(int idxDepth);
  IMatrix getSliceWidth(int idxWidth);
  IMatrix lstmDerivC(IMatrix ifog, IMatrix Ct, IMatrix dCtPrev);
  IMatrix lstmDerivIfog(IMatrix ifog, IMatrix Ct, IMatrix Ctm1, IMatrix dCtPrev);
  IMatrix sub(IMatrix mat);
  IMatrix[] svd();
  boolean sameDims(IMatrix other, boolean byShape);
  float classificationErrorRate(IMatrix labels);
  /**
   * Each Rnn variant takes a flags matrix alongside the labels, unlike the plain form of the same
   * metric.
   */
  float classificationErrorRateRnn(IMatrix labels, IMatrix flags);
  float crossEntropy(IMatrix labels);
  float crossEntropyRnn(IMatrix labels, IMatrix flags);
  float getValue(int idxWidth, int idxHeight, int idxDepth, int idxSample);
  float meanSquareError(IMatrix labels);
  float mseRnn(IMatrix labels, IMatrix flags);
  float negativeBernoulliLogLikelihoodRnn(IMatrix labels, IMatrix flags);
  float squaredSum();
  float[][] toArray();
  int getDepth();
  int getHeight();
  int getSampleCount();
  int getSampleDim();
  int getWidth();
  /**
   * AdagradAdjuster passes this array to IMatrixFactory.createMatrix(shape, 0.0f) to make a zeroed
   * accumulator with the same dimensions.
   */
  int[] shape();
  /**
   * Writes into result rather than into this matrix; addi is the in-place form.
   */
  void add(IMatrix other, float alpha, IMatrix result);
  void addBiasDepthi(IMatrix bias);
  void addBiasi(IMatrix bias);
  void addRowi(IMatrix other, int row, float alpha);
  void addSigni(IMatrix other, float alpha);
  /**
   * AdagradAdjuster calls this with alpha 1 to add the squared derivative into its running sum.
   */
  void addi(IMatrix other, float alpha);
  void averagePool(int width, int height, int padW, int padH, int strideW, int strideH, IMatrix pooledMatrix);
  void averagePoolBackward(int inputWidth, int inputHeight, int width, int height, int padW, int padH, int strideW, int strideH, IMatrix unpooledMatrix);
  void col2im(int channels, int height, int width, int patchH, int patchW, int padH, int padW, int strideH, int strideW, IMatrix dataIm);
  void concatenatei(IMatrix other);
  void conv2d(IMatrix filter2D, int depth, int height, int width, int filterH, int filterW, int padH, int padW, int strideH, int strideW, IMatrix convolvedImage);
  void conv2dBackward(IMatrix activations, IMatrix upperDerivSlice, IMatrix filter2D, int depth, int height, int width, int filterH, int filterW, int padH, int padW, int strideH, int strideW, IMatrix imageGradient, IMatrix filter2Dgradient);
  void copyTo(IMatrix other);
  /**
   * AdagradAdjuster passes minus the learning rate as alpha, so the derivative matrix itself ends
   * up holding the step.
   */
  void divi(IMatrix other, float alpha);
  void eluDerivi(IMatrix acts, float alpha);
  void elui(float alpha);
  void flagNormalize(IMatrix flags);
  /**
   * DerivativeSet.free calls this only for the matrices that the set owns.
   */
  void free();
  /**
   * Following IDataArray, the last dimension of the array's shape counts the rows, one per sample.
   */
  void fromDataArray(IDataArray dataArray, int[] newShape);
  void getSliceDepth(int idxDepth, IMatrix dest);
  void getSliceSampleAndReshape(int idxSample, IMatrix result);
  void getSliceWidth(int idxWidth, IMatrix dest);
  void greaterThani(float v);
  void im2col(int channels, int height, int width, int kernelH, int kernelW, int padH, int padW, int strideH, int strideW, IMatrix dataCol);
  void logisticDerivi(IMatrix acts);
  void logistici();
  void lstmCi(IMatrix ifog);
  void lstmHi(IMatrix ifog);
  void lstmNonlinearityi();
  void maxPool(int width, int height, int padW, int padH, int strideW, int strideH, IMatrix maxIdx, IMatrix pooledMatrix);
  void maxPoolBackward(int inputWidth, int inputHeight, int width, int height, int padW, int padH, int strideW, int strideH, IMatrix maxIdx, IMatrix unpooledMatrix);
  /**
   * The transpose mode picks which operand is transposed, and the product is written into dest.
   */
  void mult(IMatrix other, TransposeMode transpose, IMatrix dest);
  /**
   * AdagradAdjuster applies this to a copy of the derivative, with the derivative as the argument,
   * to get its squares.
   */
  void multi(IMatrix other);
  void multi(float alpha);
  void negativeBernoulliLogLikelihoodRnnDeriv(IMatrix labels, IMatrix error);
  void normClipi(float threshold);
  void randBernoullii();
  void randGaussian(float sigma);
  void randUniform(float low, float high);
  void reluDerivi(IMatrix acts);
  void relui();
  void reshape(int[] shape);
  void resize(int[] shape);
  void scaledIdentity(float scalingFactor);
  void setSliceDepth(IMatrix other, int idxDepth);
  void setSliceSample(IMatrix other, int idxSample);
  /**
   * AdagradAdjuster overwrites its scratch copy with epsilon through this before adding the
   * running sum.
   */
  void setValue(float f);
  void setValue(int idxWidth, int idxHeight, int idxDepth, int idxSample, float f);
  void softmaxi();
  void sqrti();
  void sum(boolean[] sumDimensions, IMatrix dest);
  void tanhDerivi(IMatrix acts);
  void tanhi();
}

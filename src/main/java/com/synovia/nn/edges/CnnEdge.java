/*
 * Convolutional edge: forward convolves node1's activations with the filter bank mParam, and
 * backward walks the batch one sample at a time. Each sample's filter gradient is summed into
 * mDeriv, and its image gradient fills the same sample of a buffer that goes to node1. initialize
 * must run before forward or backward, since it builds mParam from node1's depth.
 */
package com.synovia.nn.edges;

import com.synovia.nn.layers.ILayer;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MathUtil;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ModelUtil;

/**
 * Convolution of node1's activations {width, height, depth, n} with the filters {filter width,
 * filter height, depth, filters}, giving {out width, out height, filters, n}.
 */
public class CnnEdge extends BaseEdge {
  /**
   * Number of filters, read from the proto's depth field; it becomes the output depth.
   */
  private int mFilters;
  private int mHeight;
  private int mWidth;
  private int mPadH;
  private int mPadW;
  private int mStrideH;
  private int mStrideW;

  /**
   * Working matrices kept between calls, each started at shape {1, 1, 1, 1} and released in free.
   */
  private IMatrix mOutput;
  private IMatrix mDerivInput;
  private IMatrix mSample;
  private IMatrix mDerivSample;
  private IMatrix mImageGradient;
  private IMatrix mFilterGradient;

  public CnnEdge(Adann.EdgeData edgeData, ILayer node1, ILayer node2) {
    super(edgeData, node1, node2);
    Adann.CnnEdgeData cnn = edgeData.getCnn();
    mFilters = (int) cnn.getDepth();
    mHeight = (int) cnn.getHeight();
    mWidth = (int) cnn.getWidth();
    mPadH = (int) cnn.getPadH();
    mPadW = (int) cnn.getPadW();
    mStrideH = (int) cnn.getStrideH();
    mStrideW = (int) cnn.getStrideW();
  }

  @Override
  protected String getType() {
    return "cnn";
  }

  @Override
  public void initialize(Adann.Hyperparams globalHyperparams) {
    super.initialize(globalHyperparams);
    // Filter bank {filter width, filter height, node1 depth, filters}.
    mParam = ModelUtil.initialize(mWidth, mHeight, mNode1.getDimensions()[2], mFilters,
        getHyperparams(), 1.0f, 0.0f);
  }

  public int[] computeOutputShape() {
    int[] in = mNode1.getDimensions();
    // Only width and height come from the convolution; 8 filters give {out width, out height, 8}.
    int[] conv = MathUtil.getConvDimension(in[0], in[1], mWidth, mHeight, mPadW, mPadH, mStrideW, mStrideH);
    return new int[]{conv[0], conv[1], mFilters};
  }

  public IMatrix forward() {
    int[] in = mNode1.getDimensions();
    mOutput = ModelUtil.ensureShape(mOutput, new int[]{1, 1, 1, 1});
    // conv2d takes the sizes depth first and height before width, the reverse of the shape order.
    mNode1.getActivations().conv2d(mParam, in[2], in[1], in[0], mHeight, mWidth, mPadH, mPadW,
        mStrideH, mStrideW, mOutput);
    return mOutput;
  }

  /**
   * Sample by sample: the filter gradients add up, and each sample's image gradient {width,
   * height, 1, depth} becomes its sample of node1's derivative.
   */
  public void backward(IMatrix deriv) {
    // Must come first: it keeps the last derivative as the old one and zeroes mDeriv for the loop
    // to sum into.
    beginDerivative();
    int[] in = mNode1.getDimensions();
    IMatrix acts = mNode1.getActivations();
    int n = acts.getSampleCount();
    mDerivInput = ModelUtil.ensureShape(mDerivInput, new int[]{in[0], in[1], in[2], n});
    mSample = ModelUtil.ensureShape(mSample, new int[]{1, 1, 1, 1});
    mDerivSample = ModelUtil.ensureShape(mDerivSample, new int[]{1, 1, 1, 1});
    mImageGradient = ModelUtil.ensureShape(mImageGradient, new int[]{1, 1, 1, 1});
    mFilterGradient = ModelUtil.ensureShape(mFilterGradient, new int[]{1, 1, 1, 1});
    for (int i = 0; i < n; i++) {
      acts.getSliceSampleAndReshape(i, mSample);
      deriv.getSliceSampleAndReshape(i, mDerivSample);
      deriv.conv2dBackward(mSample, mDerivSample, mParam, in[2], in[1], in[0], mHeight, mWidth,
          mPadH, mPadW, mStrideH, mStrideW, mImageGradient, mFilterGradient);
      // Filter gradients add up over the samples, so mDeriv ends as the batch total.
      mDeriv.addi(mFilterGradient, 1.0f);
      // From {width, height, 1, depth} to one sample, so it fits slice i.
      mImageGradient.reshape(new int[]{in[0], in[1], in[2], 1});
      mDerivInput.setSliceSample(mImageGradient, i);
    }
    mNode1.accumulateDerivatives(mDerivInput, false);
  }

  @Override
  public void free() {
    super.free();
    mOutput = ModelUtil.ensureFreed(mOutput);
    mDerivInput = ModelUtil.ensureFreed(mDerivInput);
    mSample = ModelUtil.ensureFreed(mSample);
    mDerivSample = ModelUtil.ensureFreed(mDerivSample);
    mImageGradient = ModelUtil.ensureFreed(mImageGradient);
    mFilterGradient = ModelUtil.ensureFreed(mFilterGradient);
  }
}

/*
 * Sums the outputs of its incoming edges, adds a per-depth bias, applies the nonlinearity, then
 * optionally pools (max or average), applies dropout and flattens; the bias is its only parameter.
 * initialize must run first to derive the input shape from the edges and create the bias, and
 * forward must precede backward, which reads the dropout mask, max indices and pre-pool
 * activations that forward leaves behind. Gradients arrive through resetDerivatives and
 * accumulateDerivatives into mDerivPooled. backward then walks the forward steps in reverse,
 * passes the result to every incoming edge and reduces it to a bias gradient. The bias and its
 * gradients are exchanged with parameter maps and a DerivativeSet under getKey.
 */
package com.synovia.nn.layers;

import com.synovia.nn.edges.IEdge;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MathUtil;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.model.DerivativePair;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ModelUtil;
import com.synovia.nn.util.ProtoUtil;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;

public class CnnLayer extends BaseLayer {
  private IMatrix mActivations;
  /**
   * Summed, biased, post-nonlinearity input before pooling, at input width x height x depth;
   * backward needs it for the nonlinearity derivative when pooling shrinks mActivations.
   */
  private IMatrix mActivationsWithoutPooling;
  private IMatrix mDeriv;
  /**
   * Upstream gradient collected by accumulateDerivatives, shaped like mActivations; mDeriv holds
   * the same gradient mapped back to the pre-pool shape.
   */
  private IMatrix mDerivPooled;
  private IMatrix mBias = null;
  private IMatrix mDerivBias;
  /**
   * Bias gradient from the previous backward call, handed out next to the current one by
   * collectDerivatives.
   */
  private IMatrix mDerivBiasOld;

  private IMatrix mDropoutMask;
  /**
   * Argmax positions written by maxPool in forward and read by maxPoolBackward.
   */
  private IMatrix mMaxIdx = null;
  /**
   * When true, the next accumulateDerivatives overwrites mDerivPooled instead of adding to it.
   */
  private boolean mResetedDeriv = true;
  private boolean mIgnoreNonlinearity = false;
  private int mPoolingHeight;
  private int mPoolingWidth;
  private int mPadW;
  private int mPadH;
  private int mStrideH;
  private int mStrideW;

  private Adann.CnnLayerData.PoolingMode mPoolMode;
  private int[] mInputDimensions;
  private int[] mOutputDimensions;

  public CnnLayer(Adann.LayerData layerData) {
    super(layerData);
    mPoolMode = layerData.getCnn().getPoolingMode();
    // Pool height and width are required, and padding and stride are read, only when pooling is
    // enabled; with POOL_NONE they stay 0 and are never used.
    if(mPoolMode != Adann.CnnLayerData.PoolingMode.POOL_NONE) {
      if (ProtoUtil.hasField(layerData.getCnn(), Adann.CnnLayerData.HEIGHT_FIELD_NUMBER)) {
        mPoolingHeight = (int) layerData.getCnn().getHeight();
      } else {
        throw new IllegalArgumentException("Height was not defined in the protobuf file");
      }
      if (ProtoUtil.hasField(layerData.getCnn(), Adann.CnnLayerData.WIDTH_FIELD_NUMBER)) {
        mPoolingWidth = (int) layerData.getCnn().getWidth();
      } else {
        throw new IllegalArgumentException("Width was not defined in the protobuf file");
      }
      mPadH = (int) layerData.getCnn().getPadH();
      mPadW = (int) layerData.getCnn().getPadW();
      mStrideH = (int) layerData.getCnn().getStrideH();
      mStrideW = (int) layerData.getCnn().getStrideW();
    }
  }

  @Override
  public String getKey() {
    return "layer:cnn:" + getName();
  }

  @Override
  public void initialize(Adann.Hyperparams globalHyperparams) {
    super.initialize(globalHyperparams);
    // Cleared so that a repeated initialize recomputes the shape from the current edges.
    mInputDimensions = null;

    // determine the channel dim, width and height
    for (IEdge e : mIncomingEdges) {
      int[] shape = e.computeOutputShape();
      if (shape != null) {
        if (mInputDimensions == null) {
          mInputDimensions = shape;
        }
        // Edges that return a null shape are skipped, all others must agree exactly, and at least
        // one must report a shape.
        if (!Arrays.equals(mInputDimensions, shape)) {
          throw new IllegalArgumentException(String.format("Inconsistent input dimension for layer %s", getName()));
        }
      }
    }
    if (mInputDimensions == null) {
      throw new IllegalArgumentException(String.format("Couldn't compute the input dimension for layer %s", getName()));
    }
    
    mOutputDimensions = mInputDimensions.clone();
    // Pooling changes only width and height ([0] and [1]); depth ([2]) is kept.
    if (mPoolMode != Adann.CnnLayerData.PoolingMode.POOL_NONE) {
      // Computing the pool dimension
      int[] arr = MathUtil.getPoolDimension(mInputDimensions[0], mInputDimensions[1],
          mPoolingWidth, mPoolingHeight, mPadW, mPadH, mStrideW, mStrideH);
      mOutputDimensions[0] = arr[0];
      mOutputDimensions[1] = arr[1];
    }
    // mDimensions is the shape other parts see, while mOutputDimensions keeps the unflattened
    // pooled shape that backward reshapes the gradient to.
    mDimensions = mOutputDimensions.clone();
    
    // This optimization requires that the next layer has
    // only 1 edge which connects to this
    if (mLayerData.getCnn().getFlatten()) {
      // Folds width, height and depth into the first dimension, e.g. 4 x 4 x 8 becomes [128, 1,
      // 1].
      mDimensions[0] = mDimensions[0] * mDimensions[1] * mDimensions[2];
      mDimensions[1] = 1;
      mDimensions[2] = 1;
    }

    // initialize the model
    free();
    // initialize the bias
    mBias = ModelUtil.initialize(1, 1, mInputDimensions[2], 1, getHyperparams(), 1.0f, 0.0f);
  }

  @Override
  public void forward(boolean isTraining) {
    boolean initialized = false;
    for (IEdge e : mIncomingEdges) {
      // collect the results from all edges
      IMatrix act = e.forward();
      // Only width, height and depth are compared with the input shape, and any mismatch throws.
      if (act.getWidth() == mInputDimensions[0] &&
          act.getHeight() == mInputDimensions[1] &&
          act.getDepth() == mInputDimensions[2]) {
        if (!initialized) {
          // The first valid edge is copied into a buffer reshaped to fit and later edges are added
          // to it, so the result is the sum over all edges.
          mActivationsWithoutPooling = ModelUtil.ensureShape(mActivationsWithoutPooling, act.shape());
          act.copyTo(mActivationsWithoutPooling);
          initialized = true;
        } else {
          mActivationsWithoutPooling.addi(act, 1.0f);
        }
      } else {
        throw new IllegalArgumentException(String.format("Invalid input from edge %s", e.getKey()));
      }
    }

    // add the bias
    mActivationsWithoutPooling.addBiasDepthi(mBias);

    // apply the nonlinear function to aggregated activation (without pooling)
    ModelUtil.applyNonlinearity(mActivationsWithoutPooling, getHyperparams());

    // Without pooling the output is a copy, so the dropout and flatten below leave
    // mActivationsWithoutPooling untouched.
    if (mPoolMode == Adann.CnnLayerData.PoolingMode.POOL_NONE) {
      mActivations = ModelUtil.ensureShape(mActivations, mActivationsWithoutPooling.shape());
      mActivationsWithoutPooling.copyTo(mActivations);
    } else {
      // Placeholder matrices created once and passed to the pooling calls as their destinations.
      if (mMaxIdx == null) mMaxIdx = MatrixFactory.getFactory().createMatrix(new int[]{1, 1, 1, 1});
      if (mActivations == null) mActivations = MatrixFactory.getFactory().createMatrix(new int[]{1, 1, 1, 1});
      switch (mPoolMode) {
        case POOL_MAX:
          mActivationsWithoutPooling.maxPool(mPoolingWidth, mPoolingHeight, mPadW, mPadH, mStrideW, mStrideH,
              mMaxIdx, mActivations);
          break;
        case POOL_AVG:
          mActivationsWithoutPooling.averagePool(mPoolingWidth, mPoolingHeight, mPadW, mPadH,
              mStrideW, mStrideH, mActivations);
          break;
        default:
          throw new NotImplementedException("Not implemented pooling mode: "
              + mPoolMode.toString());
      }
    }
    // apply the dropout
    float dropoutRate = getDropout();
    // Mask entries are uniform in [0, 1) compared against the rate, so with a rate of 0.2 about
    // 80% of activations survive in training, while at test time every activation is scaled by
    // 0.8; the mask is kept for backward.
    if (dropoutRate > 0) {
      if (isTraining) {
        mDropoutMask = ModelUtil.ensureShape(mDropoutMask, mActivations.shape());
        mDropoutMask.randUniform(0.0f, 1.0f);
        mDropoutMask.greaterThani(dropoutRate);
        mActivations.multi(mDropoutMask);
      } else {
        // scale the activations by factor of (1 - dropoutRate) in testing
        mActivations.multi(1.0f - dropoutRate);
      }
    }
    // Doing the flatten in the model level instead of the matrix
    // level
    // This optimization requires that the next layer has
    // only 1 edge which connects to this
    if (mLayerData.getCnn().getFlatten()) {
      // Reshapes to [sampleDim, 1, 1, sampleCount], e.g. 10 samples of 2 x 2 x 3 become [12, 1, 1,
      // 10].
      mActivations.reshape(new int[]{mActivations.getSampleDim(), 1, 1, mActivations.getSampleCount()});
    }
  }

  /**
   * Requires a prior forward and at least one accumulateDerivatives call since the last reset; the
   * gradient must match mActivations' dims or this throws.
   */
  @Override
  public void backward() {
    // must call accumulateDerivatives() before calling backward()
    if (!mDerivPooled.sameDims(mActivations, false)) {
      throw new IllegalArgumentException(String.format("Inconsistent dims between mActivations and deriv in layer %s",
          getName()));
    }
    // do the reshape if flatten is enabled
    if (mLayerData.getCnn().getFlatten()) {
      // this is here to make sure
      assert(mDerivPooled.getSampleDim() == mOutputDimensions[0] *
          mOutputDimensions[1] *
          mOutputDimensions[2]);
      // Undoes the forward flatten so the gradient has the pooled width x height x depth layout
      // again.
      mDerivPooled.reshape(new int[]{mOutputDimensions[0],
          mOutputDimensions[1],
          mOutputDimensions[2],
          mDerivPooled.getSampleCount()});
    }
    // apply the dropout before pooling
    if (getDropout() > 0) {
      // Zeroes the gradient where forward dropped activations, using the mask stored by the last
      // training forward.
      mDerivPooled.multi(mDropoutMask);
    }
    if (mPoolMode != Adann.CnnLayerData.PoolingMode.POOL_NONE) {
      if (mDeriv == null) mDeriv = MatrixFactory.getFactory().createMatrix(new int[]{1, 1, 1, 1});
      switch (mPoolMode) {
        case POOL_MAX:
          // Spreads the pooled gradient back to the input width and height; max pooling routes it
          // through the positions saved in mMaxIdx.
          mDerivPooled.maxPoolBackward(mInputDimensions[0], mInputDimensions[1], mPoolingWidth, mPoolingHeight,
              mPadW, mPadH, mStrideW, mStrideH, mMaxIdx, mDeriv);
          break;
        case POOL_AVG:
          mDerivPooled.averagePoolBackward(mInputDimensions[0], mInputDimensions[1], mPoolingWidth, mPoolingHeight,
              mPadW, mPadH, mStrideW, mStrideH, mDeriv);
          break;
        default:
          throw new NotImplementedException("Not implemented pooling mode: "
              + mPoolMode.toString());
      }
    } else {
      mDeriv = ModelUtil.ensureShape(mDeriv, mDerivPooled.shape());
      mDerivPooled.copyTo(mDeriv);
    }
    // apply the nonlinearity deriv
    if (!mIgnoreNonlinearity) {
      if (mPoolMode != Adann.CnnLayerData.PoolingMode.POOL_NONE) {
        // Uses the pre-pool activations because mDeriv now has the input shape rather than the
        // pooled one.
        ModelUtil.applyNonlinearityDeriv(mActivationsWithoutPooling, getHyperparams(), mDeriv);
      } else {
        ModelUtil.applyNonlinearityDeriv(mActivations, getHyperparams(), mDeriv);
      }
    }

    // call backward on all the incoming edges
    for (IEdge e : mIncomingEdges) {
      assert (e.getNode2() == this);
      // Every incoming edge receives the same gradient, mirroring the sum over edges in forward.
      e.backward(mDeriv);
    }

    // Bias gradient buffers are created zeroed, with the bias's shape, on the first backward.
    if (mDerivBias == null) {
      if (mBias == null) {
        throw new IllegalArgumentException("mBias can only be read after running forward at least once first");
      }
      mDerivBias = MatrixFactory.getFactory().createMatrix(mBias.shape(), 0.0f);
    }
    // The current gradient is saved as the old one before the sum below overwrites it; the sum
    // reduces the width, height and sample axes and keeps depth, matching the 1 x 1 x depth x 1
    // bias.
    if (mDerivBiasOld == null) {
      mDerivBiasOld = MatrixFactory.getFactory().createMatrix(mDerivBias.shape(), 0.0f);
    }
    // copy the mDerivBias to mDerivBiasOld
    mDerivBias.copyTo(mDerivBiasOld);
    // reduce the mDeriv to mDerivBias
    mDeriv.sum(new boolean[]{true, true, false, true}, mDerivBias);
  }

  @Override
  public void backward(IMatrix deriv) {
    // Gradients reach this layer only through accumulateDerivatives followed by backward().
    throw new NotImplementedException("Unimplemented method, should not be called");
  }

  @Override
  public IMatrix getActivations() {
    return mActivations;
  }

  @Override
  public void resetDerivatives() {
    // Only sets a flag, so the buffer is overwritten by the next accumulateDerivatives call.
    mResetedDeriv = true;
  }

  @Override
  public void accumulateDerivatives(IMatrix upperDeriv, boolean ignoreNonlinearity) {
    if (mResetedDeriv) {
      // The first gradient after a reset is copied and fixes the ignore-nonlinearity flag; later
      // ones are added, and a differing flag throws after the addition has already happened.
      mDerivPooled = ModelUtil.ensureShape(mDerivPooled, upperDeriv.shape());
      upperDeriv.copyTo(mDerivPooled);
      mIgnoreNonlinearity = ignoreNonlinearity;
      mResetedDeriv = false;
    } else {
      // accumulate the gradient
      mDerivPooled.addi(upperDeriv, 1.0f);
      // ignore nonlinearity flag should be consistent across different upperDeriv matrices
      if (mIgnoreNonlinearity != ignoreNonlinearity) {
        throw new IllegalArgumentException("Inconsistent in ignoring the " + "nonlinearity");
      }
    }
  }

  @Override
  public void collectDerivatives(DerivativeSet derivSet) {
    // The bias exists only after initialize or setParameters.
    if(mBias == null) {
      throw new IllegalArgumentException("mBias is equal to null");
    }
    // Stored under getKey(), the same key that updateParameters looks up.
    derivSet.put(getKey(), new DerivativePair(mDerivBias, mDerivBiasOld, mBias));
  }

  @Override
  public void collectParameters(Map<String, Adann.Matrix> paramSet) {
    if(mBias == null) {
      throw new IllegalArgumentException("mBias is equal to null");
    }
    paramSet.put(getKey(), mBias.toProto());
  }

  @Override
  public void setParameters(Map<String, Adann.Matrix> paramSet) {
    String k = getKey();
    // The free() call below drops all buffers and gradients, so the next backward builds fresh
    // zeroed bias gradients.
    if (!paramSet.containsKey(k)) {
      throw new IllegalArgumentException("Couldn't find parameters for layer with key = " + k);
    }
    // free the old parameters
    free();
    // create the new parameters
    mBias = MatrixFactory.getFactory().createMatrix(paramSet.get(k));
  }

  @Override
  public void updateParameters(DerivativeSet derivSet) {
    String k = getKey();
    if (!derivSet.containsKey(k)) {
      throw new IllegalArgumentException("Couldn't find parameters for edge with key = " + k);
    }
    // The copy is skipped when the pair holds this layer's own gradient matrix; otherwise the
    // gradient is copied into mDerivBias, which is created if needed. It is then added to the bias
    // with factor 1, so any step size or sign must already be in the derivative.
    DerivativePair derivPair = derivSet.get(k);
    // update the derivative
    if (mDerivBias != derivPair.mNewDeriv) {
      if (mDerivBias == null) {
        mDerivBias = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0.0f);
      }
      derivPair.mNewDeriv.copyTo(mDerivBias);
    }
    // update parameters
    mBias.addi(mDerivBias, 1.0f);
  }

  @Override
  public void free() {
    // Each buffer takes the value ensureFreed returns; forward and backward rebuild them through
    // ensureShape or their null checks.
    mActivations = ModelUtil.ensureFreed(mActivations);
    mActivationsWithoutPooling = ModelUtil.ensureFreed(mActivationsWithoutPooling);
    mDeriv = ModelUtil.ensureFreed(mDeriv);
    mDerivPooled = ModelUtil.ensureFreed(mDerivPooled);
    mBias = ModelUtil.ensureFreed(mBias);
    mDerivBias = ModelUtil.ensureFreed(mDerivBias);
    mDerivBiasOld = ModelUtil.ensureFreed(mDerivBiasOld);
    mDropoutMask = ModelUtil.ensureFreed(mDropoutMask);
    mMaxIdx = ModelUtil.ensureFreed(mMaxIdx);
  }
}

package com.synovia.nn.edges;

import com.synovia.nn.layers.ILayer;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ModelUtil;

/**
 * Fully connected edge: node1's activations {in, 1, 1, n} times the weights {out, 1, 1, in}
 * (an in x out matrix) give {out, 1, 1, n}. Over sequences {in, 1, T, n} each step is multiplied
 * alike. in is node1's width and out node2's.
 */
public class FeedforwardEdge extends BaseEdge {
  private IMatrix mOutput;
  private IMatrix mDerivInput;

  public FeedforwardEdge(Adann.EdgeData edgeData, ILayer node1, ILayer node2) {
    super(edgeData, node1, node2);
  }

  @Override
  protected String getType() {
    return "feedforward";
  }

  @Override
  public void initialize(Adann.Hyperparams globalHyperparams) {
    super.initialize(globalHyperparams);
    mParam = ModelUtil.initialize(mNode2.getDimensions()[0], 1, 1, mNode1.getDimensions()[0],
        getHyperparams(), 1.0f, 0.0f);
  }

  /**
   * The output width is node2's own, which a layer sized by its inputs can't take from here
   */
  public int[] computeOutputShape() {
    return null;
  }

  public IMatrix forward() {
    mOutput = ModelUtil.ensureShape(mOutput, new int[]{1, 1, 1, 1});
    mNode1.getActivations().mult(mParam, IMatrix.TransposeMode.TRANSPOSE_MODE_NONE, mOutput);
    return mOutput;
  }

  public void backward(IMatrix deriv) {
    beginDerivative();
    // weights: activations^T * deriv, summed over the samples (and the steps)
    mNode1.getActivations().mult(deriv, IMatrix.TransposeMode.TRANSPOSE_MODE_THIS, mDeriv);
    // node1: deriv * weights^T
    mDerivInput = ModelUtil.ensureShape(mDerivInput, new int[]{1, 1, 1, 1});
    deriv.mult(mParam, IMatrix.TransposeMode.TRANSPOSE_MODE_OTHER, mDerivInput);
    mNode1.accumulateDerivatives(mDerivInput, false);
  }

  @Override
  public void free() {
    super.free();
    mOutput = ModelUtil.ensureFreed(mOutput);
    mDerivInput = ModelUtil.ensureFreed(mDerivInput);
  }
}

package com.synovia.nn.edges;

import com.synovia.nn.layers.ILayer;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ModelUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * LSTM over sequences whose depth is the time step: node1's activations {in, 1, T, n} give the
 * hidden states {hidden, 1, T, n}, hidden being node2's width. At step t the row z = [x(t), h(t-1),
 * 1] times the parameter {4 * hidden, 1, 1, in + hidden + 1} (input weights, recurrent weights and
 * bias as its rows) gives the gates [i | f | o | g]. The states start at zero.
 */
public class LstmEdge extends BaseEdge {
  private int mIn;
  private int mHidden;

  private IMatrix mOutput;
  private IMatrix mDerivInput;
  // per step: z, the activated gates, and the cell state
  private List<IMatrix> mZ = new ArrayList<IMatrix>();
  private List<IMatrix> mIfog = new ArrayList<IMatrix>();
  private List<IMatrix> mC = new ArrayList<IMatrix>();
  // selections that take x and h(t-1) back out of a derivative with respect to z
  private IMatrix mSelectX;
  private IMatrix mSelectH;

  public LstmEdge(Adann.EdgeData edgeData, ILayer node1, ILayer node2) {
    super(edgeData, node1, node2);
  }

  @Override
  protected String getType() {
    return "lstm";
  }

  @Override
  public void initialize(Adann.Hyperparams globalHyperparams) {
    super.initialize(globalHyperparams);
    mIn = mNode1.getDimensions()[0];
    mHidden = mNode2.getDimensions()[0];
    mParam = ModelUtil.initialize(4 * mHidden, 1, 1, mIn + mHidden + 1, getHyperparams(), 1.0f, 0.0f);
  }

  /**
   * {count, 1, 1, in + hidden + 1}: z times it gives the count columns of z from offset on
   */
  private IMatrix createSelection(int count, int offset) {
    IMatrix m = MatrixFactory.getFactory().createMatrix(new int[]{count, 1, 1, mIn + mHidden + 1}, 0.0f);
    for (int i = 0; i < count; i++) {
      m.setValue(i, 0, 0, offset + i, 1.0f);
    }
    return m;
  }

  /**
   * The step count comes with the data
   */
  public int[] computeOutputShape() {
    return null;
  }

  public IMatrix forward() {
    IMatrix acts = mNode1.getActivations();
    int steps = acts.getDepth();
    int n = acts.getSampleCount();
    freeSteps();
    mOutput = ModelUtil.ensureShape(mOutput, new int[]{mHidden, 1, steps, n});
    IMatrix h = MatrixFactory.getFactory().createMatrix(new int[]{mHidden, 1, 1, n}, 0.0f);
    IMatrix c0 = MatrixFactory.getFactory().createMatrix(new int[]{mHidden, 1, 1, n}, 0.0f);
    IMatrix c = c0;
    IMatrix ones = MatrixFactory.getFactory().createMatrix(new int[]{1, 1, 1, n}, 1.0f);
    for (int t = 0; t < steps; t++) {
      IMatrix z = acts.getSliceDepth(t);
      z.concatenatei(h);
      z.concatenatei(ones);
      IMatrix ifog = MatrixFactory.getFactory().createMatrix(new int[]{4 * mHidden, 1, 1, n});
      z.mult(mParam, IMatrix.TransposeMode.TRANSPOSE_MODE_NONE, ifog);
      ifog.lstmNonlinearityi();
      c = c.copy();
      c.lstmCi(ifog);
      h.free();
      h = c.copy();
      h.lstmHi(ifog);
      mOutput.setSliceDepth(h, t);
      mZ.add(z);
      mIfog.add(ifog);
      mC.add(c);
    }
    h.free();
    c0.free();
    ones.free();
    return mOutput;
  }

  /**
   * Back through the steps from the last: the derivative of h(t) is the upper one plus what step
   * t+1 hands back, and the cell derivative runs back through lstmDerivC.
   */
  public void backward(IMatrix deriv) {
    beginDerivative();
    if (mSelectX == null) {
      mSelectX = createSelection(mIn, 0);
      mSelectH = createSelection(mHidden, mIn);
    }
    int steps = mZ.size();
    int n = deriv.getSampleCount();
    mDerivInput = ModelUtil.ensureShape(mDerivInput, new int[]{mIn, 1, steps, n});
    IMatrix zero = MatrixFactory.getFactory().createMatrix(new int[]{mHidden, 1, 1, n}, 0.0f);
    IMatrix dhNext = MatrixFactory.getFactory().createMatrix(new int[]{mHidden, 1, 1, n}, 0.0f);
    IMatrix dcNext = MatrixFactory.getFactory().createMatrix(new int[]{mHidden, 1, 1, n}, 0.0f);
    IMatrix dz = MatrixFactory.getFactory().createMatrix(new int[]{1, 1, 1, 1});
    IMatrix dx = MatrixFactory.getFactory().createMatrix(new int[]{1, 1, 1, 1});
    IMatrix dParam = MatrixFactory.getFactory().createMatrix(new int[]{1, 1, 1, 1});
    for (int t = steps - 1; t >= 0; t--) {
      IMatrix dh = deriv.getSliceDepth(t);
      dh.addi(dhNext, 1.0f);
      IMatrix cPrev = t > 0 ? mC.get(t - 1) : zero;
      IMatrix dIfog = dh.lstmDerivIfog(mIfog.get(t), mC.get(t), cPrev, dcNext);
      IMatrix dc = dh.lstmDerivC(mIfog.get(t), mC.get(t), dcNext);
      dcNext.free();
      dcNext = dc;

      mZ.get(t).mult(dIfog, IMatrix.TransposeMode.TRANSPOSE_MODE_THIS, dParam);
      mDeriv.addi(dParam, 1.0f);
      dIfog.mult(mParam, IMatrix.TransposeMode.TRANSPOSE_MODE_OTHER, dz);
      dz.mult(mSelectX, IMatrix.TransposeMode.TRANSPOSE_MODE_NONE, dx);
      mDerivInput.setSliceDepth(dx, t);
      dz.mult(mSelectH, IMatrix.TransposeMode.TRANSPOSE_MODE_NONE, dhNext);
      dh.free();
      dIfog.free();
    }
    zero.free();
    dhNext.free();
    dcNext.free();
    dz.free();
    dx.free();
    dParam.free();
    mNode1.accumulateDerivatives(mDerivInput, false);
  }

  private void freeSteps() {
    freeAll(mZ);
    freeAll(mIfog);
    freeAll(mC);
  }

  private static void freeAll(List<IMatrix> l) {
    for (IMatrix m : l) {
      m.free();
    }
    l.clear();
  }

  @Override
  public void free() {
    super.free();
    freeSteps();
    mOutput = ModelUtil.ensureFreed(mOutput);
    mDerivInput = ModelUtil.ensureFreed(mDerivInput);
    mSelectX = ModelUtil.ensureFreed(mSelectX);
    mSelectH = ModelUtil.ensureFreed(mSelectH);
  }
}

/*
 * Stores a four-dimensional array of floats, indexed by width, height, depth and sample, in one
 * jblas FloatMatrix with one row per sample; the width, height and depth of each sample are
 * flattened into the columns, width varying fastest. Element access, slicing, reshaping and the
 * convolution, pooling, activation, LSTM and cost kernels all work through that layout, mostly via
 * getColIdx, getSliceWidth and getSliceDepth. Methods whose names end in i change this matrix in
 * place, while the others write into a destination they resize first or return a new instance.
 * Most operations that take another IMatrix cast it to this class to reach its FloatMatrix, so
 * both operands must be instances of it. toProto and the protocol-buffer constructor round-trip
 * the shape and the values in column-major order.
 */
package com.synovia.nn.math.hardcore;

import com.synovia.nn.math.IDataArray;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MathUtil;
import com.synovia.nn.proto.Adann;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.jblas.FloatMatrix;
import org.jblas.MatrixFunctions;
import org.jblas.Singular;

import static org.jblas.ranges.RangeUtils.all;
import static org.jblas.ranges.RangeUtils.interval;

public class HardcoreMatrixCpu
    implements IMatrix {
    /**
     * Smallest value passed to a logarithm in the cost functions: when a matrix's minimum is below
     * it, the whole matrix is shifted up so that its minimum becomes this value.
     */
    private static final float TINY = 1E-30F;

    /**
     * Shape as {width, height, depth, sample count}. Every entry is positive because each
     * assignment comes from validateShape or from a copy of an already validated shape.
     */
    private        int[]       mShape;
    /**
     * Holds sampleCount rows by width*height*depth columns; element (w, h, d, n) lives at row n,
     * column getColIdx(w, h, d).
     */
    private        FloatMatrix mMat;

    // Constructors
    public HardcoreMatrixCpu(int[] shape) {
        // Allocates a zero-filled matrix of the validated shape. The shape array is copied, so
        // later changes to the caller's array do not affect this matrix.
        mShape = validateShape(shape);
        mMat = new FloatMatrix(getSampleCount(), getSampleDim());
    }

    /**
     * Each inner array is one sample. All rows must have the same length, that length must equal
     * width*height*depth, and the outer length must equal the sample count. Example: shape {2, 3,
     * 1, 4} needs a 4 x 6 array.
     */
    public HardcoreMatrixCpu(float[][] arr, int[] shape) {
        // check arr's dimensions
        if (arr.length <= 0) {
            throw new IllegalArgumentException("Empty data array");
        }
        int iCols = arr[0].length;
        for (float[] a : arr) {
            if (iCols != a.length) {
                throw new IllegalArgumentException("Inconsistent number of columns in the array");
            }
        }

        // set values and shape
        mShape = validateShape(shape);
        // The shape is validated before this comparison, so a malformed shape is reported as such
        // rather than as a size mismatch.
        if (getSampleCount() != arr.length || getSampleDim() != iCols) {
            throw new IllegalArgumentException("Inconsistent dimensions between data and shape");
        }
        mMat = new FloatMatrix(arr);
    }

    // Construct from protocol buffer
    public HardcoreMatrixCpu(Adann.Matrix m) {
        // Reads the shape entries first, then the values, which the message holds in column-major
        // order, the same order toProto writes.
        int[] shape = new int[m.getShapeCount()];
        for (int i = m.getShapeCount() - 1; i >= 0; i--) {
            shape[i] = (int) m.getShape(i);
        }
        mShape = validateShape(shape);
        mMat = new FloatMatrix(getSampleCount(), getSampleDim());
        for (int r = 0; r < mMat.rows; r++) {
            for (int c = 0; c < mMat.columns; c++) {
                // Index c * rows + r is column-major: in a 2-sample matrix, element (row 1, column
                // 3) is read from position 3 * 2 + 1 = 7.
                mMat.put(r, c, m.getValues(c * mMat.rows + r));
            }
        }
    }

    // copy constructor does deep copy
    public HardcoreMatrixCpu(HardcoreMatrixCpu other) {
        // Copies the shape array and duplicates the FloatMatrix, so the new instance shares no
        // storage with other.
        mShape = other.shape();
        mMat = other.mMat.dup();
    }

    // other must be of size w x 1 x 1 x n
    public void concatenatei(IMatrix other) {
        // Appends other's columns after this matrix's columns for every sample, so a w1 x 1 x 1 x
        // n matrix and a w2 x 1 x 1 x n matrix become (w1 + w2) x 1 x 1 x n. Both must be flat,
        // with height and depth 1, and have the same sample count. other must be an instance of
        // this class because its FloatMatrix is read directly.
        if (other.getHeight() != 1 || other.getDepth() != 1 || getHeight() != 1 || getDepth() != 1) {
            throw new IllegalArgumentException("Only support matrices of size w x 1 x 1 x n");
        }
        if (other.getSampleCount() != getSampleCount()) {
            throw new IllegalArgumentException("The sample count should be the same for this and that matrices");
        }

        // The combined values are assembled in a temporary so that this matrix's old columns are
        // read before this matrix is resized.
        HardcoreMatrixCpu tmp = new HardcoreMatrixCpu(new int[]{ getWidth() + other.getWidth(), getHeight(), getDepth(), getSampleCount() });
        tmp.mMat.put(all(), interval(0, getWidth()), mMat);
        tmp.mMat.put(all(), interval(getWidth(), getWidth() + other.getWidth()), ((HardcoreMatrixCpu) other).mMat);
        // resize gives this matrix the combined shape, and copy then brings in every value from
        // the temporary.
        resize(tmp.shape());
        mMat.copy(tmp.mMat);
        tmp.free();
    }

    /**
     * Rejects any shape that is not exactly four positive entries. It returns a copy, so callers
     * never share the array they passed in. Example: {3, 1, 1, 0} throws and names the value 0.
     */
    private static int[] validateShape(int[] shape) {
        if (shape.length != 4) {
            throw new IllegalArgumentException("Matrix has to be 4-dimensional");
        }
        for (int i : shape) {
            if (i <= 0) {
                throw new IllegalArgumentException(String.format("Invalid shape value: %d", i));
            }
        }
        return Arrays.copyOf(shape, shape.length);
    }

    /**
     * Flattens (w, h, d) to a column index with width varying fastest. With shape {3, 2, 2, n},
     * (1, 1, 1) maps to 1*3*2 + 1*3 + 1 = 10. With checkDim false, internal callers can pass
     * idxWidth equal to the width to get an exclusive end column, as getSliceWidth does.
     */
    private int getColIdx(int idxWidth, int idxHeight, int idxDepth, boolean checkDim) {
        if (checkDim) {
            if (idxWidth < 0 || idxWidth >= getWidth() || idxHeight < 0 || idxHeight >= getHeight() || idxDepth < 0 || idxDepth >= getDepth()) {
                throw new IllegalArgumentException("Invalid shape indices");
            }
        }
        return idxDepth * mShape[0] * mShape[1] + idxHeight * mShape[0] + idxWidth;
    }

    /**
     * Returns a new matrix in which the given dimension has collapsed to 1 by summing, and leaves
     * this matrix unchanged. sum() chains calls of this method to reduce several dimensions.
     */
    private HardcoreMatrixCpu sumAlongDimension(int dimension) {
        HardcoreMatrixCpu mRet;
        switch (dimension) {
            // Each of the height*depth width slices is an n x width block, and its row sums give
            // one value per sample, stored in column i. For the 1 x height x depth result, column
            // i = d*height + h is exactly the position of (0, h, d), so the slice order lines up.
            case 0:
                mRet = new HardcoreMatrixCpu(new int[]{1, getHeight(), getDepth(), getSampleCount()});
                HardcoreMatrixCpu sliceWidth = new HardcoreMatrixCpu(new int[]{getWidth(), 1, 1, getSampleCount()});
                int n = getHeight() * getDepth();
                for (int i = 0; i < n; i++) {
                    getSliceWidth(i, sliceWidth);
                    FloatMatrix sliceWidthSum = sliceWidth.mMat.rowSums();
                    mRet.mMat.putColumn(i, sliceWidthSum);
                }
                sliceWidth.free();
                break;
            // For each depth, the height slices are summed into an accumulator that is zeroed
            // first, then written as that depth's block. setSliceDepth accepts the width x 1
            // accumulator because its width*height equals the target's.
            case 1:
                mRet = new HardcoreMatrixCpu(new int[]{getWidth(), 1, getDepth(), getSampleCount()});
                HardcoreMatrixCpu sliceWidth2 = new HardcoreMatrixCpu(new int[]{getWidth(), 1, 1, getSampleCount()});
                HardcoreMatrixCpu sliceWidthSumAcc = new HardcoreMatrixCpu(new int[]{getWidth(), 1, 1, getSampleCount()});
                for (int d = 0; d < getDepth(); d++) {
                    sliceWidthSumAcc.setValue(0.0F);
                    for (int h = 0; h < getHeight(); h++) {
                        getSliceWidth(d * getHeight() + h, sliceWidth2);
                        sliceWidthSumAcc.addi(sliceWidth2, 1.0F);
                    }
                    mRet.setSliceDepth(sliceWidthSumAcc, d);
                }
                sliceWidth2.free();
                sliceWidthSumAcc.free();
                break;
            // Adds the width x height block of every depth into mRet, starting from zero.
            case 2:
                mRet = new HardcoreMatrixCpu(new int[]{getWidth(), getHeight(), 1, getSampleCount()});
                mRet.setValue(0.0F);
                HardcoreMatrixCpu sliceDepth = new HardcoreMatrixCpu(new int[]{getWidth(), getHeight(), 1, getSampleCount()});
                for (int i = 0; i < getDepth(); i++) {
                    getSliceDepth(i, sliceDepth);
                    mRet.addi(sliceDepth, 1.0F);
                }
                sliceDepth.free();
                break;
            // The samples collapse into one row: columnSums yields a 1 x sampleDim row, the same
            // layout as a single sample.
            case 3:
                mRet = new HardcoreMatrixCpu(new int[]{getWidth(), getHeight(), getDepth(), 1});
                mRet.mMat.putRow(0, mMat.columnSums());
                break;
            default:
                throw new IllegalArgumentException("Invalid dimension");
        }
        return mRet;
    }

    // WHATEVER x height x depth x n
    private void setSliceWidthFloatMatrix(int idxWidth, FloatMatrix otherMat) {
        // Writes otherMat, an n x width matrix, into the width slice numbered idxWidth, where
        // idxWidth = d * height + h. Column i of otherMat goes to the column of (i, h, d).
        // Example: height 2 and idxWidth 3 give h = 1, d = 1. mult uses this to place per-slice
        // products into its destination.
        if (getWidth() != otherMat.columns || getSampleCount() != otherMat.rows) {
            throw new IllegalArgumentException("Inconsistent values between matrix and other matrix");
        }
        if (idxWidth < 0 || idxWidth >= getHeight() * getDepth()) {
            throw new IllegalArgumentException("idxWidth: invalid width index");
        }
        int idxHeight = idxWidth % getHeight();
        int idxDepth = idxWidth / getHeight();
        for (int i = 0; i < getWidth(); i++) {
            mMat.putColumn(getColIdx(i, idxHeight, idxDepth, false), otherMat.getColumn(i));
        }
    }

    /**
     * Builds the half-open index list start to end - 1 for jblas column selection. An empty or
     * reversed range throws, so callers never select zero columns. Example: (3, 6) gives {3, 4,
     * 5}.
     */
    private static int[] intervalIndices(int start, int end) {
        if (start >= end) {
            throw new IllegalArgumentException("start must be smaller than end");
        }
        int[] arr = new int[end - start];
        for (int i = start; i < end; i++) {
            arr[i - start] = i;
        }
        return arr;
    }

    /**
     * Returns a copy, so callers cannot change this matrix's shape through the returned array.
     */
    @Override
    public int[] shape() {
        return Arrays.copyOf(mShape, mShape.length);
    }

    @Override
    public int getWidth() {
        return mShape[0];
    }

    @Override
    public int getHeight() {
        return mShape[1];
    }

    @Override
    public int getDepth() {
        return mShape[2];
    }

    /**
     * Number of columns in each sample row, the product of width, height and depth.
     */
    @Override
    public int getSampleDim() {
        return mShape[0] * mShape[1] * mShape[2];
    }

    @Override
    public int getSampleCount() {
        return mShape[3];
    }

    /**
     * Unlike reshape, this does not try to carry values over to matching positions, and the
     * callers in this file fill or overwrite a resized matrix before reading it. Requesting the
     * current shape leaves the data untouched.
     */
    @Override
    public void resize(int[] shape) {
        int[] newShape = validateShape(shape);
        if (!Arrays.equals(mShape, newShape)) {
            mShape = newShape;
            mMat.resize(getSampleCount(), getSampleDim());
        }
    }

    /**
     * Keeps the element count and reinterprets the data so that the row-major order of the sample
     * rows is preserved: listing all samples one after another gives the same sequence before and
     * after. Throws when the element counts differ.
     */
    @Override
    public void reshape(int[] shape) {
        int[] newShape = validateShape(shape);
        if (Arrays.equals(mShape, newShape)) {
            return;
        }

        if (mShape[0] * mShape[1] * mShape[2] * mShape[3] != newShape[0] * newShape[1] * newShape[2] * newShape[3]) {
            throw new IllegalArgumentException("the number of elements must be equal to those in this");
        }
        // With an unchanged sample count the column count is unchanged too, so the FloatMatrix
        // keeps its layout and only the meaning of the columns as (w, h, d) changes.
        if (mShape[3] == newShape[3]) {
            mShape = newShape;
            mMat.reshape(getSampleCount(), getSampleDim());
        } else if (mShape[0] * mShape[1] == newShape[0] * newShape[1] && mShape[2] == newShape[3]
            && mShape[3] == newShape[2] && (mShape[2] == 1 || mShape[3] == 1)) {
            // Swapping depth and sample count when one of them is 1 is done with a transpose
            // instead of the element loop. With old depth 1, the transposed n x (w*h) matrix
            // stores each sample's values in turn in column-major order, so reshaping it to one
            // row makes sample k the depth block k. With one old sample, the single row is
            // reshaped column-major into (w*h) x depth, one depth block per column, and transposed
            // so that each depth becomes a sample row.
            if (mShape[2] == 1) {
                mMat = mMat.transpose().reshape(1, mShape[0] * mShape[1] * mShape[3]);
            } else {
                mMat = mMat.reshape(mShape[0] * mShape[1], mShape[2]).transpose();
            }
            mShape = newShape;
        } else {
            // General case: duplicates the old data, reshapes the storage to the new rows and
            // columns, then refills it in row-major order. Example: 2 x 1 x 1 x 3 to 3 x 1 x 1 x 2
            // turns rows [a0 a1], [b0 b1], [c0 c1] into [a0 a1 b0], [b1 c0 c1].
            mShape = newShape;
            FloatMatrix mTmp = mMat.dup();
            mMat.reshape(getSampleCount(), getSampleDim());
            int i, j;
            int idx = 0;
            for (int r = 0; r < mTmp.rows; r++) {
                for (int c = 0; c < mTmp.columns; c++) {
                    // idx counts old elements in row-major order, and i and j are that element's
                    // row and column under the new column count.
                    i = idx / mMat.columns;
                    j = idx % mMat.columns;
                    mMat.put(i, j, mTmp.get(r, c));
                    idx++;
                }
            }
        }
    }

    @Override
    public void setValue(float f) {
        mMat.fill(f);
    }

    @Override
    public void setValue(int idxWidth, int idxHeight, int idxDepth, int idxSample, float f) {
        // The sample index is checked here, and the width, height and depth indices are checked by
        // getColIdx with checkDim true, so any out-of-range index throws IllegalArgumentException.
        if (idxSample < 0 || idxSample >= getSampleCount()) {
            throw new IllegalArgumentException("invalid idxSample");
        }
        mMat.put(idxSample, getColIdx(idxWidth, idxHeight, idxDepth, true), f);
    }

    @Override
    public float getValue(int idxWidth, int idxHeight, int idxDepth, int idxSample) {
        if (idxSample < 0 || idxSample >= getSampleCount()) {
            throw new IllegalArgumentException("invalid idxSample");
        }
        return mMat.get(idxSample, getColIdx(idxWidth, idxHeight, idxDepth, true));
    }

    /**
     * Unfolds an image stored as width x height x 1 x channels, one channel per sample row as
     * getSliceSampleAndReshape produces, into dataCol of shape widthCol x heightCol x 1 x
     * channels*kernelH*kernelW. Row c of dataCol holds, for every output position, the input value
     * that kernel offset (hOffset, wOffset) of channel cIm sees there.
     */
    @Override
    public void im2col(int channels, int height, int width, int kernelH, int kernelW,
            int padH, int padW, int strideH, int strideW, IMatrix dataCol) {
        //channels x height x width
        int heightCol = (height + 2 * padH - kernelH) / strideH + 1;
        // The output size per axis is (size + 2*pad - kernel) / stride + 1 with integer division.
        // For width 5, pad 1, kernel 3 and stride 2 it is (5 + 2 - 3) / 2 + 1 = 3.
        int widthCol = (width + 2 * padW - kernelW) / strideW + 1;
        int channelsCol = channels * kernelH * kernelW;
        dataCol.resize(new int[]{widthCol, heightCol, 1, channelsCol});
        for (int c = 0; c < channelsCol; ++c) {
            // c encodes channel, kernel row and kernel column, with the kernel column varying
            // fastest. For a 3 x 3 kernel, c = 13 gives wOffset 1, hOffset 1 and cIm 1. This order
            // must match the column order of the filters that conv2d multiplies against the
            // result.
            int wOffset = c % kernelW;
            int hOffset = (c / kernelW) % kernelH;
            int cIm = c / kernelH / kernelW;
            int hPad, wPad;
            for (int h = 0; h < heightCol; h++) {
                for (int w = 0; w < widthCol; w++) {
                    // hPad and wPad are input coordinates with the padding removed. Positions that
                    // fall outside the image are written as zero, which is how padding enters the
                    // products.
                    hPad = h * strideH - padH + hOffset;
                    wPad = w * strideW - padW + wOffset;
                    if (hPad >= 0 && hPad < height && wPad >= 0 && wPad < width) {
                        // (w, h, 0, c)
                        dataCol.setValue(w, h, 0, c, getValue(wPad, hPad, 0, cIm));
                    } else {
                        dataCol.setValue(w, h, 0, c, 0.0f);
                    }
                }
            }
        }
    }

    /**
     * Inverse of im2col: folds a widthCol x heightCol x 1 x channels*patchH*patchW matrix back
     * into dataIm of shape width x height x 1 x channels. An input position covered by several
     * patches receives the sum of all their contributions, which is why dataIm is zero-filled
     * first and each write adds to the current value.
     */
    @Override
    public void col2im(int channels, int height, int width, int patchH, int patchW,
            int padH, int padW, int strideH, int strideW, IMatrix dataIm) {
        dataIm.resize(new int[]{width, height, 1, channels});
        dataIm.setValue(0);
        int heightCol = (height + 2 * padH - patchH) / strideH + 1;
        int widthCol = (width + 2 * padW - patchW) / strideW + 1;
        int channelsCol = channels * patchH * patchW;

        int wOffset, hOffset, cIm, hPad, wPad;
        for (int c = 0; c < channelsCol; c++) {
            wOffset = c % patchW;
            hOffset = (c / patchW) % patchH;
            cIm = c / patchH / patchW;
            for (int h = 0; h < heightCol; h++) {
                for (int w = 0; w < widthCol; w++) {
                    hPad = h * strideH - padH + hOffset;
                    wPad = w * strideW - padW + wOffset;
                    // Entries that came from padding have no input position and are dropped.
                    if (hPad >= 0 && hPad < height && wPad >= 0 && wPad < width) {
                        dataIm.setValue(wPad, hPad, 0, cIm, dataIm.getValue(wPad, hPad, 0, cIm) + getValue(w, h, 0, c));
                    }
                }
            }
        }
    }

    /**
     * Max pooling over each width x height plane, separately for every depth and sample.
     * pooledMatrix receives the maxima and maxIdx the position of each maximum as h * inputWidth +
     * w within its plane. The pooled size comes from MathUtil.getPoolDimension.
     */
    public void maxPool(int width, int height, int padW, int padH, int strideW, int strideH,
            IMatrix maxIdx, IMatrix pooledMatrix) {
        int[] pooledDim = MathUtil.getPoolDimension(getWidth(), getHeight(), width, height, padW, padH, strideW, strideH);
        maxIdx.resize(new int[]{pooledDim[0], pooledDim[1], getDepth(), getSampleCount()});
        // A cell keeps -1 in maxIdx only if its clipped window holds no value greater than
        // -Float.MAX_VALUE.
        maxIdx.setValue(-1.0F);
        pooledMatrix.resize(new int[]{pooledDim[0], pooledDim[1], getDepth(), getSampleCount()});
        // The first finite input in a window always replaces it.
        pooledMatrix.setValue(-Float.MAX_VALUE);

        for (int n = 0; n < getSampleCount(); n++) {
            for (int c = 0; c < getDepth(); c++) {
                for (int ph = 0; ph < pooledDim[1]; ph++) {
                    for (int pw = 0; pw < pooledDim[0]; pw++) {
                        // Window bounds are clipped to the input, so padding positions are never
                        // compared. Example: stride 2, pad 1 and size 3 at pw = 0 give wstart -1,
                        // clipped to 0, and wend 2.
                        int hstart = ph * strideH - padH;
                        int wstart = pw * strideW - padW;
                        int hend = Math.min(hstart + height, getHeight());
                        int wend = Math.min(wstart + width, getWidth());
                        hstart = Math.max(0, hstart);
                        wstart = Math.max(0, wstart);

                        for (int h = hstart; h < hend; h++) {
                            for (int w = wstart; w < wend; w++) {
                                int index = h * getWidth() + w;
                                // The strict comparison keeps the first maximum found in scan
                                // order when several values tie.
                                if (getValue(w, h, c, n) > pooledMatrix.getValue(pw, ph, c, n)) {
                                    pooledMatrix.setValue(pw, ph, c, n, getValue(w, h, c, n));
                                    maxIdx.setValue(pw, ph, c, n, index);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Backward pass of maxPool: this holds gradients in the pooled shape, and maxIdx must have
     * exactly that shape. Each gradient is added to the input position recorded in maxIdx, decoded
     * with inputWidth as in maxPool. The gradients are added rather than assigned because
     * overlapping windows can select the same input position.
     */
    public void maxPoolBackward(int inputWidth, int inputHeight, int width, int height, int padW, int padH,
            int strideW, int strideH, IMatrix maxIdx, IMatrix unpooledMatrix) {
        if( !sameDims(maxIdx, true) )
            throw new IllegalArgumentException("maxIDX must have the same dimension with this matrix");
        unpooledMatrix.resize(new int[]{inputWidth, inputHeight, getDepth(), getSampleCount()});
        unpooledMatrix.setValue(0.0F);

        int indexHeight, indexWidth;

        for (int n = 0; n < getSampleCount(); n++) {
            for (int c = 0; c < getDepth(); c++) {
                for (int ph = 0; ph < getHeight(); ph++) {
                    for (int pw = 0; pw < getWidth(); pw++) {
                        // Example: inputWidth 4 and index 9 decode to height 2 and width 1.
                        indexHeight = (int) maxIdx.getValue(pw, ph, c, n) / inputWidth;
                        indexWidth = (int) maxIdx.getValue(pw, ph, c, n) % inputWidth;
                        unpooledMatrix.setValue(indexWidth, indexHeight, c, n, unpooledMatrix.getValue(indexWidth, indexHeight, c, n) + this.getValue(pw, ph, c, n));
                    }
                }
            }
        }
    }

    /**
     * Average pooling with windows clipped to the input. The divisor is the clipped window area,
     * so padded positions add neither to the sum nor to the count. Example: a 2 x 2 window with
     * pad 1 at the top-left corner covers one input value and divides by 1.
     */
    public void averagePool(
            int width, int height, int padW, int padH, int strideW, int strideH, IMatrix pooledMatrix) {
        int[] pooledDim = MathUtil.getPoolDimension(getWidth(), getHeight(), width, height, padW, padH, strideW, strideH);
        pooledMatrix.resize(new int[]{pooledDim[0], pooledDim[1], getDepth(), getSampleCount()});
        pooledMatrix.setValue(-Float.MAX_VALUE);

        for (int n = 0; n < getSampleCount(); n++) {
            for (int c = 0; c < getDepth(); c++) {
                for (int ph = 0; ph < pooledDim[1]; ph++) {
                    for (int pw = 0; pw < pooledDim[0]; pw++) {
                        int hstart = ph * strideH - padH;
                        int wstart = pw * strideW - padW;
                        int hend = Math.min(hstart + height, getHeight());
                        int wend = Math.min(wstart + width, getWidth());
                        hstart = Math.max(0, hstart);
                        wstart = Math.max(0, wstart);

                        float v = 0.0F;
                        for (int h = hstart; h < hend; h++) {
                            for (int w = wstart; w < wend; w++) {
                                v += getValue(w, h, c, n);
                            }
                        }
                        // (hend - hstart) * (wend - wstart) is the number of input values actually
                        // summed.
                        pooledMatrix.setValue(pw, ph, c, n, v / ((hend - hstart) * (wend - wstart)));
                    }
                }
            }
        }
    }

    /**
     * Backward pass of averagePool: each pooled gradient in this matrix is spread evenly over the
     * same clipped window. Clipping uses inputWidth and inputHeight, so poolSize equals the
     * divisor of the forward pass. Contributions from overlapping windows accumulate in
     * unpooledMatrix, which starts at zero.
     */
    public void averagePoolBackward(int inputWidth, int inputHeight, int width, int height, int padW,
            int padH, int strideW, int strideH, IMatrix unpooledMatrix) {
        unpooledMatrix.resize(new int[]{inputWidth, inputHeight, getDepth(), getSampleCount()});
        unpooledMatrix.setValue(0.0F);

        for (int n = 0; n < getSampleCount(); n++) {
            for (int c = 0; c < getDepth(); c++) {
                for (int ph = 0; ph < getHeight(); ph++) {
                    for (int pw = 0; pw < getWidth(); pw++) {
                        int hstart = ph * strideH - padH;
                        int wstart = pw * strideW - padW;
                        int hend = Math.min(hstart + height, inputHeight);
                        int wend = Math.min(wstart + width, inputWidth);
                        hstart = Math.max(0, hstart);
                        wstart = Math.max(0, wstart);
                        int poolSize = (hend - hstart) * (wend - wstart);
                        for (int h = hstart; h < hend; h++) {
                            for (int w = wstart; w < wend; w++) {
                                float v = unpooledMatrix.getValue(w, h, c, n);
                                unpooledMatrix.setValue(w, h, c, n, v + this.getValue(pw, ph, c, n) / poolSize);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Convolves every sample with every filter using im2col and one matrix product per sample.
     * Each sample becomes width x height x 1 x depth, is unfolded and flattened to P x 1 x 1 x K,
     * where P is the number of output positions and K is depth*filterH*filterW, and is multiplied
     * by the filters flattened to K x 1 x 1 x filters. Each filter's sample layout, with filterW
     * fastest, then filterH, then depth, therefore has to match the row order im2col uses.
     */
    public void conv2d(IMatrix filter2D, int depth, int height, int width, int filterH, int filterW, int padH, int padW, int strideH, int strideW, IMatrix convolvedImage) {
        //for tmp use
        IMatrix colData = new HardcoreMatrixCpu(new int[]{ 1, 1, 1, 1 });
        IMatrix tmpForwardData = new HardcoreMatrixCpu(new int[]{ 1, 1, 1, 1 });
        IMatrix mSample = new HardcoreMatrixCpu(new int[]{ 1, 1, 1, 1 });

        IMatrix tmpFilters = filter2D.copy();
        tmpFilters.reshape(new int[]{filter2D.getSampleDim(), 1, 1, filter2D.getSampleCount()});

        for (int i = 0; i < getSampleCount(); i++) {
            getSliceSampleAndReshape(i, mSample);
            mSample.im2col(depth, height, width, filterH, filterW, padH, padW, strideH, strideW, colData);

            int colWidth = colData.getWidth();
            int colHeight = colData.getHeight();
            colData.reshape(new int[]{colData.getSampleDim(), 1, 1, colData.getSampleCount()});
            // The product is F x P, one row per filter, with shape P x 1 x 1 x F. The reshape
            // below turns it into one sample of colWidth x colHeight x F and takes the transpose
            // path of reshape.
            tmpFilters.mult(colData, TransposeMode.TRANSPOSE_MODE_NONE, tmpForwardData);
            tmpForwardData.reshape(new int[]{colWidth, colHeight, tmpForwardData.getSampleCount(), 1});
            // The output size is known only after the first im2col, so convolvedImage is sized on
            // the first sample, with the filter count as its depth. validateShape guarantees at
            // least one sample, so this branch always runs.
            if (i == 0) {
                convolvedImage.resize(new int[]{colWidth, colHeight, filter2D.getSampleCount(), getSampleCount()});
            }
            convolvedImage.setSliceSample(tmpForwardData, i);
        }
        colData.free();
        tmpForwardData.free();
        mSample.free();
        tmpFilters.free();
    }

    /**
     * Backward pass for one sample. upperDerivSlice holds one sample per filter. imageGradient
     * receives the input gradient as width x height x 1 x depth, and filter2Dgradient receives one
     * row per filter.
     */
    public void conv2dBackward(IMatrix activations, IMatrix upperDerivSlice, IMatrix filter2D, int depth, int height, int width, int filterH, int filterW, int padH, int padW, int strideH, int strideW, IMatrix imageGradient, IMatrix filter2Dgradient) {
        // The flattened filters (F x K), transposed and multiplied by the flattened upstream
        // gradient (F x P), give K x P column gradients, which col2im folds back into
        // imageGradient. The upstream gradient multiplied by the transposed im2col of activations
        // gives the F x K filter gradient.
        IMatrix tmpBackwardsVals = new HardcoreMatrixCpu(new int[]{ 1, 1, 1, 1 });
        IMatrix tmpVals = new HardcoreMatrixCpu(new int[]{ 1, 1, 1, 1 });
        IMatrix tmpFilters = filter2D.copy();
        // The copy keeps the original width and height of upperDerivSlice, because the next lines
        // reshape the caller's upperDerivSlice in place to P x 1 x 1 x F and leave it in that
        // shape.
        IMatrix tmpSlice = upperDerivSlice.copy();
        tmpFilters.reshape(new int[]{filter2D.getSampleDim(), 1, 1, filter2D.getSampleCount()});
        upperDerivSlice.reshape(new int[]{upperDerivSlice.getSampleDim(), 1, 1, upperDerivSlice.getSampleCount()});
        tmpFilters.mult(upperDerivSlice, TransposeMode.TRANSPOSE_MODE_THIS, tmpBackwardsVals);
        // Restoring width and height lets col2im index the column gradients by output position,
        // with one row for each of the K kernel entries.
        tmpBackwardsVals.reshape(new int[]{tmpSlice.getWidth(), tmpSlice.getHeight(), 1, tmpBackwardsVals.getSampleCount()});

        // activations must be a single sample in width x height x 1 x depth form, as im2col reads
        // it.
        activations.im2col(depth, height, width, filterH, filterW, padH, padW, strideH, strideW, tmpVals);
        tmpVals.reshape(new int[]{tmpVals.getSampleDim(), 1, 1, tmpVals.getSampleCount()});

        tmpBackwardsVals.col2im(depth, height, width, filterH, filterW, padH, padW, strideH, strideW, imageGradient);

        tmpSlice.reshape(new int[]{tmpSlice.getSampleDim(), 1, 1, tmpSlice.getSampleCount()});
        // TRANSPOSE_MODE_OTHER computes tmpSlice (F x P) times tmpVals transposed (P x K), and
        // mult resizes filter2Dgradient to K x 1 x 1 x F.
        tmpSlice.mult(tmpVals, TransposeMode.TRANSPOSE_MODE_OTHER, filter2Dgradient);

        tmpBackwardsVals.free();
        tmpVals.free();
        tmpFilters.free();
        tmpSlice.free();
        tmpSlice.free();
    }


    /**
     * With byShape false only the flattened sizes are compared, so 2 x 3 x 1 x n and 6 x 1 x 1 x n
     * match. With true, all four entries must be equal. The element-wise operations in this class
     * use the flattened test.
     */
    public boolean sameDims(IMatrix other, boolean byShape) {
        if (!byShape) {
            return getSampleCount() == other.getSampleCount() && getSampleDim() == other.getSampleDim();
        } else {
            return Arrays.equals(mShape, other.shape());
        }
    }

    // initialize values
    public void randUniform(float low, float high) {
        // Replaces the data with values uniform in [low, high): jblas rand gives values in [0, 1),
        // which are scaled by high - low and shifted by low. Example: low -1 and high 1 map 0.25
        // to -0.5. Equal bounds also throw.
        if (low >= high) {
            throw new IllegalArgumentException("low is greater than high");
        }
        mMat = FloatMatrix.rand(mMat.rows, mMat.columns).muli(high - low).addi(low);
    }

    @Override
    public void randGaussian(float sigma) {
        // Fills with zero-mean normal values of standard deviation sigma and keeps the shape.
        if (sigma <= 0) {
            throw new IllegalArgumentException("Sigma must be positive");
        }
        mMat = FloatMatrix.randn(mMat.rows, mMat.columns).muli(sigma);
    }

    /**
     * Treats each current value as a probability: it becomes 1 when it exceeds a fresh uniform
     * draw and 0 otherwise, so a value of 0.3 turns into 1 about 30 percent of the time.
     */
    public void randBernoullii() {
        mMat.gti(FloatMatrix.rand(mMat.rows, mMat.columns));
    }

    /**
     * Requires the sample count to equal width*height*depth. The result has scalingFactor on the
     * diagonal and zero elsewhere, and the shape is unchanged.
     */
    public void scaledIdentity(float scalingFactor) {
        if (getSampleCount() != getSampleDim()) {
            throw new IllegalArgumentException("Only applicable for square matrix");
        }
        mMat = FloatMatrix.eye(getSampleCount()).muli(scalingFactor);
    }

    /**
     * Runs jblas sparseSVD on the underlying n x sampleDim matrix and transposes the third factor
     * before wrapping it, so the results are U, the singular values and V transposed. A factor
     * with r rows and c columns is wrapped as c x 1 x 1 x r, so the singular values become a 1 x 1
     * x 1 x k column.
     */
    public IMatrix[] svd() {
        FloatMatrix[] results = Singular.sparseSVD(mMat);
        assert (results.length == 3);
        IMatrix[] arrMatrices = new IMatrix[3];
        for (int i = 0; i < 3; i++) {
            FloatMatrix fm = (i == 2) ? results[i].transpose() : results[i];
            HardcoreMatrixCpu m = new HardcoreMatrixCpu(new int[]{fm.columns, 1, 1, fm.rows});
            m.mMat.copy(fm);
            arrMatrices[i] = m;
        }
        return arrMatrices;
    }

    /**
     * Returns this - mat as a new matrix with this matrix's shape; neither operand changes.
     */
    public IMatrix sub(IMatrix mat) {
        HardcoreMatrixCpu mRet = new HardcoreMatrixCpu(shape());
        add(mat, -1.0f, mRet);
        return mRet;
    }

    /**
     * Computes result = this + alpha * other. When result is not this, it is resized and filled
     * with a copy of this first. other is scaled into a temporary, so it stays unchanged when
     * alpha is not 1. Only the flattened sizes have to match.
     */
    public void add(IMatrix other, float alpha, IMatrix result) {
        if (!sameDims(other, false)) {
            throw new IllegalArgumentException("Inconsistent shape");
        }
        if (result != this) {
            result.resize(shape());
            this.copyTo(result);
        }
        ((HardcoreMatrixCpu) result).mMat.addi(((HardcoreMatrixCpu) other).mMat.mul(alpha));
    }

    /**
     * Delegates to add with this as the result, so no copy is made before adding.
     */
    @Override
    public void addi(IMatrix other, float alpha) {
        add(other, alpha, this);
    }

    /**
     * bias must be one sample with this matrix's width and height. If its depth equals this depth,
     * it is added to every sample row as is. Otherwise its columns are repeated depth times.
     * Example: width 2, height 1, depth 3 and a depth-1 bias [b0 b1] add [b0 b1 b0 b1 b0 b1] to
     * every row.
     */
    public void addBiasi(IMatrix bias) {
        if (getWidth() != bias.getWidth() || getHeight() != bias.getHeight() || bias.getSampleCount() != 1) {
            throw new IllegalArgumentException("bias must have dimensions this.width x this.height x WHATEVER x 1");
        }
        FloatMatrix mBias = ((HardcoreMatrixCpu) bias).mMat;
        if (getDepth() == bias.getDepth()) {
            mMat.addiRowVector(mBias);
        } else {
            mMat.addiRowVector(mBias.repmat(1, getDepth()));
        }
    }

    /**
     * Adds one bias value per depth to every element of that depth in every sample, where column c
     * has depth c / (width*height). Example: with width*height 4, columns 0 to 3 get bias 0 and
     * columns 4 to 7 get bias 1. The bias is read by linear index, so its own shape only needs
     * depth elements in total.
     */
    public void addBiasDepthi(IMatrix bias) {
        if (getDepth() != bias.getSampleDim()) {
            throw new IllegalArgumentException("bias must have length depth()");
        }
        FloatMatrix mBias = ((HardcoreMatrixCpu) bias).mMat;
        for (int c = 0; c < mMat.columns; c++) {
            int d = c / (getWidth() * getHeight());
            for (int r = 0; r < mMat.rows; r++) {
                mMat.put(r, c, mMat.get(r, c) + mBias.get(d));
            }
        }
    }

    // this = this + (a row of other) * alpha
    // this must have sampleCount == 1; 
    // other.sampleDim == this.sampleDim
    public void addRowi(IMatrix other, int row, float alpha) {
        // getRow returns a new row matrix, so scaling it by alpha leaves other unchanged.
        if (row < 0 || row >= other.getSampleCount() || getSampleCount() != 1 || getSampleDim() != other.getSampleDim()) {
            throw new IllegalArgumentException("Invalid dimension");
        }
        FloatMatrix otherRow = ((HardcoreMatrixCpu) other).mMat.getRow(row);
        mMat.addi(otherRow.muli(alpha));
    }

    /**
     * Adds alpha times the sign of each element of other: a positive element adds alpha, a
     * negative one adds -alpha and zero adds nothing. The duplicate keeps other unchanged.
     */
    public void addSigni(IMatrix other, float alpha) {
        if (!sameDims(other, false)) {
            throw new IllegalArgumentException("Invalid shape");
        }
        FloatMatrix mTmp = ((HardcoreMatrixCpu) other).mMat.dup();
        for (int i = mTmp.length - 1; i >= 0; i--) {
            float v = mTmp.get(i);
            mTmp.put(i, v > 0.0f ? 1 : v < 0.0f ? -1 : 0);
        }
        mMat.addi(mTmp.muli(alpha));
    }

    /**
     * Returns depth slice idxDepth as a new width x height x 1 x n matrix.
     */
    public IMatrix getSliceDepth(int idxDepth) {
        HardcoreMatrixCpu m = new HardcoreMatrixCpu(new int[]{getWidth(), getHeight(), 1, getSampleCount()});
        getSliceDepth(idxDepth, m);
        return m;
    }

    /**
     * Depth d occupies the contiguous columns from d*width*height up to (d+1)*width*height, so a
     * single column selection copies the whole slice.
     */
    public void getSliceDepth(int idxDepth, IMatrix dest) {
        if (idxDepth < 0 || idxDepth >= getDepth()) {
            throw new IllegalArgumentException("Invalid depth index");
        }
        dest.resize(new int[]{getWidth(), getHeight(), 1, getSampleCount()});
        int n = getWidth() * getHeight();
        ((HardcoreMatrixCpu) dest).mMat.copy(mMat.getColumns(intervalIndices(idxDepth * n, (idxDepth + 1) * n)));
    }

    @Override
    public IMatrix getSliceWidth(int idxWidth) {
        HardcoreMatrixCpu dest = new HardcoreMatrixCpu(new int[]{getWidth(), 1, 1, getSampleCount()});
        getSliceWidth(idxWidth, dest);
        return dest;
    }

    /**
     * idxWidth combines height and depth as d*height + h and ranges over height*depth slices. Each
     * slice is width contiguous columns, from getColIdx(0, h, d) up to the exclusive
     * getColIdx(width, h, d). Example: width 3, height 2 and idxWidth 3 give h 1, d 1 and columns
     * 9 to 11.
     */
    public void getSliceWidth(int idxWidth, IMatrix dest) {
        if (idxWidth < 0 || idxWidth >= getHeight() * getDepth()) {
            throw new IllegalArgumentException("Invalid width index");
        }
        dest.resize(new int[]{getWidth(), 1, 1, getSampleCount()});
        int idxHeight = idxWidth % getHeight();
        int idxDepth = idxWidth / getHeight();
        ((HardcoreMatrixCpu) dest).mMat.copy(
                mMat.getColumns(intervalIndices(getColIdx(0, idxHeight, idxDepth, false),
                        getColIdx(getWidth(), idxHeight, idxDepth, false))));
    }

    /**
     * Turns one sample into width x height x 1 x depth so that each depth becomes a sample row,
     * the input layout im2col expects. Row r of the result is the r-th block of width*height
     * values from the sample row.
     */
    public void getSliceSampleAndReshape(int idxSample, IMatrix result) {
        if (idxSample < 0 || idxSample >= getSampleCount()) {
            throw new IllegalArgumentException("idxSample: Invalid sample index");
        }
        FloatMatrix arr = mMat.getRow(idxSample);
        result.resize(new int[]{getWidth(), getHeight(), 1, getDepth()});
        HardcoreMatrixCpu mRet = (HardcoreMatrixCpu) result;
        int nCols = mRet.getSampleDim();
        for (int r = 0; r < mRet.getSampleCount(); r++) {
            for (int c = 0; c < nCols; c++) {
                mRet.mMat.put(r, c, arr.get(c + r * nCols));
            }
        }
    }

    @Override
    public void setSliceSample(IMatrix other, int idxSample) {
        // other must be a single sample with a matching flattened size. Its values are copied into
        // row idxSample in row-major order, which for one row is simply its column order.
        if (other.getSampleCount() != 1 || other.getSampleDim() != getSampleDim()) {
            throw new IllegalArgumentException("Invalid dimension");
        }
        if (idxSample < 0 || idxSample >= getSampleCount()) {
            throw new IllegalArgumentException("idxDepth: invalid sample index");
        }
        FloatMatrix otherMat = ((HardcoreMatrixCpu) other).mMat;
        for (int r = 0; r < otherMat.rows; r++) {
            for (int c = 0; c < otherMat.columns; c++) {
                mMat.put(idxSample, c + r * otherMat.columns, otherMat.get(r, c));
            }
        }
    }

    /**
     * other needs depth 1, the same sample count and the same width*height product as this matrix,
     * but it may split that product into width and height differently. Its columns are written to
     * the contiguous block of depth idxDepth.
     */
    public void setSliceDepth(IMatrix other, int idxDepth) {
        if (other.getDepth() != 1 || other.getWidth() * other.getHeight() != getWidth() * getHeight()
            || other.getSampleCount() != getSampleCount()) {
            throw new IllegalArgumentException("Invalid dimension");
        }
        if (idxDepth < 0 || idxDepth >= getDepth()) {
            throw new IllegalArgumentException("idxDepth: invalid depth index");
        }
        int n = getWidth() * getHeight();
        for (int i = 0; i < n; i++) {
            mMat.putColumn(idxDepth * n + i, ((HardcoreMatrixCpu) other).mMat.getColumn(i));
        }
    }

    //scale each row whose norm exceeds threshold down to threshold length.
    //rows with norm <= threshold are left unchanged
    public void normClipi(float threshold) {
        // Example: row (3, 4) with threshold 2.5 has norm 5, so it is scaled by 2.5 / 5 to (1.5,
        // 2). An all-zero row is divided by the smallest float rather than by zero, so it stays zero.
        FloatMatrix mRowNorm = MatrixFunctions.sqrti(this.mMat.mul(this.mMat).rowSums());
        // The factor for each row is min(norm, threshold) / norm, which is 1 for rows within the
        // threshold. mul squares a temporary, so the data is untouched until muliColumnVector
        // scales each row by its own factor.
        mMat.muliColumnVector(mRowNorm.min(threshold).divi(mRowNorm.max(Float.MIN_VALUE)));
    }

    // result matrix will be of size 1x1x1x1 if all the dims are true
    public void sum(boolean[] sumDimensions, IMatrix dest) {
        // Reduces over the dimensions flagged true, and each reduced dimension becomes 1 in dest's
        // shape. The flag array must have four entries, at least one of them true. The total and
        // the per-sample sums are handled directly.
        if (sumDimensions.length != mShape.length || !ArrayUtils.contains(sumDimensions, true)) {
            throw new IllegalArgumentException("sumDimensions has to be a boolean array of suitable size and have at least one `true`");
        }
        // The total sum is placed in a 1 x 1 x 1 x 1 dest.
        if (Arrays.equals(new boolean[]{true, true, true, true}, sumDimensions)) {
            dest.resize(new int[]{1, 1, 1, 1});
            ((HardcoreMatrixCpu) dest).mMat.put(0, mMat.sum());
            return;
        }
        // Summing width, height and depth leaves one value per sample, which is that sample's row
        // sum.
        if (Arrays.equals(new boolean[]{true, true, true, false}, sumDimensions)) {
            dest.resize(new int[]{1, 1, 1, getSampleCount()});
            ((HardcoreMatrixCpu) dest).mMat.putColumn(0, mMat.rowSums());
            return;
        }
        if (Arrays.equals(new boolean[]{false, false, false, true}, sumDimensions)) {
            dest.resize(new int[]{getWidth(), getHeight(), getDepth(), 1});
            sumAlongDimension(3).copyTo(dest);
        }

        // use sumAlongDimension above
        HardcoreMatrixCpu src = this;
        // The flagged dimensions are reduced in order from width to samples, each step's output
        // feeding the next. Example: {true, true, false, false} on w x h x d x n gives 1 x h x d x
        // n and then 1 x 1 x d x n.
        HardcoreMatrixCpu[] arrMatrices = new HardcoreMatrixCpu[sumDimensions.length];
        for (int i = 0; i < sumDimensions.length; i++) {
            if (sumDimensions[i]) {
                arrMatrices[i] = src.sumAlongDimension(i);
                src = arrMatrices[i];
            }
        }
        dest.resize(src.shape());
        src.copyTo(dest);

        // free the results except for dest
        for (HardcoreMatrixCpu m : arrMatrices) {
            if (m != null) {
                m.free();
            }
        }
    }

    // Activations

    public void greaterThani(float v) {
        // Each element becomes 1 when it is greater than v and 0 otherwise.
        mMat.gti(v);
    }

    public void lstmNonlinearityi() {
        // Make sure that we have a w*4 x 1 x 1 x n matrix
        if (getHeight() != 1 || getWidth() % 4 != 0 || getDepth() != 1) {
            throw new IllegalArgumentException("Only valid for a (4*w) x 1 x 1 x n matrix");
        }
        // The width splits into four blocks of w columns. The last block is copied out before
        // logistici rewrites the whole matrix in place; tanh is then applied to that copy, which
        // is written back. As a result the first three blocks hold logistic values and the last
        // holds tanh of the original values. Example: w 2 gives logistic on columns 0 to 5 and
        // tanh on columns 6 and 7.
        int w = getWidth() / 4;
        int[] rangeG = intervalIndices(3 * w, 4 * w);
        FloatMatrix mG = mMat.getColumns(rangeG);
        logistici();
        MatrixFunctions.tanhi(mG);
        mMat.put(intervalIndices(0, mMat.rows), rangeG, mG);
    }

    public void lstmCi(IMatrix ifog) {
        // ifog must be four times as wide as this matrix, with matching height, depth and sample
        // count.
        if (!Arrays.equals(new int[]{ getWidth() * 4, getHeight(), getDepth(), getSampleCount() }, ifog.shape())) {
            throw new IllegalArgumentException("Invalid size of the IOFG matrix");
        }
        if (getHeight() != 1 || getDepth() != 1) {
            throw new IllegalArgumentException("Only support matrix of size w x 1 x 1 x n");
        }
        int w =  getWidth();
        //interval [w, 2 * w - 1]
        FloatMatrix mIfog = ((HardcoreMatrixCpu) ifog).mMat;
        // In place, this becomes this * ifog block [w, 2w) + ifog block [0, w) * ifog block [3w,
        // 4w), element by element. getColumns returns copies, so ifog is unchanged.
        mMat.muli(mIfog.getColumns(intervalIndices(w, 2 * w)))
                .addi(
                        mIfog.getColumns(intervalIndices(0, w))
                                .muli(mIfog.getColumns(intervalIndices(3 * w, 4 * w)))
                );
    }

    public void lstmHi(IMatrix ifog) {
        // In place, this becomes tanh(this) times ifog block [2w, 3w); the previous contents of
        // this are not kept.
        if (!Arrays.equals(new int[]{ getWidth() * 4, getHeight(), getDepth(), getSampleCount() }, ifog.shape())) {
            throw new IllegalArgumentException("Invalid size of the IOFG matrix");
        }
        if (getHeight() != 1 || getDepth() != 1) {
            throw new IllegalArgumentException("Only support matrix of size w x 1 x 1 x n");
        }
        int w =  getWidth();
        FloatMatrix mIfog = ((HardcoreMatrixCpu) ifog).mMat;
        MatrixFunctions.tanhi(mMat).muli(mIfog.getColumns(intervalIndices(2 * w, 3 * w)));
    }

    public IMatrix lstmDerivIfog(IMatrix ifog, IMatrix Ct, IMatrix Ctm1, IMatrix dCtPrev) {
        // Returns a new matrix shaped like ifog that holds a derivative for each of its four
        // blocks, with this as the incoming derivative in the w x 1 x 1 x n shape. Ct, Ctm1 and
        // dCtPrev must have the same shape as this. The block factors come from ifog's values: s(1
        // - s) for the first three blocks and 1 - g^2 for the last, which are the logistic and
        // tanh derivatives written in terms of their outputs.
        if (!sameDims(Ct, true) || !sameDims(Ctm1, true) || !sameDims(dCtPrev, true)
                || !Arrays.equals(new int[]{ getWidth() * 4, getHeight(), getDepth(), getSampleCount() }, ifog.shape())) {
            throw new IllegalArgumentException("Invalid dimensions");
        }
        if (getHeight() != 1 || getDepth() != 1) {
            throw new IllegalArgumentException("Only support matrix of size w x 1 x 1 x n");
        }
        int w =  getWidth();
        HardcoreMatrixCpu derivIfog = new HardcoreMatrixCpu(ifog.shape());
        HardcoreMatrixCpu phiCt = (HardcoreMatrixCpu) Ct.copy();
        FloatMatrix mIfog = ((HardcoreMatrixCpu) ifog).mMat;
        derivIfog.setValue(1.0f);
        phiCt.tanhi();

        FloatMatrix mTmp = mIfog.getColumns(intervalIndices(0, 3 * w));
        mTmp.muli(mTmp.rsub(1.0f));
        derivIfog.mMat.put(all(), interval(0, 3 * w), mTmp);

        mTmp = mIfog.getColumns(intervalIndices(3 * w, 4 * w));
        mTmp.muli(mTmp).rsubi(1.0f);
        derivIfog.mMat.put(all(), interval(3 * w, 4 * w), mTmp);

        // Block [2w, 3w) becomes its factor times tanh(Ct) times this. It needs tanh(Ct) before
        // phiCt is turned into 1 - tanh(Ct)^2 on the next line.
        FloatMatrix mDerivO = derivIfog.mMat.getColumns(intervalIndices(2 * w, 3 * w)).muli(phiCt.mMat).muli(mMat);
        derivIfog.mMat.put(all(), interval(2 * w, 3 * w), mDerivO);
        phiCt.mMat.muli(phiCt.mMat).rsubi(1.0f);

        // derivC = this * (1 - tanh(Ct)^2) * ifog block [2w, 3w) + dCtPrev, shared by the three
        // remaining blocks. It reads block [2w, 3w) from ifog rather than from derivIfog, whose
        // copy of that block has already been overwritten.
        FloatMatrix derivC = mMat.mul(phiCt.mMat)
                .muli(mIfog.getColumns(intervalIndices(2 * w, 3 * w)))
                .addi(((HardcoreMatrixCpu) dCtPrev).mMat);
        // Block [w, 2w) gets its factor times derivC times Ctm1. Blocks [0, w) and [3w, 4w) below
        // each use the other one's ifog values, [3w, 4w) and [0, w) respectively.
        FloatMatrix derivF = derivIfog.mMat.getColumns(intervalIndices(w, 2 * w)).muli(derivC)
                .muli(((HardcoreMatrixCpu) Ctm1).mMat);
        derivIfog.mMat.put(all(), interval(w, 2 * w), derivF);
        FloatMatrix derivI = derivIfog.mMat.getColumns(intervalIndices( 0, w)).muli(derivC)
                .muli(mIfog.getColumns(intervalIndices(3 * w, 4 * w)));
        derivIfog.mMat.put(all(), interval(0, w), derivI);
        FloatMatrix derivG = derivIfog.mMat.getColumns(intervalIndices(3 * w,4 * w)).muli(derivC)
                .muli(mIfog.getColumns(intervalIndices(0, w)));
        derivIfog.mMat.put(all(), interval(3 * w, 4 * w), derivG);
        return derivIfog;
    }

    public IMatrix lstmDerivC(IMatrix ifog, IMatrix Ct, IMatrix dCtPrev) {
        // Returns a new matrix holding ((this * ifog block [2w, 3w) * (1 - tanh(Ct)^2)) + dCtPrev)
        // * ifog block [w, 2w). this, Ct and dCtPrev must have the same shape, and ifog must be
        // four times as wide.
        if (!sameDims(Ct, true) || !sameDims(dCtPrev, true) ||
                getWidth() * 4 != ifog.getWidth() || getHeight() != ifog.getHeight() ||
                getDepth() != ifog.getDepth() || getSampleCount() != ifog.getSampleCount()) {
            throw new IllegalArgumentException("Invalid dimensions");
        }
        HardcoreMatrixCpu phiCt = (HardcoreMatrixCpu) Ct.copy();
        phiCt.tanhi();
        phiCt.mMat.muli(phiCt.mMat).rsubi(1.0f);
        int w =  getWidth();
        FloatMatrix mIfog = ((HardcoreMatrixCpu) ifog).mMat;
        HardcoreMatrixCpu derivC = (HardcoreMatrixCpu) this.copy();
        derivC.mMat.muli(mIfog.getColumns(intervalIndices(2 * w, 3 * w))).muli(phiCt.mMat)
                .addi(((HardcoreMatrixCpu) dCtPrev).mMat)
                .muli(mIfog.getColumns(intervalIndices(w, 2 * w)));
        return derivC;
    }

    //rectified linear unit
    public void relui() {
        // Negative values become 0 and all others are unchanged.
        mMat.maxi(0.0f);
    }

    //Derivative of Rectified linear unit
    public void reluDerivi(IMatrix acts) {
        if (!sameDims(acts, false)) {
            throw new IllegalArgumentException("Invalid shape");
        }
        // The mask is 1 only where acts is strictly positive, so a zero activation passes no
        // gradient.
        FloatMatrix mask = ((HardcoreMatrixCpu) acts).mMat.gt(0.0f);
        mMat.muli(mask);
    }

    //Exponential Linear Unit helper
    public void elui(float alpha) {
        // Values below zero become alpha * (e^v - 1), and zero and positive values stay as they
        // are. Example: alpha 1 and v -1 give about -0.632.
        if (alpha <= 0.0f) {
            throw new IllegalArgumentException("alpha has to be positive");
        }
        for (int i = mMat.length - 1; i >= 0; i--) {
            float v = mMat.get(i);
            if (v < 0.0f) {
                mMat.put(i, alpha * ((float) Math.exp(v) - 1.0f));
            }
        }
    }

    //Derivative of Exponential Linear Unit
    public void eluDerivi(IMatrix acts, float alpha) {
        // acts holds the elui outputs. For a negative input the derivative alpha * e^x equals acts
        // + alpha, so the gradient is scaled by that factor and is left unchanged elsewhere.
        // Example: alpha 1 and acts -0.632 give a scale of 0.368.
        if (alpha <= 0.0f) {
            throw new IllegalArgumentException("alpha has to be positive");
        }
        if (!sameDims(acts, false)) {
            throw new IllegalArgumentException("Invalid shape");
        }
        FloatMatrix mActs = ((HardcoreMatrixCpu) acts).mMat;
        for (int i = mMat.length - 1; i >= 0; i--) {
            if (mActs.get(i) < 0.0f) {
                mMat.put(i, mMat.get(i) * (mActs.get(i) + alpha));
            }
        }
    }

    //softmax operator
    public void softmaxi() {
        // Applies softmax to each sample row separately within each depth block of width*height
        // columns. Subtracting the row maximum first keeps exp from overflowing and does not
        // change the result. Example: (1, 2) becomes (-1, 0), then (0.368, 1), and dividing by
        // 1.368 gives (0.269, 0.731).
        int[] rangeCols;
        int n = getWidth() * getHeight();
        for (int i = 0; i < getDepth(); i++) {
            rangeCols = intervalIndices(i * n, (i + 1) * n);
            FloatMatrix mSliceDepth = mMat.getColumns(rangeCols);
            FloatMatrix rowMaxs = mSliceDepth.rowMaxs();
            mSliceDepth.subiColumnVector(rowMaxs);
            MatrixFunctions.expi(mSliceDepth);
            FloatMatrix rowSums = mSliceDepth.rowSums();
            mSliceDepth.diviColumnVector(rowSums);
            mMat.put(all(), interval(i * n, (i + 1) * n), mSliceDepth);
        }
    }

    //1/(exp(-x)+1)) logistic function
    @Override
    public void logistici() {
        // negi negates in place, expi exponentiates, addi adds 1 and rdivi takes the reciprocal,
        // so 0 maps to 1 / (1 + 1) = 0.5.
        MatrixFunctions.expi(mMat.negi()).addi(1.0f).rdivi(1.0f);
    }

    /**
     * acts holds logistic outputs, and the gradient is scaled by acts * (1 - acts). rsub builds a
     * new matrix, so acts is unchanged. Example: acts 0.5 scales by 0.25.
     */
    public void logisticDerivi(IMatrix acts) {
        if (!sameDims(acts, false)) {
            throw new IllegalArgumentException("Invalid shape");
        }
        FloatMatrix mActs = ((HardcoreMatrixCpu) acts).mMat;
        mMat.muli(mActs.rsub(1.0f).muli(mActs));
    }

    public void tanhi() {
        //hyperbolic tangent
        MatrixFunctions.tanhi(mMat);
    }

    /**
     * acts holds tanh outputs, and the gradient is scaled by 1 - acts^2, which is formed in a
     * temporary.
     */
    public void tanhDerivi(IMatrix acts) {
        if (!sameDims(acts, false)) {
            throw new IllegalArgumentException("Invalid shape");
        }
        FloatMatrix mActs = ((HardcoreMatrixCpu) acts).mMat;
        mMat.muli(mActs.mul(mActs).rsubi(1.0f));
    }

    @Override
    public float squaredSum() {
        // Sum of the squares of all elements, computed on a temporary.
        return mMat.mul(mMat).sum();
    }

    //returns an array with width = height = 1, depth = getDepth(), samples = getSamples() (for classification)
    @Override
    public IMatrix argMaxRow() {
        // For each depth block and each sample, stores the position of the largest value within
        // that block's width*height values, as a float, in a 1 x 1 x depth x n matrix.
        HardcoreMatrixCpu mRet = new HardcoreMatrixCpu(new int[]{1, 1, getDepth(), getSampleCount()});
        FloatMatrix mRetMat = mRet.mMat;
        int nDepthSize = getWidth() * getHeight();
        for (int d = 0; d < getDepth(); d++) {
            FloatMatrix sliceThis = mMat.getColumns(intervalIndices(d * nDepthSize, (d + 1) * nDepthSize));
            int[] thisMaxs = sliceThis.rowArgmaxs();
            for (int r = 0; r < mRetMat.rows; r++) {
                mRetMat.put(r, d, thisMaxs[r]);
            }
        }
        return mRet;
    }


    // cost functions
    // labels is expected to be a one-hot matrix
    public float crossEntropy(IMatrix labels) {
        // Average over samples of -sum(labels * ln this), with this holding probabilities. When
        // the minimum is below TINY, the values are shifted on a copy so that no logarithm sees
        // zero or a negative number. Example: a minimum of 0 gives a delta of 1e-30, which is
        // added to every element.
        if (!sameDims(labels, true)) {
            throw new IllegalArgumentException("invalid dimensions");
        }
        float delta = TINY - mMat.min();
        FloatMatrix mLog = mMat.dup();
        if (delta > 0) {
            mLog.addi(delta);
        }
        return -MatrixFunctions.logi(mLog).muli(((HardcoreMatrixCpu) labels).mMat).sum() / getSampleCount();
    }

    //cross entropy for recurrent neurons
    public float crossEntropyRnn(IMatrix labels, IMatrix flags) {
        // The same cross entropy, but summed per depth block and weighted by flags, a 1 x 1 x
        // depth x n mask. Each sample's weighted block sums are divided by its flag count, raised
        // to at least 1 so that a sample with all flags zero contributes 0, and the result is
        // averaged over samples. Example: flags (1, 1, 0) average the first two blocks.
        if (!this.sameDims(labels, true)) {
            throw new IllegalArgumentException("invalid dimensions between target and output");
        }
        if (!Arrays.equals(new int[]{1, 1, getDepth(), getSampleCount()}, flags.shape())) {
            throw new IllegalArgumentException("Invalid flag dimension");
        }
        HardcoreMatrixCpu flagMat = (HardcoreMatrixCpu) flags;
        HardcoreMatrixCpu mLogProd = (HardcoreMatrixCpu) copy();
        HardcoreMatrixCpu mLogProdSum = new HardcoreMatrixCpu(new int[]{1, 1, getDepth(), getSampleCount()});
        float delta = TINY - mLogProd.mMat.min();

        if (delta > 0) {
            mLogProd.mMat.addi(delta);
        }

        MatrixFunctions.logi(mLogProd.mMat).muli(((HardcoreMatrixCpu) labels).mMat);
        mLogProd.sum(new boolean[]{true, true, false, false}, mLogProdSum);
        // The flag matrix is n x depth, the same layout as mLogProdSum, so muli applies each
        // block's flag and diviColumnVector divides each sample row by its flag count.
        FloatMatrix v = mLogProdSum.mMat.muli(flagMat.mMat).diviColumnVector(flagMat.mMat.rowSums().maxi(1.0f));
        return -(v.sum() / getSampleCount());
    }

    public float mseRnn(IMatrix labels, IMatrix flags) {
        // Flag-weighted squared error: squared differences are summed per depth block, masked,
        // divided by each sample's flag count (at least 1) and averaged over samples. Unlike
        // meanSquareError, there is no factor of one half.
        if (!this.sameDims(labels, true)) {
            throw new IllegalArgumentException("invalid dimensions between target and output");
        }
        if (!Arrays.equals(new int[]{1, 1, getDepth(), getSampleCount()}, flags.shape())) {
            throw new IllegalArgumentException("Invalid flag dimension");
        }
        HardcoreMatrixCpu flagMat = (HardcoreMatrixCpu) flags;
        HardcoreMatrixCpu mSquaredDiff = (HardcoreMatrixCpu) sub(labels);
        HardcoreMatrixCpu mSquaredDiffSum = new HardcoreMatrixCpu(new int[]{1, 1, getDepth(), getSampleCount()});
        mSquaredDiff.mMat.muli(mSquaredDiff.mMat);
        mSquaredDiff.sum(new boolean[]{true, true, false, false}, mSquaredDiffSum);
        FloatMatrix v = mSquaredDiffSum.mMat.muli(flagMat.mMat).diviColumnVector(flagMat.mMat.rowSums().maxi(1.0f));
        return (v.sum() / getSampleCount());
    }

    // How many errors
    public float classificationErrorRate(IMatrix labels) {
        // Compares the arg max over each whole sample row of this and labels and returns the
        // fraction of samples where they differ. Example: 1 wrong sample out of 4 gives 0.25.
        if (!sameDims(labels, false)) {
            throw new IllegalArgumentException("invalid dimensions");
        }
        int[] labelMaxs = ((HardcoreMatrixCpu) labels).mMat.rowArgmaxs();
        int[] thisMaxs = mMat.rowArgmaxs();
        int iWrongCnt = 0;
        for (int i = labelMaxs.length - 1; i >= 0; i--) {
            if (labelMaxs[i] != thisMaxs[i]) {
                iWrongCnt++;
            }
        }
        return (float) iWrongCnt / getSampleCount();
    }
    
    public float meanSquareError(IMatrix labels) {
        // Sum of squared differences divided by twice the sample count. Example: differences (1,
        // 1) in one sample and (0, 0) in another give 2 / 4 = 0.5.
        if (!sameDims(labels, false)) {
            throw new IllegalArgumentException("invalid dimensions");
        }
        FloatMatrix m = mMat.sub(((HardcoreMatrixCpu) labels).mMat);
        float d = m.mul(m).sum();
        return d / (2.0f * getSampleCount());
    }

    public float classificationErrorRateRnn(IMatrix labels, IMatrix flags) {
        // The arg max is compared per depth block, and each mismatch counts 1 in an n x depth
        // table. The table is masked by flags, summed per sample, divided by that sample's flag
        // count (at least 1) and averaged over samples. Example: flags (1, 1, 0) with one wrong
        // flagged block give 0.5 for that sample.
        if (!sameDims(labels, true)) {
            throw new IllegalArgumentException("invalid dimensions between target and output");
        }
        if (!Arrays.equals(new int[]{ 1, 1, getDepth(), getSampleCount() }, flags.shape())) {
            throw new IllegalArgumentException("Invalid flag dimension");
        }
        FloatMatrix mLabels = ((HardcoreMatrixCpu) labels).mMat;
        FloatMatrix mFlags = ((HardcoreMatrixCpu) flags).mMat;
        FloatMatrix mWrong = new FloatMatrix(getSampleCount(), getDepth());
        int nDepthSize = getWidth() * getHeight();
        for (int d = 0; d < getDepth(); d++) {
            FloatMatrix sliceThis = mMat.getColumns(intervalIndices(d * nDepthSize, (d + 1) * nDepthSize));
            FloatMatrix sliceLabels = mLabels.getColumns(intervalIndices(d * nDepthSize, (d + 1) * nDepthSize));
            int[] thisMaxs = sliceThis.rowArgmaxs();
            int[] labelMaxs = sliceLabels.rowArgmaxs();
            for (int i = thisMaxs.length - 1; i >= 0; i--) {
                mWrong.put(i, d, (thisMaxs[i] != labelMaxs[i]) ? 1.0f : 0.0f);
            }
        }
        FloatMatrix wrong = mWrong.muli(mFlags).rowSums().divi(mFlags.rowSums().maxi(1.0f));
        return wrong.sum() / getSampleCount();
    }

    public void flagNormalize(IMatrix flags) {
        // Multiplies every value of depth block d in sample n by that sample's flag for d and
        // divides it by the sample's flag count, at least 1. Example: flags (1, 0, 1) halve blocks
        // 0 and 2 and zero block 1.
        if (!Arrays.equals(new int[]{1, 1, getDepth(), getSampleCount()}, flags.shape())) {
            throw new IllegalArgumentException("Invalid flag dimension");
        }

        FloatMatrix mFlag = ((HardcoreMatrixCpu) flags).mMat;
        FloatMatrix mFlagSum = mFlag.rowSums().maxi(1.0f);
        int nDepthSize = getWidth() * getHeight();
        for (int d = 0; d < getDepth(); d++) {
            int[] rangeCols = intervalIndices(d * nDepthSize, (d + 1) * nDepthSize);
            FloatMatrix mSlice = mMat.getColumns(rangeCols);
            mSlice.muliColumnVector(mFlag.getColumn(d)).diviColumnVector(mFlagSum);
            mMat.put(all(), interval(d * nDepthSize, (d + 1) * nDepthSize), mSlice);
        }
    }

    /**
     * Define result = this * other
     * Other must either be of size w x 1 x 1 x n or have the same height and depth with this
     *
     * @param other     right-hand operand
     * @param transpose specify if this or other is transposed before multiplication (if at all)
     * @param dest      destination; this parameter is resize() to suitable dimensions and overwritten
     */
    @Override
    public void mult(IMatrix other, TransposeMode transpose, IMatrix dest) {
        // Chooses one of three cases from the shapes. If both this and other are flat (height and
        // depth 1), it is a single jblas product. If only other is flat, each width slice of this
        // (n x width) is multiplied by other and stored as the same width slice of dest. Otherwise
        // height and depth must match, and the products of matching width slices are summed, so
        // the contraction also runs over height and depth.
        HardcoreMatrixCpu otherMat = (HardcoreMatrixCpu) other;
        HardcoreMatrixCpu destMat = (HardcoreMatrixCpu) dest;
        if (otherMat.getHeight() == 1 && otherMat.getDepth() == 1) {
            if (getHeight() == 1 && getDepth() == 1) {
                switch (transpose) {
                    case TRANSPOSE_MODE_NONE:
                        destMat.resize(new int[]{otherMat.getWidth(), 1, 1, getSampleCount()});
                        // dest's storage is replaced by the product, and the resize above has
                        // already given dest the matching shape.
                        destMat.mMat = mMat.mmul(otherMat.mMat);
                        break;
                    case TRANSPOSE_MODE_THIS:
                        destMat.resize(new int[]{otherMat.getWidth(), 1, 1, getWidth()});
                        destMat.mMat = mMat.transpose().mmul(otherMat.mMat);
                        break;
                    case TRANSPOSE_MODE_OTHER:
                        destMat.resize(new int[]{otherMat.getSampleCount(), 1, 1, getSampleCount()});
                        destMat.mMat = mMat.mmul(otherMat.mMat.transpose());
                        break;
                    default:
                        throw new NotImplementedException("Not implemented transpose mode: " + transpose.toString());
                }
            } else {
                // Example: this 3 x 2 x 1 x n with other 4 x 1 x 1 x 3 multiplies each of the 2
                // slices (n x 3) by other (3 x 4), giving n x 4 each, and dest becomes 4 x 2 x 1 x
                // n.
                int nSlices = getHeight() * getDepth();
                HardcoreMatrixCpu sliceThis = new HardcoreMatrixCpu(new int[]{getWidth(), 1, 1, getSampleCount()});
                switch (transpose) {
                    case TRANSPOSE_MODE_NONE:
                        if (getWidth() != otherMat.getSampleCount()) {
                            throw new IllegalArgumentException("Inconsistent matrix dimension");
                        }
                        destMat.resize(new int[]{otherMat.getWidth(), getHeight(), getDepth(), getSampleCount()});
                        for (int w = 0; w < nSlices; w++) {
                            getSliceWidth(w, sliceThis);
                            destMat.setSliceWidthFloatMatrix(w, sliceThis.mMat.mmul(otherMat.mMat));
                        }
                        break;
                    case TRANSPOSE_MODE_THIS:
                        if (getSampleCount() != otherMat.getSampleCount()) {
                            throw new IllegalArgumentException("Inconsistent matrix dimension");
                        }
                        // A transposed slice is width x n, so the samples are contracted and dest
                        // takes width as its sample count.
                        destMat.resize(new int[]{otherMat.getWidth(), getHeight(), getDepth(), getWidth()});
                        for (int w = 0; w < nSlices; w++) {
                            getSliceWidth(w, sliceThis);
                            destMat.setSliceWidthFloatMatrix(w, sliceThis.mMat.transpose().mmul(otherMat.mMat));
                        }
                        break;
                    case TRANSPOSE_MODE_OTHER:
                        if (getWidth() != otherMat.getWidth()) {
                            throw new IllegalArgumentException("Inconsistent matrix dimension");
                        }
                        destMat.resize(new int[]{otherMat.getSampleCount(), getHeight(), getDepth(), getSampleCount()});
                        FloatMatrix otherTransposed = otherMat.mMat.transpose();
                        for (int w = 0; w < nSlices; w++) {
                            getSliceWidth(w, sliceThis);
                            destMat.setSliceWidthFloatMatrix(w, sliceThis.mMat.mmul(otherTransposed));
                        }
                        break;
                    default:
                        throw new NotImplementedException("Not implemented transpose mode: " + transpose.toString());
                }
            }
        } else if (getHeight() != otherMat.getHeight() || getDepth() != otherMat.getDepth()) {
            throw new IllegalArgumentException("Depth and height must be the same");
        } else {
            switch (transpose) {
                case TRANSPOSE_MODE_NONE:
                    destMat.resize(new int[]{otherMat.getWidth(), 1, 1, getSampleCount()});
                    break;
                case TRANSPOSE_MODE_THIS:
                    destMat.resize(new int[]{otherMat.getWidth(), 1, 1, getWidth()});
                    break;
                case TRANSPOSE_MODE_OTHER:
                    destMat.resize(new int[]{otherMat.getSampleCount(), 1, 1, getSampleCount()});
                    break;
                default:
                    throw new NotImplementedException("Not implemented transpose mode: " + transpose.toString());
            }

            // dest is zeroed because the slice products are accumulated into it.
            destMat.mMat.fill(0.0f);
            int nSlices = getHeight() * getDepth();
            // These first calls only allocate slice buffers of the right shape; the loop
            // overwrites them.
            HardcoreMatrixCpu sliceThis = (HardcoreMatrixCpu) getSliceWidth(0);
            HardcoreMatrixCpu sliceOther = (HardcoreMatrixCpu) other.getSliceWidth(0);

            for (int i = 0; i < nSlices; i++) {
                getSliceWidth(i, sliceThis);
                otherMat.getSliceWidth(i, sliceOther);
                switch (transpose) {
                    case TRANSPOSE_MODE_NONE:
                        destMat.mMat.addi(sliceThis.mMat.mmul(sliceOther.mMat));
                        break;
                    case TRANSPOSE_MODE_THIS:
                        destMat.mMat.addi(sliceThis.mMat.transpose().mmul(sliceOther.mMat));
                        break;
                    case TRANSPOSE_MODE_OTHER:
                        destMat.mMat.addi(sliceThis.mMat.mmul(sliceOther.mMat.transpose()));
                        break;
                    default:
                        throw new NotImplementedException("Not implemented transpose mode: " + transpose.toString());
                }
            }
        }
    }

    public void multi(float alpha) {
        mMat.muli(alpha);
    }

    public void multi(IMatrix other) {
        // Element-by-element product; only the flattened sizes have to match.
        if (!sameDims(other, false)) {
            throw new IllegalArgumentException("Invalid matrix shape");
        }
        mMat.muli(((HardcoreMatrixCpu) other).mMat);
    }

    public void sqrti() {
        MatrixFunctions.sqrti(mMat);
    }

    public void divi(IMatrix other, float alpha) {
        // this = this * alpha / other, element by element; under float division a zero in other
        // yields infinity or NaN.
        if (!sameDims(other, false)) {
            throw new IllegalArgumentException("Invalid matrix shape");
        }
        mMat.muli(alpha).divi(((HardcoreMatrixCpu) other).mMat);
    }

    public float negativeBernoulliLogLikelihoodRnn(IMatrix labels, IMatrix flags) {
        // Treats this as logits: p = logistic(this) is computed on a copy, then y ln p + (1 - y)
        // ln(1 - p) per element, with each logarithm's argument shifted up to TINY when needed.
        // The result is summed per depth block, masked by flags, divided by each sample's flag
        // count (at least 1), negated and averaged over samples.
        if (!sameDims(labels, true)) {
            throw new IllegalArgumentException("invalid dimensions between target and output");
        }
        if (!Arrays.equals(new int[]{1, 1, getDepth(), getSampleCount()}, flags.shape())) {
            throw new IllegalArgumentException("Invalid flag dimension");
        }
        FloatMatrix mLabels = ((HardcoreMatrixCpu) labels).mMat;
        FloatMatrix mFlags = ((HardcoreMatrixCpu) flags).mMat;
        HardcoreMatrixCpu mLogisticPredict = (HardcoreMatrixCpu) copy();
        mLogisticPredict.logistici(); // p

        HardcoreMatrixCpu mLogPredict = (HardcoreMatrixCpu) mLogisticPredict.copy();
        float delta = TINY - mLogPredict.mMat.min();
        if (delta > 0) {
            mLogPredict.mMat.addi(delta);
        }
        MatrixFunctions.logi(mLogPredict.mMat); // ln p

        FloatMatrix mLogOneMinusPredict = mLogisticPredict.mMat.rsub(1.0f);
        delta = TINY - mLogOneMinusPredict.min();
        if (delta > 0) {
            mLogOneMinusPredict.addi(delta);
        }
        MatrixFunctions.logi(mLogOneMinusPredict); // log (1-p)
        HardcoreMatrixCpu mLogPredictSum = new HardcoreMatrixCpu(new int[]{1, 1, getDepth(), getSampleCount()});
        mLogPredict.mMat.muli(mLabels).addi(mLabels.rsub(1.0f).muli(mLogOneMinusPredict));
        mLogPredict.sum(new boolean[]{true, true, false, false}, mLogPredictSum);
        FloatMatrix v = mLogPredictSum.mMat.muli(mFlags).diviColumnVector(mFlags.rowSums().maxi(1.0f));
        return -v.sum() / getSampleCount();
    }

    public void negativeBernoulliLogLikelihoodRnnDeriv(IMatrix labels, IMatrix error) {
        // error = logistic(this) - labels, the derivative of the per-element negative Bernoulli
        // log likelihood with respect to the logit; flags are not applied here.
        if (!sameDims(labels, true)) {
            throw new IllegalArgumentException("invalid dimensions between target and output");
        }
        error.resize(shape());
        copyTo(error);
        error.logistici();
        error.addi(labels, -1.0f);
    }

    public Adann.Matrix toProto() {
        // Writes the shape followed by all values in jblas's column-major element order, which the
        // protocol-buffer constructor reads back with index c * rows + r.
        Adann.Matrix.Builder builder = Adann.Matrix.newBuilder();
        for (int i : shape()) {
            builder.addShape(i);
        }
        return builder
                .addAllValues(mMat.elementsAsList())
                .build();
    }

    @Override
    public void copyTo(IMatrix other) {
        // other only needs a matching flattened size, and its shape is kept, so copying into a
        // different shape reinterprets the values.
        if (!sameDims(other, false)) {
            throw new IllegalArgumentException("Invalid shape");
        }
        ((HardcoreMatrixCpu) other).mMat.copy(mMat);
    }

    @Override
    public void fromDataArray(IDataArray dataArray, int[] newShape) {
        // dataArray rows are samples, and its column count must equal newShape's
        // width*height*depth. The matrix is resized and then filled element by element.
        if (newShape.length != 4 || dataArray.getCols() != newShape[0] * newShape[1] * newShape[2]
                || dataArray.getRows() != newShape[3]) {
            throw new IllegalArgumentException("Inconsistent dimensions between data and shape");
        }
        resize(newShape);
        float[][] arr = dataArray.toArray();
        for (int r = 0; r < mMat.rows; r++) {
            for (int c = 0; c < mMat.columns; c++) {
                mMat.put(r, c, arr[r][c]);
            }
        }
    }

    @Override
    public IMatrix copy() {
        // Deep copy through the copy constructor.
        return new HardcoreMatrixCpu(this);
    }

    /**
     * The body is empty, so calling free() on an instance of this class does nothing.
     */
    @Override
    public void free() {
    }

    @Override
    public String toString() {
        // Formats elements with %f, separates columns by commas and puts each sample row on its
        // own line.
        return mMat.toString("%f", "[", "]", ", ", "\n");
    }


    public float[][] toArray() {
        // Returns a new array with one inner array per sample.
        return mMat.toArray2();
    }

}

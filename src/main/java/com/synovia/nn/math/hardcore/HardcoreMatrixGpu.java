/*
 * Holds a four-dimensional float tensor (width, height, depth, samples) in GPU memory and
 * implements the IMatrix operations on it with cuBLAS, cuSOLVER, cuRAND and custom kernels fetched
 * through KernelLoader and launched by KernelRunner. The data is one column-major matrix with
 * sampleCount rows and width*height*depth columns: each sample is a row, the leading dimension is
 * the sample count, and the feature index w + h*width + d*width*height picks the column. Most
 * operations cast their IMatrix arguments to this class and work on the raw device pointers, so
 * those arguments must be GPU matrices too. Many operations allocate temporary device buffers and
 * release them after a synchronize, while a matrix's own buffer stays allocated until free() is
 * called.
 */
package com.synovia.nn.math.hardcore;

import com.synovia.nn.math.IDataArray;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MathUtil;
import com.synovia.nn.math.hardcore.jcuda.JCudaContext;
import com.synovia.nn.math.hardcore.jcuda.JCudaUtil;
import com.synovia.nn.math.hardcore.jcuda.KernelRunner;
import com.synovia.nn.math.hardcore.jcuda.kernel.KernelLoader;
import com.synovia.nn.proto.Adann;
import com.google.common.primitives.Floats;

import java.util.Arrays;

import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.jcublas.JCublas;
import jcuda.jcublas.JCublas2;
import jcuda.jcublas.cublasOperation;
import jcuda.jcurand.JCurand;
import jcuda.jcusolver.JCusolverDn;
import jcuda.runtime.JCuda;
import jcuda.runtime.cudaMemcpyKind;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.NotImplementedException;

/**
 * GPU implementation of IMatrix. Rows are samples and columns are the flattened width x height x
 * depth features, so per-sample operations work on strided rows and per-feature operations on
 * contiguous runs of sampleCount floats.
 */
public class HardcoreMatrixGpu implements IMatrix {
    /**
     * Device buffer of getElementCount() floats in column-major order; resize() replaces it when
     * the shape changes, and free() sets it to null.
     */
    private Pointer mPointer;
    /**
     * Order is {width, height, depth, sampleCount}; every assignment goes through validateShape or
     * another matrix's shape(), so it always holds four positive entries.
     */
    private int[] mShape;

    /**
     * Constructor
     * @param shape
     */
    public HardcoreMatrixGpu(final int[] shape) {
        // The new buffer is zero-filled by cudaMemset, so a matrix built from a shape alone starts
        // as all zeros.
        mShape = validateShape(shape);
        int n = getElementCount() * Sizeof.FLOAT;
        mPointer = JCudaUtil.allocDevice(n);
        JCuda.cudaMemset(mPointer, 0, n);
    }

    /**
     * Constructor
     * @param arr
     * @param shape
     */
    public HardcoreMatrixGpu(float[][] arr, int[] shape) {
        // Each inner array is one sample, so the rows must be non-empty and of equal length, and
        // the shape must agree: arr.length equals the sample count and the row length equals
        // width*height*depth.
        if (arr.length <= 0)
            throw new IllegalArgumentException("Empty data array");
        final int iCols = arr[0].length;
        for(float[] a : arr) {
            if (iCols != a.length)
                throw new IllegalArgumentException("Inconsistent number of columns in the array");
        }
        mShape = validateShape(shape);
        if (getSampleCount() != arr.length || getSampleDim() != iCols)
            throw new IllegalArgumentException("Inconsistent dimensions between data and shape");

        // Converts row-major host rows to the device layout: element (i, j) goes to j*iRows + i.
        // For a 2x3 input the buffer becomes a00, a10, a01, a11, a02, a12.
        float[] arrColMajor = new float[getElementCount()];
        int iRows = arr.length;
        for (int j = 0; j < iCols; ++j)
            for (int i = 0; i < iRows; ++i)
                arrColMajor[j * iRows + i] = arr[i][j];

        mPointer = JCudaUtil.copyToDevice(arrColMajor);
    }

    /**
     * Constructor
     * @param m
     */
    public HardcoreMatrixGpu(Adann.Matrix m) {
        // The values list is copied to the device unchanged, so it must already be in the
        // column-major order that toProto() writes; the shape entries are simply copied index by
        // index.
        int[] shape = new int[m.getShapeCount()];
        for(int i = m.getShapeCount() - 1; i >= 0; --i)
            shape[i] = (int)m.getShape(i);
        mShape = validateShape(shape);
        mPointer = JCudaUtil.copyToDevice(Floats.toArray(m.getValuesList()));
    }

    /**
     * Constructor
     * @param other
     */
    public HardcoreMatrixGpu(HardcoreMatrixGpu other) {
        // Deep copy: a fresh device buffer of the same size is filled by a device-to-device copy,
        // so the two matrices never share memory.
        mShape = other.shape();
        int n = other.getElementCount() * Sizeof.FLOAT;
        mPointer = JCudaUtil.allocDevice(n);
        JCuda.cudaMemcpy(mPointer, other.mPointer, n, cudaMemcpyKind.cudaMemcpyDeviceToDevice);
    }

    /**
     * Accepts exactly four strictly positive sizes and returns a private copy, so later changes to
     * the caller's array cannot change this matrix's shape.
     */
    private static int[] validateShape(final int[] shape) {
        if (shape.length != 4) throw new IllegalArgumentException("Matrix has to be 4-dimensional");
        for(int i : shape)
            if (i <= 0) throw new IllegalArgumentException(String.format("Invalid shape value: %d", i));
        return Arrays.copyOf(shape, shape.length);
    }

    /**
     * Byte offset of element (w, h, d, s). The feature column is w + h*W + d*W*H, and the float
     * index is column*S + s because each column holds S samples. checkDim=false skips the bounds
     * test for internal callers that build valid indices themselves.
     */
    private long getByteOffset(final int[] idx, final boolean checkDim) {
        if (checkDim)
            for (int i = 0; i < mShape.length; ++i)
                if (idx[i] < 0 || idx[i] >= mShape[i])
                    throw new IllegalArgumentException("Invalid shape indices");
        // Example for shape {2,3,4,5} and index {1,2,3,4}: column = 3*6 + 2*2 + 1 = 23, float
        // index = 23*5 + 4 = 119, byte offset = 476.
        final int iCol = idx[2] * mShape[0]*mShape[1] + idx[1] * mShape[0] + idx[0];
        return Sizeof.FLOAT * (iCol * mShape[3] + idx[3]);
    }

    private long getByteOffset(final int idxWidth, final int idxHeight, final int idxDepth, final int idxSample, final boolean checkDim) {
        return getByteOffset(new int[] {idxWidth, idxHeight, idxDepth, idxSample }, checkDim);
    }

    private int getElementCount() {
        return mShape[0] * mShape[1] * mShape[2] * mShape[3];
    }

    /**
     * Arrays of fewer than four values are printed in full; longer ones are shortened to the first
     * two and last two, so [1,2,3,4,5] prints as "1.0, 2.0, ..., 4.0, 5.0".
     */
    private static void arrToString(final StringBuilder stringBuilder, final float[] arr) {
        if (arr.length < 4) {
            for (int i = 0; i < arr.length; ++i) {
                stringBuilder.append(arr[i]);
                if (i < arr.length - 1)
                    stringBuilder.append(", ");
            }
        } else {
            stringBuilder
                    .append(arr[0]).append(", ")
                    .append(arr[1]).append(", ..., ")
                    .append(arr[arr.length - 2]).append(", ")
                    .append(arr[arr.length - 1]);
        }
    }

    /**
     * Wraps cublasSgemm for C = op(A)op(B) (+ C when accumulate is true). C's rows and columns
     * come from its sample count and sample dimension, k is A's sample dimension when A is not
     * transposed and its sample count when it is, and every leading dimension is that matrix's
     * sample count. Callers must resize C beforehand and make the inner dimensions agree, because
     * nothing is checked here.
     */
    private static void mmul(final HardcoreMatrixGpu mA, final int transA,
                             final HardcoreMatrixGpu mB, final int transB,
                             final HardcoreMatrixGpu mC, final boolean accumulate) {
        // C = alpha op(A)op(B) + beta C, where A, B and C are stored in column-major format
        // with dimensions op(A) m x k, op(B) k x n and C m x n
        JCublas2.cublasSgemm(
                JCudaContext.getInstance().getCublasHandle(),
                transA,
                transB,
                mC.getSampleCount(),
                mC.getSampleDim(),
                transA == cublasOperation.CUBLAS_OP_N ? mA.getSampleDim() : mA.getSampleCount(),
                JCudaContext.getInstance().one(),
                mA.mPointer, mA.getSampleCount(),
                mB.mPointer, mB.getSampleCount(),
                accumulate ? JCudaContext.getInstance().one() : JCudaContext.getInstance().zero(),
                mC.mPointer,
                mC.getSampleCount());
    }

    /**
     * Sums over a single axis and resizes dest to this shape with that axis set to 1. dest must be
     * a HardcoreMatrixGpu because its pointer is used directly. Width, height and depth are
     * reduced with the sum_columns kernel, and samples with a cuBLAS matrix-vector product.
     */
    private void sumAlongDimension(int dim, IMatrix dest) {
        switch (dim) {
            case 0: // dim 0==width
                dest.resize(new int[]{1, getHeight(), getDepth(), getSampleCount()});
                KernelRunner.sumColumns(KernelLoader.get("sum_columns"), mPointer, getSampleCount(), getSampleDim(), getWidth(), 1, ((HardcoreMatrixGpu) dest).mPointer);
                break;
            case 1: { // dim 1==height
                    dest.resize(new int[]{getWidth(), 1, getDepth(), getSampleCount()});
                    HardcoreMatrixGpu destMat = (HardcoreMatrixGpu)dest;
                    int depthSize = getWidth() * getHeight();
                    // Height is reduced one depth slice at a time: each call gets the start of
                    // depth slice d in this matrix and in dest, so the kernel never mixes values
                    // from different depths.
                    for(int d = 0; d < getDepth(); ++d)
                        KernelRunner.sumColumns(KernelLoader.get("sum_columns"),
                                mPointer.withByteOffset(getByteOffset(0, 0, d, 0, false)),
                                getSampleCount(), depthSize, depthSize,
                                getWidth(),
                                destMat.mPointer.withByteOffset(destMat.getByteOffset(0, 0, d, 0, false)));
                }
                break;
            case 2: // dim 2==depth
                dest.resize(new int[]{getWidth(), getHeight(), 1, getSampleCount()});
                KernelRunner.sumColumns(KernelLoader.get("sum_columns"), mPointer, getSampleCount(), getSampleDim(), getSampleDim(), getWidth() * getHeight(), ((HardcoreMatrixGpu) dest).mPointer);
                break;
            case 3: { // dim 3==sample
                    dest.resize(new int[]{getWidth(), getHeight(), getDepth(), 1});
                    // Multiplying the transposed S x sampleDim matrix by a vector of S ones gives,
                    // for each feature, its total over all samples; that is, a {W,H,D,1} result.
                    Pointer mOnes = JCudaUtil.ones(getSampleCount(), 1);
                    // multiplies the transposed m x n matrix A with the vector of ones
                    JCublas2.cublasSgemv(JCudaContext.getInstance().getCublasHandle(),
                            cublasOperation.CUBLAS_OP_T,
                            getSampleCount(), // m
                            getSampleDim(), // n
                            JCudaContext.getInstance().one(),
                            mPointer, getSampleCount(),
                            mOnes, 1,
                            JCudaContext.getInstance().zero(),
                            ((HardcoreMatrixGpu) dest).mPointer, 1);
                    // The gemv has to finish before its ones vector is released, so the device is
                    // synchronized first.
                    JCuda.cudaDeviceSynchronize();
                    JCuda.cudaFree(mOnes);
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid dim");
        }
    }

    /* Simple members */
    @Override
    public int[] shape() {
        // Returns a copy so that callers cannot change mShape behind this object's back.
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

    @Override
    public int getSampleDim() {
        // The number of columns in the device matrix, i.e. the number of features in one sample.
        return mShape[0]*mShape[1]*mShape[2];
    }

    @Override
    public int getSampleCount() {
        return mShape[3];
    }

    /* Shape manipulation */
    @Override
    public void resize(int[] shape) {
        // When the shape changes, the old buffer is released and a new one of the new size is
        // allocated, and the old contents are not carried over; when the shape is equal, nothing
        // is done and the data stays. Callers such as the loss and convolution methods rely on
        // this to reuse temporaries.
        int[] newShape = validateShape(shape);
        if (!Arrays.equals(mShape, newShape)) {
            mShape = newShape;
            if (mPointer != null) JCuda.cudaFree(mPointer);
            mPointer = JCudaUtil.allocDevice(getElementCount() * Sizeof.FLOAT);
        }
    }

    @Override
    public void reshape(int[] shape) {
        int[] newShape = validateShape(shape);
        if (Arrays.equals(mShape, newShape)) return;
        // Only shapes with the same total element count are accepted. Example: {6,1,1,2} can
        // become {3,2,1,2} or {2,1,1,6}, but not {5,1,1,2}.
        if (!(mShape[0]*mShape[1]*mShape[2]*mShape[3] == newShape[0]*newShape[1]*newShape[2]*newShape[3]))
            throw new IllegalArgumentException("the number of elements must be equal to those in this");

        // If the sample count is unchanged, the S x sampleDim matrix is identical and only the
        // split of the columns into width, height and depth changes, so replacing mShape is enough
        // and no data moves.
        if (mShape[3] == newShape[3]) {
            mShape = newShape;
        } else {
            // entry-wise transposition to new shape
            int n = getElementCount();
            // The reshape kernel reads from a copy of the data because it writes its result into
            // the matrix's own buffer, and reading and writing the same memory would mix old and
            // new values. The copy is synchronized before the kernel starts.
            Pointer pTmp = JCudaUtil.allocDevice(n * Sizeof.FLOAT);
            JCuda.cudaMemcpy(pTmp, mPointer, n * Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyDeviceToDevice);
            JCuda.cudaDeviceSynchronize();

            KernelRunner.reshape(KernelLoader.get("reshape"), n,
                    mPointer, newShape[0]*newShape[1]*newShape[2],
                    pTmp, mShape[0]*mShape[1]*mShape[2]);

            mShape = newShape;
            JCuda.cudaFree(pTmp);
        }
    }

    /* Elements manipulation */
    @Override
    public void setValue(float f) {
        // Fills every element with f on the device.
        JCudaUtil.fillDevicePointer(mPointer, getElementCount(), f);
    }

    @Override
    public void setValue(int idxWidth, int idxHeight, int idxDepth, int idxSample, float f) {
        // Writes a single float through a one-element host-to-device copy at the element's byte
        // offset; the indices are bounds-checked, so an out-of-range index throws instead of
        // writing elsewhere.
        JCudaUtil.copyToDevice(new float[] {f}, mPointer.withByteOffset(getByteOffset(idxWidth, idxHeight, idxDepth, idxSample, true)));
    }

    @Override
    public float getValue(int idxWidth, int idxHeight, int idxDepth, int idxSample) {
        // Reads one element back to the host through a one-element copy; the indices are
        // bounds-checked just as in the setter.
        return JCudaUtil.copyToHost(mPointer.withByteOffset(getByteOffset(idxWidth, idxHeight, idxDepth, idxSample, true)), 1)[0];
    }

    /**
     * With byShape the four sizes must match exactly. Otherwise only the sample count and sample
     * dimension are compared, so {6,1,1,2} and {2,3,1,2} count as equal. Element-wise operations
     * use this looser test because they only see the flat buffer.
     */
    public boolean sameDims(IMatrix other, boolean byShape) {
        if (byShape)
            return Arrays.equals(mShape, other.shape());
        else
            return getSampleCount() == other.getSampleCount() && getSampleDim() == other.getSampleDim();
    }

    /* Random initialization */
    public void randUniform(float low, float high) {
        // Fills the matrix with cuRAND uniform values, which lie in (0, 1], scales them by high -
        // low and then applies the scalar_add kernel with arguments 1 and low. Together these map
        // the values onto the interval from low to high. low must be strictly below high.
        if (low >= high)
            throw new IllegalArgumentException("low is greater than high");
        JCurand.curandGenerateUniform(JCudaContext.getInstance().getCurandGenerator(), mPointer, getElementCount());
        multi(high - low);
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_add"), mPointer, getElementCount(), 1.0f, low, mPointer);
    }

    @Override
    public void randGaussian(float sigma) {
        if (sigma <= 0.0f)
            throw new IllegalArgumentException("Sigma must be positive");
        // cuRAND's normal generator needs an even number of outputs, so an odd count is rounded up
        // into a temporary buffer and only the needed values are copied. Example: a {3,1,1,1}
        // matrix generates 4 values and keeps the first 3.
        if ((getElementCount() & 1) != 0) { // If the number of elements to generate is odd
            int n = getElementCount() + 1;
            Pointer pTmp = JCudaUtil.allocDevice(n*Sizeof.FLOAT);
            JCurand.curandGenerateNormal(JCudaContext.getInstance().getCurandGenerator(), pTmp, n, 0.0f, sigma);
            JCuda.cudaMemcpy(mPointer, pTmp, getElementCount() * Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyDeviceToDevice);
            JCuda.cudaDeviceSynchronize();
            JCuda.cudaFree(pTmp);
        } else {
            JCurand.curandGenerateNormal(JCudaContext.getInstance().getCurandGenerator(), mPointer, getElementCount(), 0.0f, sigma);
            JCuda.cudaDeviceSynchronize();
        }
    }

    /**
     * Fills a temporary buffer with uniform random numbers and combines it with the current
     * contents through the binary_gt kernel, writing in place. The result therefore depends on
     * what the matrix held before the call.
     */
    public void randBernoullii() {
        Pointer tmp = JCudaUtil.allocDevice(getElementCount() * Sizeof.FLOAT);
        JCurand.curandGenerateUniform(JCudaContext.getInstance().getCurandGenerator(), tmp, getElementCount());
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_gt"), mPointer, getElementCount(), tmp, 1.0f, mPointer);
        JCuda.cudaDeviceSynchronize();
        JCuda.cudaFree(tmp);
    }

    public void scaledIdentity(float scalingFactor) {
        // Only square matrices, where the sample count equals the sample dimension, are accepted.
        // cublasScopy writes N ones with a stride of N+1, which reaches exactly the diagonal, and
        // multi then scales those ones to the requested factor.
        if (getSampleCount() != getSampleDim())
            throw new IllegalArgumentException("Only applicable for square matrix");
        Pointer pOnes = JCudaUtil.ones(getSampleCount(), 1);
        // In column-major storage the diagonal is every (N+1)th float; for example, N = 3 writes
        // floats 0, 4 and 8. Off-diagonal entries are cleared first, as on the CPU.
        setValue(0.0f);
        JCublas2.cublasScopy(JCudaContext.getInstance().getCublasHandle(),
                getSampleCount(), pOnes, 1, mPointer, getSampleCount() + 1);
        JCuda.cudaDeviceSynchronize();
        multi(scalingFactor);
    }

    /* Matrix API */
    public IMatrix[] svd() {
        // Computes a thin SVD this = U S Vt, with m samples, n features and k = min(m, n). It
        // returns U as {k,1,1,m}, S as {1,1,1,k} and Vt as {n,1,1,k}, which are m x k, k x 1 and k
        // x n matrices in this class's layout. cuSOLVER's gesvd only accepts inputs with at least
        // as many rows as columns, which is why the transpose below is needed.
        int[] workSize = new int[1];
        int m = getSampleCount(), n = getSampleDim();
        int k = Math.min(m, n);
        boolean mustTranspose = m < n;

        // If m < n, the SVD is computed on the transpose
        Pointer data = JCudaUtil.allocDevice(m*n*Sizeof.FLOAT);
        // cublasSgeam with a zero beta writes the n x m transpose into data; the empty B pointer
        // is paired with that zero beta.
        if (mustTranspose) {
            JCublas2.cublasSgeam(JCudaContext.getInstance().getCublasHandle(),
                    cublasOperation.CUBLAS_OP_T, cublasOperation.CUBLAS_OP_N,
                    n, m,
                    JCudaContext.getInstance().one(), mPointer, m,
                    JCudaContext.getInstance().zero(), new Pointer(), n,
                    data, n);
            // From here on, m and n describe the transposed input, so for an original 2 x 3 input
            // the solver sees m = 3, n = 2 and k stays 2.
            int oldM = m; m = n; n = oldM;
        } else {
            JCuda.cudaMemcpy(data, mPointer, getElementCount()*Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyDeviceToDevice);
        }
        // Asks cuSOLVER for the workspace size for these dimensions before the work buffer is
        // allocated.
        JCusolverDn.cusolverDnSgesvd_bufferSize(JCudaContext.getInstance().getCusolverDnHandle(), m, n, workSize);

        Pointer work = JCudaUtil.allocDevice(workSize[0] * Sizeof.FLOAT);
        Pointer arrU = JCudaUtil.allocDevice(m*m*Sizeof.FLOAT);
        Pointer arrS = JCudaUtil.allocDevice(k*Sizeof.FLOAT);
        Pointer arrVt = JCudaUtil.allocDevice(n*n*Sizeof.FLOAT);
        Pointer devInfo = JCudaUtil.allocDevice(Sizeof.FLOAT);

        // overwrites 'data' at the end of computation
        JCusolverDn.cusolverDnSgesvd(JCudaContext.getInstance().getCusolverDnHandle(),
                'A', 'A',
                m, n,
                data, m,
                arrS, arrU, m,
                arrVt, n,
                work, workSize[0], new Pointer(), devInfo);
        // devInfo is read back to the host before the temporaries are freed, and a nonzero value
        // stops with an exception after the U, S and Vt buffers are also released.
        float[] arrDevInfo = JCudaUtil.copyToHost(devInfo, 1);
        JCuda.cudaFree(data);
        JCuda.cudaFree(work);
        JCuda.cudaFree(devInfo);

        if (arrDevInfo[0] != 0.0f) {
            JCuda.cudaFree(arrU);
            JCuda.cudaFree(arrS);
            JCuda.cudaFree(arrVt);
            throw new IllegalArgumentException(String.format("Failed to compute SVD. devInfo was %.1f", arrDevInfo[0]));
        }

        // The k singular values are copied into a column of k samples.
        HardcoreMatrixGpu mS = new HardcoreMatrixGpu(new int[] {1, 1, 1, k});
        JCuda.cudaMemcpy(mS.mPointer, arrS, k*Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyDeviceToDevice);

        HardcoreMatrixGpu mU, mVt;
        // On the transposed input A^T = U' S V'^T, so A = V' S U'^T. The original U is therefore
        // the first k columns of V' (the transpose of the first k rows of arrVt), and the original
        // Vt is the first k columns of U' transposed. Example: a 2 x 3 input gives mU {2,1,1,2}
        // and mVt {3,1,1,2}.
        if (mustTranspose) {
            // arrU is in col-major and of shape m x m, need to transpose, take only k rows, and get back to col-major
            mU = new HardcoreMatrixGpu(new int[] {k, 1, 1, n});
            mVt = new HardcoreMatrixGpu(new int[] {m, 1, 1, k});

            // Transposes the leading m x k block of arrU into a k x m matrix, giving the k rows of
            // the original Vt.
            JCublas2.cublasSgeam(JCudaContext.getInstance().getCublasHandle(),
                    cublasOperation.CUBLAS_OP_T, cublasOperation.CUBLAS_OP_N,
                    k, m,
                    JCudaContext.getInstance().one(), arrU, m,
                    JCudaContext.getInstance().zero(), new Pointer(), k,
                    mVt.mPointer, k);

            // cublasGetMatrix copies the top k rows of the n x n arrVt into a k x n buffer with
            // leading dimension k; the next geam transposes that buffer into the n x k original U.
            Pointer pKRowsOfVt = JCudaUtil.allocDevice(k * n * Sizeof.FLOAT);
            JCublas.cublasGetMatrix(k, n, Sizeof.FLOAT, arrVt, n, pKRowsOfVt, k);

            JCublas2.cublasSgeam(JCudaContext.getInstance().getCublasHandle(),
                    cublasOperation.CUBLAS_OP_T, cublasOperation.CUBLAS_OP_N,
                    n, k,
                    JCudaContext.getInstance().one(), pKRowsOfVt, k,
                    JCudaContext.getInstance().zero(), new Pointer(), n,
                    mU.mPointer, n);

            JCuda.cudaFree(pKRowsOfVt);
        } else {
            // Without a transpose, the first k columns of the column-major arrU form one
            // contiguous block of m*k floats, so a plain copy gives U. Vt takes the first k rows
            // of arrVt.
            mU = new HardcoreMatrixGpu(new int[]{k, 1, 1, m});
            mVt = new HardcoreMatrixGpu(new int[]{n, 1, 1, k});
            JCuda.cudaMemcpy(mU.mPointer, arrU, m * k * Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyDeviceToDevice);
            JCublas.cublasGetMatrix(k, n, Sizeof.FLOAT, arrVt, n, mVt.mPointer, k);
        }

        JCuda.cudaFree(arrU);
        JCuda.cudaFree(arrS);
        JCuda.cudaFree(arrVt);

        return new IMatrix[] {mU, mS, mVt};
    }

    /**
     * Returns a new matrix equal to this minus mat; this and mat are left unchanged.
     */
    public IMatrix sub(IMatrix mat) {
        HardcoreMatrixGpu mRet = new HardcoreMatrixGpu(shape());
        add(mat, -1.0f, mRet);
        return mRet;
    }

    /**
     * Computes result = this + alpha*other with cublasSaxpy over the flat buffers. other and this
     * only have to agree in sample count and sample dimension. When result is a different matrix,
     * it is first resized to this shape and filled with this matrix's values, so saxpy only adds
     * to it.
     */
    public void add(IMatrix other, float alpha, IMatrix result) {
        if (!sameDims(other, false))
            throw new IllegalArgumentException("Inconsistent shape");
        // When result is this matrix, the copy is skipped and the update happens in place, which
        // is how addi works.
        if (result != this) {
            result.resize(shape());
            copyTo(result);
        }

        // compute 'result' += alpha * 'other'
        Pointer mAlpha = JCudaUtil.copyToDevice(new float[] {alpha});

        JCublas2.cublasSaxpy(JCudaContext.getInstance().getCublasHandle(),
                getElementCount(),
                mAlpha,
                ((HardcoreMatrixGpu)other).mPointer, 1,
                ((HardcoreMatrixGpu)result).mPointer, 1);

        // alpha lives in a one-element device buffer, so the device is synchronized before that
        // buffer is freed to make sure saxpy has finished reading it.
        JCuda.cudaDeviceSynchronize();
        JCuda.cudaFree(mAlpha);
    }

    @Override
    public void addi(IMatrix other, float alpha) {
        add(other, alpha, this);
    }

    /**
     * Adds a bias to every sample. The bias must match width and height, hold one sample, and have
     * either this matrix's depth or depth 1. A depth-1 bias is first repeated across all depth
     * slices so that it has sampleDim values.
     */
    public void addBiasi(IMatrix bias) {
        if (getWidth() != bias.getWidth() || getHeight() != bias.getHeight() || bias.getSampleCount() != 1) {
            throw new IllegalArgumentException("bias must have dimensions this.width x this.height x WHATEVER x 1");
        }

        boolean bFree = true;
        Pointer mBiasRep;
        // A bias with matching depth already has sampleDim values, so its own buffer is used and
        // must not be freed at the end; bFree tracks this.
        if (getDepth() == bias.getDepth()) {
            mBiasRep = ((HardcoreMatrixGpu)bias).mPointer;
            bFree = false;
        }  else if(bias.getDepth() == 1) {
            // now: getSampleDim x 1 x 1 x 1
            mBiasRep = JCudaUtil.allocDevice(getSampleDim() * Sizeof.FLOAT);
            Pointer mOnesDepth = JCudaUtil.ones(1, getDepth());

            // compute mBiasRep = bias.flatten * mOnesDepth'
            JCublas2.cublasSgemm(
                    JCudaContext.getInstance().getCublasHandle(),
                    cublasOperation.CUBLAS_OP_N,
                    cublasOperation.CUBLAS_OP_N,
                    bias.getSampleDim(), // m
                    getDepth(), // n
                    1, // k
                    JCudaContext.getInstance().one(),
                    ((HardcoreMatrixGpu)bias).mPointer, bias.getSampleDim(),
                    mOnesDepth, 1,
                    JCudaContext.getInstance().zero(),
                    mBiasRep, bias.getSampleDim());
            JCuda.cudaDeviceSynchronize();
            JCuda.cudaFree(mOnesDepth);
        } else {
            throw new IllegalArgumentException("Only accept bias with depth = 1");
        }

        // A rank-one gemm with beta one, ones(S) times the 1 x sampleDim bias row, adds the same
        // bias row to every sample row. Example: W=2, H=1, D=3, S=4 repeats a 2-value bias into 6
        // values and adds them to each of the 4 rows.
        Pointer mOnes = JCudaUtil.ones(getSampleCount(), 1);

        // compute mPointer += mOnes * mBiasRep' = getSampleCount x 1 * 1 x getSampleDim
        JCublas2.cublasSgemm(
                JCudaContext.getInstance().getCublasHandle(),
                cublasOperation.CUBLAS_OP_N,
                cublasOperation.CUBLAS_OP_N,
                getSampleCount(), // m
                getSampleDim(), // n
                1, // k
                JCudaContext.getInstance().one(),
                mOnes, getSampleCount(),
                mBiasRep, 1,
                JCudaContext.getInstance().one(),
                mPointer, getSampleCount());
        JCuda.cudaDeviceSynchronize();

        JCuda.cudaFree(mOnes);
        // Only the repeated bias built in the depth-1 branch is freed, because the other branch
        // borrowed the caller's buffer.
        if(bFree) JCuda.cudaFree(mBiasRep);
    }


    /**
     * Adds one scalar per depth slice. bias must have depth values, and each value is repeated
     * over the width*height features of its slice before being added to every sample. Example: W*H
     * = 4 with bias [b0, b1] builds b0,b0,b0,b0,b1,b1,b1,b1.
     */
    public void addBiasDepthi(IMatrix bias) {
        if (getDepth() != bias.getSampleDim()) {
            throw new IllegalArgumentException("bias must have length getSampleDim()");
        }

        // now: getSampleDim x 1 x 1 x 1
        Pointer mBiasRep = JCudaUtil.allocDevice(getSampleDim() * Sizeof.FLOAT);
        int n = getWidth()*getHeight();
        Pointer mOnesWidthHeight = JCudaUtil.ones(1, n);

        // compute mBiasRep = one(1, getWidth * getHeight) * bias = (1 x getWidth*getHeight) x (1 x getDepth) = 1 x getDepth
        JCublas2.cublasSgemm(
                JCudaContext.getInstance().getCublasHandle(),
                cublasOperation.CUBLAS_OP_N,
                cublasOperation.CUBLAS_OP_N,
                n, // m
                getDepth(), // n
                1, // k
                JCudaContext.getInstance().one(),
                mOnesWidthHeight, n, // one 1 by width*height
                ((HardcoreMatrixGpu)bias).mPointer, 1,
                JCudaContext.getInstance().zero(),
                mBiasRep, n);
        JCuda.cudaDeviceSynchronize();

        Pointer mOnes = JCudaUtil.ones(getSampleCount(), 1);

        // compute mPointer += mOnes * mBiasRep' = getSampleCount x 1 * 1 x getSampleDim
        JCublas2.cublasSgemm(
                JCudaContext.getInstance().getCublasHandle(),
                cublasOperation.CUBLAS_OP_N,
                cublasOperation.CUBLAS_OP_N,
                getSampleCount(), // m
                getSampleDim(), // n
                1, // k
                JCudaContext.getInstance().one(),
                mOnes, getSampleCount(),
                mBiasRep, 1,
                JCudaContext.getInstance().one(),
                mPointer, getSampleCount());
        JCuda.cudaDeviceSynchronize();

        JCuda.cudaFree(mOnesWidthHeight);
        JCuda.cudaFree(mOnes);
        JCuda.cudaFree(mBiasRep);
    }

    /**
     * Adds alpha times row `row` of other to this single-sample matrix; both must have the same
     * sample dimension.
     */
    public void addRowi(IMatrix other, int row, float alpha) {
        if (row < 0 || row >= other.getSampleCount() || getSampleCount() != 1 || getSampleDim() != other.getSampleDim())
            throw new IllegalArgumentException("Invalid dimension");

        HardcoreMatrixGpu otherMat = (HardcoreMatrixGpu)other;
        // In the column-major layout the elements of one row lie other.getSampleCount() floats
        // apart, so the row starts at offset `row` and saxpy reads it with that stride. Example:
        // with 5 samples, row 2 reads floats 2, 7, 12 and so on.
        Pointer pX = otherMat.mPointer.withByteOffset(otherMat.getByteOffset(0,0,0,row, false));
        Pointer mAlpha = JCudaUtil.copyToDevice(new float[] {alpha});

        JCublas2.cublasSaxpy(
                JCudaContext.getInstance().getCublasHandle(),
                getSampleDim(),
                mAlpha,
                pX, otherMat.getSampleCount(),
                mPointer, 1);
        JCuda.cudaDeviceSynchronize();

        JCuda.cudaFree(mAlpha);
    }

    /**
     * Applies the binary_add_sign kernel with alpha to this matrix and other element by element,
     * in place; only the sample count and sample dimension have to agree.
     */
    public void addSigni(IMatrix other, float alpha) {
        if (!sameDims(other, false))
            throw new IllegalArgumentException("Dimension mismatch");
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_add_sign"),
                mPointer, getElementCount(), ((HardcoreMatrixGpu)other).mPointer,
                alpha, mPointer);
    }

    /**
     * Returns a new {W,H,1,S} matrix holding depth slice idxDepth.
     */
    public IMatrix getSliceDepth(final int idxDepth) {
        HardcoreMatrixGpu m = new HardcoreMatrixGpu(new int[] {getWidth(), getHeight(), 1, getSampleCount()});
        getSliceDepth(idxDepth, m);
        return m;
    }

    public void getSliceDepth(final int idxDepth, IMatrix dest) {
        if (idxDepth < 0 || idxDepth >= getDepth())
            throw new IllegalArgumentException("Invalid depth index");
        HardcoreMatrixGpu destMat = (HardcoreMatrixGpu) dest;
        destMat.resize(new int[] {getWidth(), getHeight(), 1, getSampleCount()});
        // Depth is the outermost feature axis, so all columns of one depth slice are contiguous:
        // W*H*S floats starting at float d*W*H*S. Example: W=2, H=3, S=4 and d=1 copy 24 floats
        // starting at float 24.
        JCublas2.cublasScopy(JCudaContext.getInstance().getCublasHandle(),
                destMat.getElementCount(), // n
                mPointer.withByteOffset(getByteOffset(0, 0, idxDepth, 0, false)), 1,
                destMat.mPointer, 1);
        JCuda.cudaDeviceSynchronize();
    }

    /**
     * Writes a {W,H,1,S} matrix (only W*H must match) into depth slice idxDepth as one contiguous
     * block, which mirrors getSliceDepth.
     */
    public void setSliceDepth(IMatrix other, final int idxDepth) {
        // The other matrix is expected to have shape getWidth() x getHeight() x 1 x getSampleCount
        if (other.getDepth() != 1)
            throw new IllegalArgumentException("The other matrix is expected to have depth = 1");
        if (other.getWidth()*other.getHeight() != getWidth()*getHeight() || other.getSampleCount() != getSampleCount())
            throw new IllegalArgumentException("Dimension mismatch");

        HardcoreMatrixGpu otherMat = (HardcoreMatrixGpu)other;
        JCublas2.cublasScopy(JCudaContext.getInstance().getCublasHandle(),
                otherMat.getElementCount(),
                otherMat.mPointer, 1,
                mPointer.withByteOffset(getByteOffset(0, 0, idxDepth, 0, false)), 1);
        JCuda.cudaDeviceSynchronize();
    }

    /**
     * Returns a matrix consisting of slices stacked along the height-depth plane
     * E.g. a matrix of m x h x d x n will have h*d slices, each of which representing a
     * matrix of size m x 1 x 1 x n.
     * @param idxWidth
     * @return
     */
    @Override
    public IMatrix getSliceWidth(final int idxWidth) {
        HardcoreMatrixGpu dest = new HardcoreMatrixGpu(new int[] {getWidth(), 1, 1, getSampleCount()});
        getSliceWidth(idxWidth, dest);
        return dest;
    }

    /**
     * @see public getSliceWidth(final int idxWidth)
     */
    public void getSliceWidth(final int idxWidth, IMatrix dest) {
        // Here idxWidth numbers the H*D width slices, not a width position. A slice consists of
        // the W columns for one (height, depth) pair, a contiguous run of W*S floats.
        if (idxWidth < 0 || idxWidth >= getHeight()*getDepth())
            throw new IllegalArgumentException("Invalid width index");

        HardcoreMatrixGpu destMat = (HardcoreMatrixGpu)dest;
        destMat.resize(new int[] {getWidth(), 1, 1, getSampleCount()});
        // Splits the slice number into its position, with height changing fastest: for H=3, slice
        // 4 is height 1 of depth 1.
        int idxHeight = idxWidth % getHeight();
        int idxDepth = idxWidth / getHeight();

        JCublas2.cublasScopy(JCudaContext.getInstance().getCublasHandle(),
                destMat.getElementCount(), // n
                mPointer.withByteOffset(getByteOffset(0, idxHeight, idxDepth, 0, false)), 1,
                destMat.mPointer, 1);

        JCuda.cudaDeviceSynchronize();
    }

    /**
     * @see public getSliceWidth(final int idxWidth, IMatrix dest)
     */
    private void setSliceWidth(final int idxWidth, IMatrix src) {
        // Reverse of getSliceWidth: src must be exactly {W,1,1,S}, and its W*S floats are copied
        // to the contiguous block of slice idxWidth.
        if (idxWidth < 0 || idxWidth >= getHeight()*getDepth())
            throw new IllegalArgumentException("Invalid width index");
        if (!Arrays.equals(new int[] {getWidth(), 1, 1, getSampleCount()}, src.shape()))
            throw new IllegalArgumentException("Invalid dimension of the src matrix");

        HardcoreMatrixGpu srcMat = (HardcoreMatrixGpu)src;
        int idxHeight = idxWidth % getHeight();
        int idxDepth = idxWidth / getHeight();

        JCublas2.cublasScopy(JCudaContext.getInstance().getCublasHandle(),
                srcMat.getElementCount(), // n
                srcMat.mPointer, 1,
                mPointer.withByteOffset(getByteOffset(0, idxHeight, idxDepth, 0, false)), 1);

        JCuda.cudaDeviceSynchronize();
    }

    /**
     * Takes sample idxSample of this matrix and stores it in result as
     * a getWidth() x getHeight() x 1 x getDepth() matrix (i.e. the result is a transpose)
     * @param idxSample
     * @param result
     */
    public void getSliceSampleAndReshape(final int idxSample, IMatrix result) {
        // Resizes result to {W,H,1,D}, so the depth slices of one sample become the samples of
        // result and the W*H positions become its features.
        if (idxSample < 0 || idxSample >= getSampleCount())
            throw new IllegalArgumentException("idxSample: Invalid sample index");
        result.resize(new int[] {getWidth(), getHeight(), 1, getDepth()});

        Pointer pTmp = JCudaUtil.allocDevice(getSampleDim() * Sizeof.FLOAT);
        // A sample is one row, so its sampleDim values are read with stride S into a contiguous
        // buffer, where they form a W*H x D column-major matrix.
        JCublas2.cublasScopy(JCudaContext.getInstance().getCublasHandle(),
                getSampleDim(), // n
                mPointer.withByteOffset(getByteOffset(0, 0, 0, idxSample, false)), getSampleCount(),
                pTmp, 1);

        // Transpose
        Pointer pB = new Pointer();
        // Transposes the W*H x D buffer into a D x W*H matrix with leading dimension D; in
        // result's layout that means D samples of W*H features. The empty B pointer is paired with
        // a zero beta.
        JCublas2.cublasSgeam(JCudaContext.getInstance().getCublasHandle(),
                cublasOperation.CUBLAS_OP_T, cublasOperation.CUBLAS_OP_N,
                getDepth(), getWidth()*getHeight(),
                JCudaContext.getInstance().one(), pTmp, getWidth()*getHeight(),
                JCudaContext.getInstance().zero(), pB, getDepth(),
                ((HardcoreMatrixGpu)result).mPointer, getDepth());
        JCuda.cudaDeviceSynchronize();
        JCuda.cudaFree(pTmp);
    }

    @Override
    public void setSliceSample(IMatrix other, final int idxSample) {
        // other must be a single sample with the same sample dimension. Its values are written
        // with stride S into row idxSample, which is the reverse of reading a row.
        if (other.getSampleCount() != 1 || other.getSampleDim() != getSampleDim())
            throw new IllegalArgumentException("Invalid dimension");
        if (idxSample < 0 || idxSample >= getSampleCount())
            throw new IllegalArgumentException("idxDepth: invalid sample index");

        HardcoreMatrixGpu otherMat = (HardcoreMatrixGpu)other;
        JCublas2.cublasScopy(JCudaContext.getInstance().getCublasHandle(),
                otherMat.getElementCount(),
                otherMat.mPointer, 1,
                mPointer.withByteOffset(getByteOffset(0, 0, 0, idxSample, false)), getSampleCount());
    }

    @Override
    public void im2col(final int channels, final int height, final int width,
                       final int kernelH, final int kernelW,
                       final int padH, final int padW,
                       final int strideH, final int strideW,
                       IMatrix dataCol) {
        // MathUtil.getConvDimension returns the output width and height, and dataCol gets one
        // sample per (channel, kernel row, kernel column) triple: for 3 channels and a 3x3 kernel
        // that is 27 samples of widthCol*heightCol features. The im2col kernel fills it from this
        // matrix.
        int[] sz = MathUtil.getConvDimension(
                width, height, kernelW, kernelH, padW, padH, strideW, strideH);
        int heightCol = sz[1];
        int widthCol = sz[0];
        int channelsCol = channels * kernelH * kernelW;

        dataCol.resize(new int[] {widthCol, heightCol, 1, channelsCol});
        KernelRunner.im2col(KernelLoader.get("im2col"), mPointer,
                channels, height, width,
                kernelH, kernelW,
                padH, padW,
                strideH, strideW,
                ((HardcoreMatrixGpu)dataCol).mPointer
        );
    }

    @Override
    public void col2im(final int channels, // same as channels of output image
                       final int height,
                       final int width,
                       final int patchH,
                       final int patchW,
                       final int padH,
                       final int padW,
                       final int strideH,
                       final int strideW,
                       IMatrix dataIm) {
        // dataIm is resized to {width, height, 1, channels} and then filled by the col2im kernel
        // from this matrix's columns, which is the shape im2col reads from.
        dataIm.resize(new int[] {width, height, 1, channels});
        KernelRunner.col2im(KernelLoader.get("col2im"), mPointer,
                channels, height, width,
                patchH, patchW,
                padH, padW,
                strideH, strideW,
                ((HardcoreMatrixGpu)dataIm).mPointer);
    }

    public void maxPool(final int width, final int height,
                        final int padW, final int padH,
                        final int strideW, final int strideH,
                        IMatrix maxIdx, IMatrix pooledMatrix) {
        // Both outputs take the pooled width and height from MathUtil.getPoolDimension and keep
        // this matrix's depth and sample count. Indices start at -1 and maxima at
        // -Float.MAX_VALUE, the lowest finite float, before the kernel runs.
        int[] pooledDim = MathUtil.getPoolDimension(getWidth(), getHeight(), width, height, padW, padH, strideW, strideH);

        maxIdx.resize(new int[]{pooledDim[0], pooledDim[1], getDepth(), getSampleCount()});
        maxIdx.setValue(-1.0f);

        pooledMatrix.resize(new int[]{pooledDim[0], pooledDim[1], getDepth(), getSampleCount()});
        pooledMatrix.setValue(-Float.MAX_VALUE);

        KernelRunner.maxPool(KernelLoader.get("max_pool_forward"),
                ((HardcoreMatrixGpu)pooledMatrix).mPointer,
                ((HardcoreMatrixGpu)maxIdx).mPointer,
                ((HardcoreMatrixGpu)pooledMatrix).getElementCount(),
                mPointer,
                getDepth(), getSampleCount(), getHeight(), getWidth(), pooledDim[1], pooledDim[0], height, width, strideH, strideW, padH, padW
        );
    }

    public void maxPoolBackward(final int inputWidth, final int inputHeight,
                                final int width, final int height,
                                final int padW, final int padH,
                                final int strideW, final int strideH,
                                IMatrix maxIdx, IMatrix unpooledMatrix) {
        // this holds the gradient for the pooled output, so it must have exactly maxIdx's shape.
        // The unpooled gradient is resized to the input size and set to zero, so every element the
        // kernel does not write stays zero.
        if (!sameDims(maxIdx, true))
            throw new IllegalArgumentException("maxIdx must have the same dimension with this matrix");

        unpooledMatrix.resize(new int[]{inputWidth, inputHeight, getDepth(), getSampleCount()});
        unpooledMatrix.setValue(0.0f);

        KernelRunner.maxPoolBackward(KernelLoader.get("max_pool_backward"),
                ((HardcoreMatrixGpu)unpooledMatrix).mPointer,
                getDepth(), getSampleCount(), inputHeight, inputWidth,
                mPointer,
                ((HardcoreMatrixGpu)maxIdx).mPointer,
                getHeight(), getWidth(), height, width,
                strideH, strideW, padH, padW
        );
    }

    public void averagePool(final int width, final int height,
                            final int padW, final int padH,
                            final int strideW, final int strideH,
                            IMatrix pooledMatrix) {
        // Pooled output shape is computed as in maxPool; the output is pre-filled with
        // -Float.MAX_VALUE and then written by the average-pool kernel.
        int[] pooledDim = MathUtil.getPoolDimension(getWidth(), getHeight(), width, height, padW, padH, strideW, strideH);
        pooledMatrix.resize(new int[]{pooledDim[0], pooledDim[1], getDepth(), getSampleCount()});
        pooledMatrix.setValue(-Float.MAX_VALUE);

        KernelRunner.averagePool(KernelLoader.get("avg_pool_forward"),
                ((HardcoreMatrixGpu)pooledMatrix).mPointer,
                ((HardcoreMatrixGpu)pooledMatrix).getElementCount(),
                mPointer,
                getDepth(), getSampleCount(), getHeight(), getWidth(), pooledDim[1], pooledDim[0], height, width, strideH, strideW, padH, padW
        );
    }

    public void averagePoolBackward(final int inputWidth, final int inputHeight,
                                    final int width, final int height,
                                    final int padW, final int padH,
                                    final int strideW, final int strideH,
                                    IMatrix unpooledMatrix) {
        // The input-sized gradient is zeroed before the backward kernel runs, so elements the
        // kernel leaves alone end up as zero.
        unpooledMatrix.resize(new int[]{inputWidth, inputHeight, getDepth(), getSampleCount()});
        unpooledMatrix.setValue(0.0f);

        KernelRunner.averagePoolBackward(KernelLoader.get("avg_pool_backward"),
                ((HardcoreMatrixGpu)unpooledMatrix).mPointer,
                getDepth(), getSampleCount(), inputHeight, inputWidth,
                mPointer,
                getHeight(), getWidth(), height, width,
                strideH, strideW, padH, padW
        );
    }

    public void conv2d(IMatrix filter2D,
                       final int depth, final int height, final int width,
                       final int filterH, final int filterW,
                       final int padH, final int padW,
                       final int strideH, final int strideW,
                       IMatrix convolvedImage) {
        // convolvedImage will have dimension: convWidth x convHeight x numFilters x numImages
        // filter2D has dimension numFilters x filterSize
        // this is of dimension width x height x depth x numImages

        // convolvedImages = filter2D * im2col(this)
        // i.e. (numFilters x filterSize) x (filterSize x convWidth*convHeight*numImages)

        // declare temporary objects to avoid unnecessary reallocation inside loops
        IMatrix colData = new HardcoreMatrixGpu(new int[] {1,1,1,1});
        // The temporaries start as 1x1x1x1 because im2col, mult and getSliceSampleAndReshape
        // resize them. Once the shape stops changing between samples, resize no longer
        // reallocates.
        IMatrix tmpForwardData = new HardcoreMatrixGpu(new int[] {1,1,1,1});
        IMatrix mSample = new HardcoreMatrixGpu(new int[] {1,1,1,1});

        // reshape the filters to filterSize x 1 x 1 x numFilters
        IMatrix tmpFilters = filter2D.copy();
        // The filter copy becomes a flat numFilters x filterSize matrix, where filterSize must
        // equal depth*filterH*filterW so that it lines up with im2col's row count.
        tmpFilters.reshape(new int[] { filter2D.getSampleDim(), 1, 1, filter2D.getSampleCount() });
        for(int i = 0; i < getSampleCount(); ++i) {
            // take the i-th sample of the minibatch as a width x height x 1 x depth matrix
            getSliceSampleAndReshape(i, mSample);
            // Each sample is first laid out as {W,H,1,depth} by getSliceSampleAndReshape, the
            // input shape that im2col expects.
            mSample.im2col(depth, height, width, filterH, filterW, padH, padW, strideH, strideW, colData);
            final int colWidth = colData.getWidth();
            final int colHeight = colData.getHeight();
            // The output width and height are saved before this reshape, because flattening
            // colData to {positions,1,1,filterSize} loses them.
            colData.reshape(new int[] {colData.getSampleDim(), 1, 1, colData.getSampleCount()});

            // tmpForwardData = (numFilters x filterSize) x (filterSize x convWidth*convHeight)
            tmpFilters.mult(colData, TransposeMode.TRANSPOSE_MODE_NONE, tmpForwardData);

            // Both operands are flat, so mult does one gemm giving numFilters x positions. This
            // reshape changes the sample count from numFilters to 1, so it goes through the
            // reshape kernel rather than only relabelling.
            tmpForwardData.reshape(new int[] { colWidth, colHeight, tmpForwardData.getSampleCount(), 1 });

            // on the first iteration, convolvedImage is resized to (colWidth x colHeight x numFilters x numImages)
            if(i == 0) {
                // The output shape is known only after the first im2col, so it is set once here.
                // resize keeps the buffer if the caller already passed the right shape, and every
                // sample row is then written by setSliceSample.
                convolvedImage.resize(new int[] { colWidth, colHeight, filter2D.getSampleCount(), getSampleCount() });
            }
            convolvedImage.setSliceSample(tmpForwardData, i);
        }

        colData.free();
        tmpForwardData.free();
        mSample.free();
        tmpFilters.free();
    }

    /**
     * Backward pass for one image's convolution: upperDerivSlice is the gradient of the convolved
     * output, {outW,outH,1,numFilters}. imageGradient receives the input gradient via col2im, and
     * filter2Dgradient receives numFilters x filterSize, the same layout as the flattened filters.
     */
    public void conv2dBackward(IMatrix activations,
                               IMatrix upperDerivSlice,
                               IMatrix filter2D,
                               final int depth, final int height,final int width,
                               final int filterH, final int filterW,
                               final int padH, final int padW,
                               final int strideH, final int strideW,
                               IMatrix imageGradient,
                               IMatrix filter2Dgradient) {
        IMatrix tmpBackwardsVals = new HardcoreMatrixGpu(new int[] {1,1,1,1});
        IMatrix tmpVals = new HardcoreMatrixGpu(new int[] {1,1,1,1});
        IMatrix tmpFilters = filter2D.copy();
        IMatrix tmpSlice = new HardcoreMatrixGpu(new int[] { upperDerivSlice.getWidth(), upperDerivSlice.getHeight(), 1, upperDerivSlice.getSampleCount()  });
        // copyTo only succeeds if upperDerivSlice's sample dimension equals outW*outH, which means
        // the gradient must have depth 1.
        upperDerivSlice.copyTo(tmpSlice);

        tmpFilters.reshape(new int[] {  filter2D.getSampleDim(), 1, 1, filter2D.getSampleCount() });
        // The caller's upperDerivSlice is reshaped in place and stays {outW*outH,1,1,numFilters}
        // after the call.
        upperDerivSlice.reshape(new int[] {  upperDerivSlice.getSampleDim(), 1, 1, upperDerivSlice.getSampleCount() });

        // tmpBackwardsVals = (currWidth*currHeight x numFilters) * (numFilters x depth*filterWidth*filterHeight)
        tmpFilters.mult(upperDerivSlice, TransposeMode.TRANSPOSE_MODE_THIS, tmpBackwardsVals);

        // The gemm gives filters^T (filterSize x numFilters) times the gradient (numFilters x
        // outW*outH). Reshaped to {outW,outH,1,filterSize}, it becomes the column matrix that
        // col2im folds back into the image.
        tmpBackwardsVals.reshape(new int[] {  tmpSlice.getWidth(), tmpSlice.getHeight(), 1, tmpBackwardsVals.getSampleCount() });

        // The forward activations go through im2col again, so the filter gradient can be formed as
        // gradient times columns^T, which needs outW*outH to equal the number of im2col positions.
        activations.im2col(depth, height, width, filterH, filterW, padH, padW, strideH, strideW, tmpVals);
        tmpVals.reshape(new int[] {tmpVals.getSampleDim(), 1, 1, tmpVals.getSampleCount()});

        // col2im backwards transition
        tmpBackwardsVals.col2im(depth, height, width, filterH, filterW, padH, padW, strideH, strideW, imageGradient);

        // calculate gradient of the filter
        tmpSlice.reshape(new int[] { tmpSlice.getSampleDim(), 1, 1, tmpSlice.getSampleCount() });
        // Gives (numFilters x positions) times (positions x filterSize) = numFilters x filterSize,
        // written to filter2Dgradient with shape {filterSize,1,1,numFilters}.
        tmpSlice.mult(tmpVals, TransposeMode.TRANSPOSE_MODE_OTHER, filter2Dgradient);

        tmpBackwardsVals.free();
        tmpVals.free();
        tmpFilters.free();
        tmpSlice.free();
    }

    /**
     * Currently only supports vertical concatenation in which this is of size w1 x 1 x 1 x n and other is w2 x 1 x 1 x n
     * @param other
     */
    public void concatenatei(IMatrix other) {
        // Appends other's columns after this matrix's columns. Since each column is a contiguous
        // run of n floats, this is done by placing other's buffer right after this one's. Example:
        // w1=2, w2=3, n=4 joins 8 and 12 floats into a {5,1,1,4} matrix whose row r is this row r
        // followed by other row r.
        if (other.getHeight() != 1 || other.getDepth() != 1 || getHeight() != 1 || getDepth() != 1)
            throw new IllegalArgumentException("Only support matrices of size w x 1 x 1 x n");
        if (other.getSampleCount() != getSampleCount())
            throw new IllegalArgumentException("The sample count should be the same for this and other matrices");

        // The joined data is built in a temporary buffer first because the resize below frees this
        // matrix's buffer.
        int n = (getWidth()+other.getWidth())*getHeight()*getDepth()*getSampleCount()*Sizeof.FLOAT;
        Pointer tmp = JCudaUtil.allocDevice(n);
        JCuda.cudaMemcpy(tmp, mPointer, getElementCount()*Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyDeviceToDevice);

        JCuda.cudaMemcpy(tmp.withByteOffset(getElementCount()*Sizeof.FLOAT), ((HardcoreMatrixGpu)other).mPointer,
                ((HardcoreMatrixGpu)other).getElementCount()*Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyDeviceToDevice);

        resize(new int[] {getWidth()+other.getWidth(), getHeight(), getDepth(), getSampleCount()});
        JCuda.cudaMemcpy(mPointer, tmp, n, cudaMemcpyKind.cudaMemcpyDeviceToDevice);

        JCuda.cudaDeviceSynchronize();
        JCuda.cudaFree(tmp);
    }

    /**
     * Runs the norm_clip kernel with the threshold over the S x sampleDim matrix, writing the
     * result in place.
     */
    public void normClipi(float threshold) {
        KernelRunner.normClip(KernelLoader.get("norm_clip"),
                mPointer,
                getSampleCount(),
                getSampleDim(),
                getSampleDim(),
                threshold,
                mPointer
        );
    }

    /**
     * sumDimensions marks the axes to sum over and needs four entries, at least one of them true.
     * Summing everything, all features per sample, or all samples per feature each has a direct
     * path; any other pattern is reduced one axis at a time.
     */
    public void sum(final boolean[] sumDimensions, IMatrix dest) {
        if (sumDimensions.length != mShape.length || !ArrayUtils.contains(sumDimensions, true))
            throw new IllegalArgumentException("sumDimensions has to be a boolean array of suitable size and have at least one `true`");

        if (Arrays.equals(new boolean[] {true, true, true, true}, sumDimensions)) {
            dest.resize(new int[] {1, 1, 1, 1});
            KernelRunner.sumColumns(KernelLoader.get("sum_columns"), mPointer, 1, getElementCount(), getElementCount(), 1, ((HardcoreMatrixGpu)dest).mPointer);
        } else if (Arrays.equals(new boolean[] {true, true, true, false}, sumDimensions)) {
            dest.resize(new int[] {1, 1, 1, getSampleCount()});
            KernelRunner.sumColumns(KernelLoader.get("sum_columns"), mPointer, getSampleCount(), getSampleDim(), getSampleDim(), 1, ((HardcoreMatrixGpu)dest).mPointer);
        } else if (Arrays.equals(new boolean[] {false, false, false, true}, sumDimensions)) {
            sumAlongDimension(3, dest);
        } else {
            // Each marked axis is reduced in order from width to samples, the output of one step
            // being the input of the next. Example: {true,true,false,false} goes {W,H,D,S} to
            // {1,H,D,S} to {1,1,D,S}. The intermediates are freed after the final copy into dest.
            HardcoreMatrixGpu src = this;
            HardcoreMatrixGpu[] arrMatrices = new HardcoreMatrixGpu[sumDimensions.length];
            for (int i = 0; i < sumDimensions.length; ++i) {
                if (sumDimensions[i]) {
                    arrMatrices[i] = new HardcoreMatrixGpu(new int[] {1,1,1,1});
                    src.sumAlongDimension(i, arrMatrices[i]);
                    src = arrMatrices[i];
                }
            }
            dest.resize(src.shape());
            src.copyTo(dest);

            for(HardcoreMatrixGpu m : arrMatrices) {
                if (m != null) {
                    m.free();
                }
            }
        }
    }

    /**
     * Applies the scalar_gt kernel with the threshold v to every element, in place.
     */
    public void greaterThani(final float v) {
        KernelRunner.scalarMap1D(
                KernelLoader.get("scalar_gt"),
                mPointer, getElementCount(), 0.0f, v, mPointer);
    }

    /**
     * this holds the four LSTM pre-activation blocks I, F, O and G, each w*n floats in that order,
     * because the width is split into four w-wide parts. The G block is saved first since
     * logistici turns every block into sigmoids; the saved G values then get tanh and are written
     * back. Example: w=2, n=3 puts G at float 18.
     */
    public void lstmNonlinearityi() {
        if (getHeight() != 1 || getWidth() % 4 != 0 || getDepth() != 1)
            throw new IllegalArgumentException("Only valid for a (4*w) x 1 x 1 x n matrix");

        int w = getWidth()/4;
        int n = getSampleCount();

        // allocate pG and initialize
        Pointer pG = JCudaUtil.allocDevice(n*w*Sizeof.FLOAT);
        // Copies the G block, starting at byte offset 3*w*n*4, before logistici overwrites it.
        JCuda.cudaMemcpy(pG,
                mPointer.withByteOffset(3*w*n*Sizeof.FLOAT),
                w*n*Sizeof.FLOAT,
                cudaMemcpyKind.cudaMemcpyDeviceToDevice);
        JCuda.cudaDeviceSynchronize();

        // do the actual activation function
        logistici();
        KernelRunner.transform1D(KernelLoader.get("transform_tanh"),
                pG, w*n, pG);

        JCuda.cudaMemcpy(mPointer.withByteOffset(3*w*n*Sizeof.FLOAT),
                pG,
                w*n*Sizeof.FLOAT,
                cudaMemcpyKind.cudaMemcpyDeviceToDevice);
        JCuda.cudaDeviceSynchronize();

        JCuda.cudaFree(pG);
    }

    public void lstmCi(IMatrix ifog) {
        if (!Arrays.equals(new int[] { getWidth()*4, getHeight(), getDepth(), getSampleCount() }, ifog.shape()))
            throw new IllegalArgumentException("Invalid size of the IOFG matrix");
        if (getHeight() != 1 || getDepth() != 1)
            throw new IllegalArgumentException("Only support matrix of size w x 1 x 1 x n");

        int w = getWidth();
        int n = getSampleCount();
        Pointer pIfog = ((HardcoreMatrixGpu)ifog).mPointer;

        // C = C*F
        Pointer pIMultG = JCudaUtil.allocDevice(w*n*Sizeof.FLOAT);
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"),
                mPointer, w*n, pIfog.withByteOffset(w*n*Sizeof.FLOAT), 1.0f, mPointer);

        // C = C + I*G
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"),
                pIfog, w*n, pIfog.withByteOffset(3*w*n*Sizeof.FLOAT), 1.0f, pIMultG);
        JCublas2.cublasSaxpy(JCudaContext.getInstance().getCublasHandle(),
                getElementCount(),
                JCudaContext.getInstance().one(),
                pIMultG, 1,
                mPointer, 1);
        JCuda.cudaDeviceSynchronize();

        JCuda.cudaFree(pIMultG);
    }

    /**
     * Replaces the cell state held in this matrix with tanh(C) .* O, the hidden output. Callers
     * that still need C must copy it first.
     */
    public void lstmHi(IMatrix ifog) {
        if (!Arrays.equals(new int[] { getWidth()*4, getHeight(), getDepth(), getSampleCount() }, ifog.shape()))
            throw new IllegalArgumentException("Invalid size of the IOFG matrix");
        if (getHeight() != 1 || getDepth() != 1)
            throw new IllegalArgumentException("Only support matrix of size w x 1 x 1 x n");

        int w = getWidth();
        int n = getSampleCount();
        Pointer pIfog = ((HardcoreMatrixGpu)ifog).mPointer;

        // h(c) --> the tanh layer
        tanhi();
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"),
                mPointer, w*n, pIfog.withByteOffset(2*w*n*Sizeof.FLOAT), 1.0f, mPointer);
    }

    /**
     * this is the gradient with respect to the hidden output. It returns gate gradients in the I,
     * F, O, G block layout of ifog, where ifog holds the activated gates, Ct is the current cell
     * state, Ctm1 the previous one and dCtPrev the cell gradient arriving from later steps. None
     * of the inputs are modified.
     */
    public IMatrix lstmDerivIfog(IMatrix ifog, IMatrix Ct, IMatrix Ctm1, IMatrix dCtPrev) {
        if (!sameDims(Ct, true) || !sameDims(Ctm1, true) || !sameDims(dCtPrev, true) ||
            !Arrays.equals(new int[] { getWidth()*4, getHeight(), getDepth(), getSampleCount() }, ifog.shape()))
            throw new IllegalArgumentException("Invalid dimensions");
        if (getHeight() != 1 || getDepth() != 1)
            throw new IllegalArgumentException("Only support matrix of size w x 1 x 1 x n");

        int w = getWidth();
        int n = getSampleCount();

        // Output matrix
        HardcoreMatrixGpu derivIfog = new HardcoreMatrixGpu(ifog.shape());

        // a temporary matrix whose content will be destructively updated
        HardcoreMatrixGpu phiCt = (HardcoreMatrixGpu)Ct.copy();

        Pointer pIfog = ((HardcoreMatrixGpu)ifog).mPointer;
        // The derivative buffer starts at one so that the derivative kernels below leave only the
        // gate derivatives described in their comments; the sigmoid one covers the first three
        // blocks (I, F, O) and the tanh one covers G.
        derivIfog.setValue(1.0f);
        Pointer pIfogDeriv = derivIfog.mPointer;

        // calculate derivative of Ct by applying derivative of the nonlinearity
        phiCt.tanhi(); // phiCt = tanh(Ct)

        // derivative of each gate and of each other placeholders using the chain rule
        // deriv[1:3*w] = sigmoid_deriv(pIfog[1:3*w])
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_sigmoid_deriv"),
                pIfogDeriv, 3*w*n, pIfog, 0.0f, pIfogDeriv);

        // deriv[3*w+1 : 4*w] = tanh_deriv(pIfog[3*w+1 : 4*w])
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_tanh_deriv"),
                pIfogDeriv.withByteOffset(3*w*n*Sizeof.FLOAT), w*n,
                pIfog.withByteOffset(3*w*n*Sizeof.FLOAT), 0.0f,
                pIfogDeriv.withByteOffset(3*w*n*Sizeof.FLOAT));

        // deriv_o = deriv_o .* this .* phiCt
        Pointer pDerivO = pIfogDeriv.withByteOffset(2*w*n*Sizeof.FLOAT);
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"),
                pDerivO, w*n, mPointer, 1.0f, pDerivO);
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"),
                pDerivO, w*n, phiCt.mPointer, 1.0f, pDerivO);

        // phiCt = 1 - phiCt^2
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"),
                phiCt.mPointer, w*n, phiCt.mPointer, 1.0f, phiCt.mPointer);

        KernelRunner.scalarMap1D(KernelLoader.get("scalar_add"),
                phiCt.mPointer, w*n, -1.0f, 1.0f, phiCt.mPointer);

        // deriv_c = dCtPrev + this .* O .* phiCt
        Pointer pDerivC = JCudaUtil.allocDevice(w*n*Sizeof.FLOAT);
        // The cell gradient starts as a copy of the output gradient. It must be built after phiCt
        // has become 1 - tanh^2(Ct), but tanh(Ct) itself was already used for deriv_o above.
        JCuda.cudaMemcpy(pDerivC, mPointer, w*n*Sizeof.FLOAT, cudaMemcpyKind.cudaMemcpyDeviceToDevice);
        JCuda.cudaDeviceSynchronize();

        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"),
                pDerivC, w*n, pIfog.withByteOffset(2*w*n*Sizeof.FLOAT), 1.0f, pDerivC);

        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"),
                pDerivC, w*n, phiCt.mPointer, 1.0f, pDerivC);

        JCublas2.cublasSaxpy(JCudaContext.getInstance().getCublasHandle(),
                getElementCount(),
                JCudaContext.getInstance().one(),
                ((HardcoreMatrixGpu)dCtPrev).mPointer, 1,
                pDerivC, 1);

        // deriv_f = deriv_c .* Ctm1 .* deriv_f
        Pointer pDerivF = pIfogDeriv.withByteOffset(w*n*Sizeof.FLOAT);
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"),
                pDerivF, w*n, pDerivC, 1.0f, pDerivF);

        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"),
                pDerivF, w*n, ((HardcoreMatrixGpu)Ctm1).mPointer, 1.0f, pDerivF);

        // deriv_i = deriv_i .* deriv_c .* G
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"),
                pIfogDeriv, w*n, pDerivC, 1.0f, pIfogDeriv);

        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"),
                pIfogDeriv, w*n, pIfog.withByteOffset(3*w*n*Sizeof.FLOAT), 1.0f, pIfogDeriv);

        //deriv_g = deriv_g .* deriv_c .* i
        Pointer pDerivG = pIfogDeriv.withByteOffset(3*w*n*Sizeof.FLOAT);
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"),
                pDerivG, w*n, pDerivC, 1.0f, pDerivG);

        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"),
                pDerivG, w*n, pIfog, 1.0f, pDerivG);

        phiCt.free();
        JCuda.cudaFree(pDerivC);

        return derivIfog;
    }

    /**
     * Returns the cell-state gradient passed to the previous time step: (this .* O .* (1 -
     * tanh^2(Ct)) + dCtPrev) .* F. Ct and this are not changed; the work is done on copies.
     */
    public IMatrix lstmDerivC(IMatrix ifog, IMatrix Ct, IMatrix dCtPrev) {
        if (!sameDims(Ct, true) || !sameDims(dCtPrev, true) ||
                !Arrays.equals(new int[] { getWidth()*4, getHeight(), getDepth(), getSampleCount() }, ifog.shape()))
            throw new IllegalArgumentException("Invalid dimensions");
        // ifog is of size 4*getWidth() x 1 x 1 x getSampleCount()
        int w = getWidth();
        int n = getSampleCount();

        HardcoreMatrixGpu phiCt = (HardcoreMatrixGpu)Ct.copy();
        phiCt.tanhi();

        // phiCt = 1 - phiCt^2
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"),
                phiCt.mPointer, w*n, phiCt.mPointer, 1.0f, phiCt.mPointer);

        KernelRunner.scalarMap1D(KernelLoader.get("scalar_add"),
                phiCt.mPointer, w*n, -1.0f, 1.0f, phiCt.mPointer);

        Pointer pIfog = ((HardcoreMatrixGpu)ifog).mPointer;
        HardcoreMatrixGpu derivC = (HardcoreMatrixGpu)copy();

        // deriv_c = this .* O .* phiCt
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"),
                derivC.mPointer, w*n,
                pIfog.withByteOffset(2*w*n*Sizeof.FLOAT), 1.0f, derivC.mPointer);

        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"),
                derivC.mPointer, w*n, phiCt.mPointer, 1.0f, derivC.mPointer);

        // deriv_c += dCtPrev
        JCublas2.cublasSaxpy(JCudaContext.getInstance().getCublasHandle(),
                derivC.getElementCount(),
                JCudaContext.getInstance().one(),
                ((HardcoreMatrixGpu)dCtPrev).mPointer, 1,
                derivC.mPointer, 1);

        // deriv_c .* F
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"),
                derivC.mPointer, w*n,
                pIfog.withByteOffset(w*n*Sizeof.FLOAT), 1.0f, derivC.mPointer);

        phiCt.free();
        return derivC;
    }

    /**
     * Applies the scalar_max kernel with arguments 0 and 0 to every element, in place.
     */
    public void relui() {
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_max"),
                mPointer, getElementCount(), 0.0f, 0.0f, mPointer);
    }

    /**
     * this holds upstream gradients and acts the activations; binary_relu_deriv combines them
     * element by element and writes into this.
     */
    public void reluDerivi(IMatrix acts) {
        if (!sameDims(acts, false))
            throw new IllegalArgumentException("Dimension mismatch");
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_relu_deriv"),
                mPointer, getElementCount(),
                ((HardcoreMatrixGpu)acts).mPointer, 0.0f, mPointer);
    }

    /**
     * alpha must be strictly positive; the scalar_elu kernel is applied in place.
     */
    public void elui(float alpha) {
        if (alpha <= 0.0f)
            throw new IllegalArgumentException("alpha has to be positive");
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_elu"),
                mPointer, getElementCount(),
                alpha, 0.0f, mPointer);
    }

    /**
     * Same contract as reluDerivi, with the strictly positive alpha passed on to binary_elu_deriv.
     */
    public void eluDerivi(IMatrix acts, float alpha) {
        if (alpha <= 0.0f)
            throw new IllegalArgumentException("alpha has to be positive");
        if (!sameDims(acts, false))
            throw new IllegalArgumentException("Dimension mismatch");
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_elu_deriv"),
                mPointer, getElementCount(),
                ((HardcoreMatrixGpu)acts).mPointer, alpha, mPointer);
    }

    /**
     * Runs the softmax kernel over each sample with W*H as its block size, the same per-depth
     * grouping argMaxRow uses, and writes in place.
     */
    public void softmaxi() {
        KernelRunner.softmax(KernelLoader.get("softmax"), mPointer,
                getSampleCount(), getSampleDim(), getWidth()*getHeight(),
                mPointer);
    }

    @Override
    public void logistici() {
        KernelRunner.transform1D(KernelLoader.get("transform_sigmoid"),
                mPointer, getElementCount(),
                mPointer);
    }

    /**
     * this is overwritten with the result of binary_sigmoid_deriv applied to this and acts; the
     * two must agree in sample count and sample dimension.
     */
    public void logisticDerivi(IMatrix acts) {
        if (!sameDims(acts, false))
            throw new IllegalArgumentException("Dimension mismatch");
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_sigmoid_deriv"),
                mPointer, getElementCount(),
                ((HardcoreMatrixGpu)acts).mPointer, 0.0f, mPointer);
    }

    public void tanhi() {
        KernelRunner.transform1D(KernelLoader.get("transform_tanh"),
                mPointer, getElementCount(),
                mPointer);
    }

    public void tanhDerivi(IMatrix acts) {
        if (!sameDims(acts, false))
            throw new IllegalArgumentException("Dimension mismatch");
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_tanh_deriv"),
                mPointer, getElementCount(),
                ((HardcoreMatrixGpu)acts).mPointer, 0.0f, mPointer);
    }

    /**
     * The dot product of the buffer with itself gives the sum of squares; its result goes to a
     * one-float device buffer that is read back after the synchronize.
     */
    @Override
    public float squaredSum() {
        Pointer mRet = JCudaUtil.allocDevice(Sizeof.FLOAT);
        JCublas2.cublasSdot(JCudaContext.getInstance().getCublasHandle(),
                getElementCount(), // n
                mPointer, 1,
                mPointer, 1,
                mRet);
        JCuda.cudaDeviceSynchronize();
        float[] arr = JCudaUtil.copyToHost(mRet, 1);
        JCuda.cudaFree(mRet);
        return arr[0];
    }

    @Override
    public IMatrix argMaxRow() {
        // The result has one value per (depth, sample) pair, {1,1,D,S}, filled by the
        // reduce_max_row kernel over blocks of W*H features.
        HardcoreMatrixGpu mRet = new HardcoreMatrixGpu(new int[] {1,1,getDepth(),getSampleCount()});
        int nDepthSize = getWidth()*getHeight();
        KernelRunner.maxIndexByRow(KernelLoader.get("reduce_max_row"),
                mPointer,
                getSampleCount(),
                getSampleDim(),
                nDepthSize,
                mRet.mPointer
        );
        return mRet;
    }

    /**
     * Computes -sum(labels .* log(this)) / S, with this holding probabilities and labels of
     * exactly the same shape. Example: S=2 with true-class probabilities 0.5 and 0.25 gives
     * -(-0.693 - 1.386)/2 = 1.04.
     */
    public float crossEntropy(IMatrix labels) {
        // labels is a one-hot encoding matrix
        if (!sameDims(labels, true))
            throw new IllegalArgumentException("invalid dimensions");

        HardcoreMatrixGpu mTmp = new HardcoreMatrixGpu(shape());
        HardcoreMatrixGpu mTmpSum = new HardcoreMatrixGpu(new int[] {1,1,1,1});
        KernelRunner.transform1D(KernelLoader.get("transform_log"),
                mPointer, getElementCount(), mTmp.mPointer);
        mTmp.multi(labels);
        mTmp.sum(new boolean[] {true, true, true, true}, mTmpSum);
        float[] arr = JCudaUtil.copyToHost(mTmpSum.mPointer, mTmpSum.getElementCount());
        mTmp.free();
        mTmpSum.free();
        return -arr[0]/getSampleCount();
    }

    /**
     * Compute cross entropy loss function when using RNN
     * @param labels
     * @param flags
     * @return
     */
    public float crossEntropyRnn(IMatrix labels, IMatrix flags) {
        // labels is a one-hot encoding matrix
        if (!sameDims(labels, true))
            throw new IllegalArgumentException("invalid dimensions between target and output");
        // Depth acts as the time axis: flags, shaped {1,1,D,S}, weight each time step of each
        // sample. Per-step log-likelihoods are multiplied by the flags, summed over time, divided
        // by the sample's flag total, summed over samples, negated and divided by S.
        if (!Arrays.equals(new int[] {1,1,getDepth(),getSampleCount()}, flags.shape()))
            throw new IllegalArgumentException("Invalid flag dimension");

        HardcoreMatrixGpu mFlagMat = (HardcoreMatrixGpu)flags;
        HardcoreMatrixGpu mLogProd = new HardcoreMatrixGpu(shape());
        HardcoreMatrixGpu mLogProdSum = new HardcoreMatrixGpu(new int[] { 1,1,getDepth(),getSampleCount() });
        HardcoreMatrixGpu mLogProdSumDepth = new HardcoreMatrixGpu(new int[] { 1,1,1,getSampleCount() });
        HardcoreMatrixGpu mLogProdSumAll = new HardcoreMatrixGpu(new int[] {1,1,1,1});
        HardcoreMatrixGpu mFlagSumDepth = new HardcoreMatrixGpu(new int[] { 1,1,1,getSampleCount() });

        KernelRunner.transform1D(KernelLoader.get("transform_log"),
                mPointer, getElementCount(), mLogProd.mPointer);

        // result[sample,depth] = \sum_{height,width} labels_i * log(output_i)
        mLogProd.multi(labels);
        // Summing width and height leaves one log-likelihood per (step, sample). Example: step
        // sums -1, -2, -5 with flags 1, 1, 0 give -3, which is then divided by the flag total 2,
        // so the sample contributes -1.5.
        mLogProd.sum(new boolean[] { true, true, false, false }, mLogProdSum);

        // multiply with the padding flag matrix
        mLogProdSum.multi(mFlagMat); // each depth of each sample is multiplied with one flag matrix of the same depth, same sample
        mLogProdSum.sumAlongDimension(2, mLogProdSumDepth);
        mFlagMat.sumAlongDimension(2, mFlagSumDepth);

        // ONLY divide if the sum of flags is > 0. Edge case: the first element in idx_flags is -1 --> a zero-length sequence
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_max"),
                mFlagSumDepth.mPointer, mFlagSumDepth.getElementCount(), 0.0f, 1.0f, mFlagSumDepth.mPointer);

        // sumLogProd = sumLogProd / maxFlag
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_div"),
                mLogProdSumDepth.mPointer, mLogProdSumDepth.getElementCount(), mFlagSumDepth.mPointer, 1.0f, mLogProdSumDepth.mPointer);

        // After the per-sample division, the values of all samples are added into one scalar.
        mLogProdSumDepth.sumAlongDimension(3, mLogProdSumAll);

        float[] arr = JCudaUtil.copyToHost(mLogProdSumAll.mPointer, mLogProdSumAll.getElementCount());
        mLogProd.free();
        mLogProdSum.free();
        mLogProdSumDepth.free();
        mLogProdSumAll.free();
        mFlagSumDepth.free();
        return -arr[0]/getSampleCount();
    }

    /**
     * Same masking and normalisation as crossEntropyRnn, applied to squared differences; the
     * result is positive and not halved. Example: step errors 4 and 2 with flags 1 and 1 give 3
     * for that sample, and the result is then averaged over samples.
     */
    public float mseRnn(IMatrix labels, IMatrix flags) {
        if (!sameDims(labels, true))
            throw new IllegalArgumentException("invalid dimensions");
        if (!Arrays.equals(new int[] {1,1,getDepth(),getSampleCount()}, flags.shape()))
            throw new IllegalArgumentException("Invalid flag dimension");

        HardcoreMatrixGpu mFlagMat = (HardcoreMatrixGpu)flags;
        HardcoreMatrixGpu mSquaredDiff = (HardcoreMatrixGpu)sub(labels);

        HardcoreMatrixGpu mSquaredDiffSum = new HardcoreMatrixGpu(new int[] { 1,1,getDepth(),getSampleCount() });
        HardcoreMatrixGpu mSquaredDiffSumDepth = new HardcoreMatrixGpu(new int[] { 1,1,1,getSampleCount() });
        HardcoreMatrixGpu mSquaredDiffSumAll = new HardcoreMatrixGpu(new int[] {1,1,1,1});
        HardcoreMatrixGpu mFlagSumDepth = new HardcoreMatrixGpu(new int[] { 1,1,1,getSampleCount() });

        // result[sample,depth] = \sum_{height,width} (output_i - labels_i)^2
        mSquaredDiff.multi(mSquaredDiff);
        mSquaredDiff.sum(new boolean[] { true, true, false, false }, mSquaredDiffSum);

        // multiply with the padding flag matrix
        mSquaredDiffSum.multi(mFlagMat); // each depth of each sample is multiplied with one flag matrix of the same depth, same sample
        mSquaredDiffSum.sumAlongDimension(2, mSquaredDiffSumDepth);
        mFlagMat.sumAlongDimension(2, mFlagSumDepth);

        // ONLY divide if the sum of flags is > 0. Edge case: the first element in idx_flags is -1 --> a zero-length sequence
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_max"),
                mFlagSumDepth.mPointer, mFlagSumDepth.getElementCount(), 0.0f, 1.0f, mFlagSumDepth.mPointer);

        // sumSquaredDiff = sumSquaredDiff / maxFlag
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_div"),
                mSquaredDiffSumDepth.mPointer, mSquaredDiffSumDepth.getElementCount(), mFlagSumDepth.mPointer, 1.0f, mSquaredDiffSumDepth.mPointer);

        mSquaredDiffSumDepth.sumAlongDimension(3, mSquaredDiffSumAll);

        float[] arr = JCudaUtil.copyToHost(mSquaredDiffSumAll.mPointer, mSquaredDiffSumAll.getElementCount());
        mSquaredDiff.free();
        mSquaredDiffSum.free();
        mSquaredDiffSumDepth.free();
        mSquaredDiffSumAll.free();
        mFlagSumDepth.free();
        return arr[0]/getSampleCount();
    }

    /**
     * Only depth-1 outputs are accepted. The argmax of this and of labels are compared per sample
     * with binary_neq, the mismatches are summed and divided by S. Example: 3 wrong out of 10
     * samples gives 0.3.
     */
    public float classificationErrorRate(IMatrix labels) {
        if (!sameDims(labels, true) || getDepth() != 1)
            throw new IllegalArgumentException("invalid dimensions");
        HardcoreMatrixGpu mPredict = (HardcoreMatrixGpu)argMaxRow();
        HardcoreMatrixGpu mTarget = (HardcoreMatrixGpu)labels.argMaxRow();
        HardcoreMatrixGpu mWrong = new HardcoreMatrixGpu(new int[] {1,1,1,1});
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_neq"),
                mPredict.mPointer, mPredict.getElementCount(),
                mTarget.mPointer, 0.0f, mPredict.mPointer);
        mPredict.sum(new boolean[] {true, true, true, true}, mWrong);
        float[] arr = JCudaUtil.copyToHost(mWrong.mPointer, mWrong.getElementCount());
        mPredict.free();
        mTarget.free();
        mWrong.free();
        return arr[0]/getSampleCount();
    }

    /**
     * Returns half the mean squared error per sample: sum of squared differences / (2S). Example:
     * a squared sum of 8 over 4 samples gives 1.0.
     */
    public float meanSquareError(IMatrix labels) {
        IMatrix diff = sub(labels);
        float v = diff.squaredSum()/(2.0f*diff.getSampleCount());
        diff.free();
        return v;
    }

    /**
     * Compares argmax per (step, sample), keeps only the flagged steps, divides each sample's
     * mismatch count by its flag total and averages over samples. Example: mismatches 1, 0, 1 with
     * flags 1, 1, 0 count 1 of 2 steps, giving 0.5 for that sample.
     */
    public float classificationErrorRateRnn(IMatrix labels, IMatrix flags) {
        // labels is a one-hot encoding matrix
        if (!sameDims(labels, true))
            throw new IllegalArgumentException("invalid dimensions between target and output");
        if (!Arrays.equals(new int[] {1,1,getDepth(),getSampleCount()}, flags.shape()))
            throw new IllegalArgumentException("Invalid flag dimension");

        HardcoreMatrixGpu mPredict = (HardcoreMatrixGpu)argMaxRow();
        HardcoreMatrixGpu mTarget = (HardcoreMatrixGpu)labels.argMaxRow();
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_neq"),
                mPredict.mPointer, mPredict.getElementCount(),
                mTarget.mPointer, 0.0f, mPredict.mPointer);

        HardcoreMatrixGpu mFlagMat = (HardcoreMatrixGpu)flags;
        HardcoreMatrixGpu mWrongSumDepth = new HardcoreMatrixGpu(new int[] { 1,1,1,getSampleCount() });
        HardcoreMatrixGpu mWrongSumAll = new HardcoreMatrixGpu(new int[] {1,1,1,1});
        HardcoreMatrixGpu mFlagSumDepth = new HardcoreMatrixGpu(new int[] { 1,1,1,getSampleCount() });

        // multiply with the padding flag matrix
        mPredict.multi(mFlagMat); // each depth of each sample is multiplied with one flag matrix of the same depth, same sample
        mPredict.sumAlongDimension(2, mWrongSumDepth);
        mFlagMat.sumAlongDimension(2, mFlagSumDepth);

        // ONLY divide if the sum of flags is > 0. Edge case: the first element in idx_flags is -1 --> a zero-length sequence
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_max"),
                mFlagSumDepth.mPointer, mFlagSumDepth.getElementCount(), 0.0f, 1.0f, mFlagSumDepth.mPointer);

        // compute average
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_div"),
                mWrongSumDepth.mPointer, mWrongSumDepth.getElementCount(),
                mFlagSumDepth.mPointer, 1.0f, mWrongSumDepth.mPointer);

        mWrongSumDepth.sumAlongDimension(3, mWrongSumAll);
        float[] arr = JCudaUtil.copyToHost(mWrongSumAll.mPointer, mWrongSumAll.getElementCount());
        mPredict.free();
        mTarget.free();
        mWrongSumDepth.free();
        mWrongSumAll.free();
        mFlagSumDepth.free();
        return arr[0]/getSampleCount();
    }

    /**
     * Sums the flags over depth for each sample and passes them, together with the flags
     * themselves, to the flag_normalize kernel, which rewrites this matrix in place.
     */
    public void flagNormalize(IMatrix flags) {
        if (!Arrays.equals(new int[] {1,1,getDepth(),getSampleCount()}, flags.shape()))
            throw new IllegalArgumentException("Invalid flag dimension");

        HardcoreMatrixGpu mFlagSum = new HardcoreMatrixGpu(new int[] { 1,1,1,getSampleCount() });
        ((HardcoreMatrixGpu)flags).sumAlongDimension(2, mFlagSum);

        KernelRunner.flagNormalize(KernelLoader.get("flag_normalize"),
                mPointer,
                getSampleCount(),
                getSampleDim(),
                getWidth()*getHeight(),
                ((HardcoreMatrixGpu)flags).mPointer,
                mFlagSum.mPointer,
                mPointer);
        mFlagSum.free();
    }

    /* NN-API */

    @Override
    public void mult(IMatrix other, TransposeMode transpose, IMatrix dest) {
        // Matrix product with three layouts. If both operands are flat ({w,1,1,n}), it is a single
        // gemm. If only other is flat, every width slice of this is multiplied by other and stored
        // in the matching slice of dest. If other is not flat, the slice products are summed. dest
        // is always resized, so its previous contents are lost.
        HardcoreMatrixGpu otherMat = (HardcoreMatrixGpu)other;
        HardcoreMatrixGpu destMat = (HardcoreMatrixGpu)dest;

        if (otherMat.getHeight() == 1 && otherMat.getDepth() == 1) {
            if (getHeight() != 1 || getDepth() != 1) {
                // each width slice of this (getWidth() x 1 x 1 x getSampleCount()) is multiplied with other
                switch (transpose) {
                    case TRANSPOSE_MODE_NONE: {
                            // Slice (S x W) times other (S2 x W2) needs W == S2, and each slice
                            // result is S x W2, so dest is {W2,H,D,S}.
                            if(getWidth() != otherMat.getSampleCount())
                                throw new IllegalArgumentException("Inconsistent matrix dimension");
                            destMat.resize(new int[]{otherMat.getWidth(), getHeight(), getDepth(), getSampleCount()});
                            HardcoreMatrixGpu sliceThis = new HardcoreMatrixGpu(new int[]{getWidth(), 1, 1, getSampleCount()});
                            HardcoreMatrixGpu sliceDest = new HardcoreMatrixGpu(new int[]{otherMat.getWidth(), 1, 1, getSampleCount()});
                            int nSlices = getHeight() * getDepth();
                            for (int w = 0; w < nSlices; ++w) {
                                getSliceWidth(w, sliceThis);
                                mmul(sliceThis, cublasOperation.CUBLAS_OP_N, otherMat, cublasOperation.CUBLAS_OP_N, sliceDest, false);
                                destMat.setSliceWidth(w, sliceDest);
                            }
                            JCuda.cudaDeviceSynchronize();
                            sliceThis.free();
                            sliceDest.free();
                        }
                        break;
                    case TRANSPOSE_MODE_THIS: {
                            // The transposed slice (W x S) times other (S2 x W2) needs S == S2;
                            // each result is W x W2, so dest becomes {W2,H,D,W}.
                            if(getSampleCount() != otherMat.getSampleCount())
                                throw new IllegalArgumentException("Inconsistent matrix dimension");
                            destMat.resize(new int[]{otherMat.getWidth(), getHeight(), getDepth(), getWidth()});
                            HardcoreMatrixGpu sliceThis = new HardcoreMatrixGpu(new int[]{getWidth(), 1, 1, getSampleCount()});
                            HardcoreMatrixGpu sliceDest = new HardcoreMatrixGpu(new int[]{otherMat.getWidth(), 1, 1, getWidth()});
                            int nSlices = getHeight() * getDepth();
                            for (int w = 0; w < nSlices; ++w) {
                                getSliceWidth(w, sliceThis);
                                mmul(sliceThis, cublasOperation.CUBLAS_OP_T, otherMat, cublasOperation.CUBLAS_OP_N, sliceDest, false);
                                destMat.setSliceWidth(w, sliceDest);
                            }
                            JCuda.cudaDeviceSynchronize();
                            sliceThis.free();
                            sliceDest.free();
                        }
                        break;
                    case TRANSPOSE_MODE_OTHER: {
                            // Slice (S x W) times other^T (W2 x S2) needs W == W2; each result is
                            // S x S2, so dest becomes {S2,H,D,S}.
                            if(getWidth() != otherMat.getWidth())
                                throw new IllegalArgumentException("Inconsistent matrix dimension");
                            destMat.resize(new int[]{otherMat.getSampleCount(), getHeight(), getDepth(), getSampleCount()});
                            HardcoreMatrixGpu sliceThis = new HardcoreMatrixGpu(new int[]{getWidth(), 1, 1, getSampleCount()});
                            HardcoreMatrixGpu sliceDest = new HardcoreMatrixGpu(new int[]{otherMat.getSampleCount(), 1, 1, getSampleCount()});
                            int nSlices = getHeight() * getDepth();
                            for (int w = 0; w < nSlices; ++w) {
                                getSliceWidth(w, sliceThis);
                                mmul(sliceThis, cublasOperation.CUBLAS_OP_N, otherMat, cublasOperation.CUBLAS_OP_T, sliceDest, false);
                                destMat.setSliceWidth(w, sliceDest);
                            }
                            JCuda.cudaDeviceSynchronize();
                            sliceThis.free();
                            sliceDest.free();
                        }
                        break;
                    default:
                        throw new NotImplementedException("Not implemented transpose mode: " + transpose.toString());
                }
            } else {
                // Both operands are flat, so the S x W and S2 x W2 matrices are multiplied
                // directly; dest is sized from the chosen transposition and the inner dimensions
                // are left to the caller.
                switch (transpose) {
                    case TRANSPOSE_MODE_NONE:
                        destMat.resize(new int[] {otherMat.getWidth(), 1, 1, getSampleCount()});
                        mmul(this, cublasOperation.CUBLAS_OP_N, otherMat, cublasOperation.CUBLAS_OP_N, destMat, false);
                        break;
                    case TRANSPOSE_MODE_THIS:
                        destMat.resize(new int[]{otherMat.getWidth(), 1, 1, getWidth()});
                        mmul(this, cublasOperation.CUBLAS_OP_T, otherMat, cublasOperation.CUBLAS_OP_N, destMat, false);
                        break;
                    case TRANSPOSE_MODE_OTHER:
                        destMat.resize(new int[]{otherMat.getSampleCount(), 1, 1, getSampleCount()});
                        mmul(this, cublasOperation.CUBLAS_OP_N, otherMat, cublasOperation.CUBLAS_OP_T, destMat, false);
                        break;
                    default:
                        throw new NotImplementedException("Not implemented transpose mode: " + transpose.toString());
                }
                JCuda.cudaDeviceSynchronize();
            }
        } else {
            // inputMat is a 3D tensor of size widthA x heightA x depthA x numImages (because this is from im2col...)
            // res = filtersMat *\tensor*_{depthA} inputMat
            // res is of size m x heightA x depthA x numImages (because numImages == sliceCount)
            // this = filtersMat of size m x widthB x depthB x numFilters

            // When executing function to compute convolved data, 'other' represents inputMat and has depth > 1
            if (getHeight() != otherMat.getHeight() || getDepth() != otherMat.getDepth())
                throw new IllegalArgumentException("Depth and height must be the same");

            // Whatever the mode, dest is a single flat matrix because the slice products are
            // summed, not stacked.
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

            int nSlices = getHeight() * getDepth();
            HardcoreMatrixGpu sliceThis = new HardcoreMatrixGpu(new int[] {getWidth(), 1, 1, getSampleCount()});
            HardcoreMatrixGpu sliceOther = new HardcoreMatrixGpu(new int[] {getWidth(), 1, 1, getSampleCount()});

            for (int i = 0; i < nSlices; ++i) {
                getSliceWidth(i, sliceThis);
                otherMat.getSliceWidth(i, sliceOther);

                // The first slice product overwrites dest (beta zero) and each later one adds to
                // it, so dest ends as the sum over all H*D slices of op(this_i) op(other_i). The
                // getSliceWidth call on other resizes sliceOther to other's own slice shape.
                boolean accumulate = i > 0;
                switch (transpose) {
                    case TRANSPOSE_MODE_NONE:
                        mmul(sliceThis, cublasOperation.CUBLAS_OP_N, sliceOther, cublasOperation.CUBLAS_OP_N, destMat, accumulate);
                        break;
                    case TRANSPOSE_MODE_THIS:
                        mmul(sliceThis, cublasOperation.CUBLAS_OP_T, sliceOther, cublasOperation.CUBLAS_OP_N, destMat, accumulate);
                        break;
                    case TRANSPOSE_MODE_OTHER:
                        mmul(sliceThis, cublasOperation.CUBLAS_OP_N, sliceOther, cublasOperation.CUBLAS_OP_T, destMat, accumulate);
                        break;
                    default:
                        throw new NotImplementedException("Not implemented transpose mode: " + transpose.toString());
                }
            }

            JCuda.cudaDeviceSynchronize();
            sliceThis.free();
            sliceOther.free();
        }
    }

    /**
     * Scales every element by alpha with cublasSscal; alpha sits in a device buffer that is freed
     * only after the synchronize.
     */
    public void multi(float alpha) {
        Pointer mAlpha = JCudaUtil.copyToDevice(new float[] {alpha});
        JCublas2.cublasSscal(
                JCudaContext.getInstance().getCublasHandle(),
                getElementCount(),
                mAlpha,
                mPointer, 1);
        JCuda.cudaDeviceSynchronize();
        JCuda.cudaFree(mAlpha);
    }

    /**
     * Element-wise product written into this; only the sample count and sample dimension of the
     * two must match.
     */
    public void multi(IMatrix other) {
        if (!sameDims(other, false))
            throw new IllegalArgumentException("Invalid matrix shape");
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_mul"), mPointer, getElementCount(), ((HardcoreMatrixGpu)other).mPointer, 1.0f, mPointer);
    }

    public void sqrti() {
        KernelRunner.transform1D(KernelLoader.get("transform_sqrt"), mPointer, getElementCount(), mPointer);
    }

    /**
     * Runs binary_div with alpha on this and other element by element, in place.
     */
    public void divi(IMatrix other, float alpha) {
        if (!sameDims(other, false))
            throw new IllegalArgumentException("Invalid matrix shape");
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_div"), mPointer, getElementCount(), ((HardcoreMatrixGpu)other).mPointer, alpha, mPointer);
    }

    /**
     * this holds pre-sigmoid outputs; a copy gets the logistic function so that y = sigmoid(this),
     * while this itself stays unchanged. The per-element log-likelihood labels*log(y) + (1 -
     * labels)*log(1 - y) is summed per step, masked by flags, normalised per sample by the flag
     * total and averaged over samples.
     */
    public float negativeBernoulliLogLikelihoodRnn(IMatrix labels, IMatrix flags) {
        if (!sameDims(labels, true))
            throw new IllegalArgumentException("invalid dimensions between target and output");
        if (!Arrays.equals(new int[] {1,1,getDepth(),getSampleCount()}, flags.shape()))
            throw new IllegalArgumentException("Invalid flag dimension");

        HardcoreMatrixGpu mFlagMat = (HardcoreMatrixGpu)flags;
        HardcoreMatrixGpu mLabelMat = (HardcoreMatrixGpu)labels;
        HardcoreMatrixGpu mLogisticPredict = (HardcoreMatrixGpu)copy(); // a copy of predict output
        HardcoreMatrixGpu mLogOneMinusPredict = new HardcoreMatrixGpu(shape());
        HardcoreMatrixGpu mOneMinusLabel = new HardcoreMatrixGpu(shape());

        mLogisticPredict.logistici();
        HardcoreMatrixGpu mLogPredict = (HardcoreMatrixGpu)mLogisticPredict.copy();
        HardcoreMatrixGpu mLogPredictSum = new HardcoreMatrixGpu(new int[] { 1,1,getDepth(),getSampleCount() });
        HardcoreMatrixGpu mLogPredictSumDepth = new HardcoreMatrixGpu(new int[] { 1,1,1,getSampleCount() });
        HardcoreMatrixGpu mLogPredictSumAll = new HardcoreMatrixGpu(new int[] {1,1,1,1});
        HardcoreMatrixGpu mFlagSumDepth = new HardcoreMatrixGpu(new int[] { 1,1,1,getSampleCount() });

        // log(y) and log(1 - y)
        KernelRunner.transform1D(KernelLoader.get("transform_log"),
                mLogPredict.mPointer, getElementCount(), mLogPredict.mPointer);

        // scalar_add with -1 and 1 turns y into 1 - y in a separate buffer; the label matrix gets
        // the same treatment below to produce 1 - labels.
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_add"),
                mLogisticPredict.mPointer, mLogisticPredict.getElementCount(), -1.0f, 1.0f, mLogOneMinusPredict.mPointer);
        KernelRunner.transform1D(KernelLoader.get("transform_log"),
                mLogOneMinusPredict.mPointer, getElementCount(), mLogOneMinusPredict.mPointer);

        // \hat{y} log(y)
        mLogPredict.multi(mLabelMat);

        // (1 - \hat{y}) log(1 - y)
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_add"),
                mLabelMat.mPointer, mLabelMat.getElementCount(), -1.0f, 1.0f, mOneMinusLabel.mPointer);
        mOneMinusLabel.multi(mLogOneMinusPredict);

        // \hat{y} log(y) + (1 - \hat{y}) log(1 - y)
        mLogPredict.addi(mOneMinusLabel, 1.0f);

        // \sum_{i,j} \hat{y} log(y) + (1 - \hat{y}) log(1 - y)
        mLogPredict.sum(new boolean[] { true, true, false, false }, mLogPredictSum);

        // multiply with the padding flag matrix
        mLogPredictSum.multi(mFlagMat); // each depth of each sample is multiplied with one flag matrix of the same depth, same sample
        mLogPredictSum.sumAlongDimension(2, mLogPredictSumDepth);
        mFlagMat.sumAlongDimension(2, mFlagSumDepth);

        // ONLY divide if the sum of flags is > 0. Edge case: the first element in idx_flags is -1 --> a zero-length sequence
        KernelRunner.scalarMap1D(KernelLoader.get("scalar_max"),
                mFlagSumDepth.mPointer, mFlagSumDepth.getElementCount(), 0.0f, 1.0f, mFlagSumDepth.mPointer);

        // sumLogPredict = sumLogPredict / maxFlag
        KernelRunner.binaryTransform1D(KernelLoader.get("binary_div"),
                mLogPredictSumDepth.mPointer, mLogPredictSumDepth.getElementCount(), mFlagSumDepth.mPointer, 1.0f, mLogPredictSumDepth.mPointer);

        mLogPredictSumDepth.sumAlongDimension(3, mLogPredictSumAll);

        float[] arr = JCudaUtil.copyToHost(mLogPredictSumAll.mPointer, mLogPredictSumAll.getElementCount());
        mLogisticPredict.free();
        mLogOneMinusPredict.free();
        mOneMinusLabel.free();
        mLogPredict.free();
        mLogPredictSum.free();
        mLogPredictSumDepth.free();
        mLogPredictSumAll.free();
        mFlagSumDepth.free();

        // -(\hat{y}log(y) + (1 - \hat{y})log(1 - y))
        return -arr[0]/getSampleCount();
    }

    /**
     * For sigmoid outputs, the gradient of this loss with respect to the pre-activations is
     * sigmoid(this) - labels, so error is set to a copy of this, passed through the logistic
     * function and then labels are subtracted.
     */
    public void negativeBernoulliLogLikelihoodRnnDeriv(IMatrix labels, IMatrix error) {
        if (!sameDims(labels, true))
            throw new IllegalArgumentException("invalid dimensions between target and output");
        error.resize(shape());
        copyTo(error);
        // only sigmoid: bernoulli-derivative is simply the difference
        error.logistici();
        error.addi(labels, -1.0f);
    }

    /**
     * Writes the four sizes followed by all values in device (column-major) order, which is the
     * order the Adann.Matrix constructor reads back, so a round trip keeps the layout.
     */
    public Adann.Matrix toProto() {
        Adann.Matrix.Builder builder = Adann.Matrix.newBuilder();
        for(int i : shape()) builder.addShape(i);
        float[] arr = JCudaUtil.copyToHost(mPointer, getElementCount());
        return builder.addAllValues(Floats.asList(arr)).build();
    }

    @Override
    public void copyTo(IMatrix other) {
        // The check only compares sample count and sample dimension, so data can be copied into a
        // matrix that splits the same features differently; other keeps its own shape.
        if (!sameDims(other, false))
            throw new IllegalArgumentException("Invalid shape");
        JCublas2.cublasScopy(JCudaContext.getInstance().getCublasHandle(),
                getElementCount(),
                mPointer, 1,
                ((HardcoreMatrixGpu)other).mPointer, 1);
        JCuda.cudaDeviceSynchronize();
    }

    @Override
    public void fromDataArray(IDataArray dataArray, int[] newShape) {
        // dataArray must have one row per sample and getSampleDim() columns, and it must be a
        // HardcoreDataArray since its host data is copied directly.
        if (newShape.length != 4 || dataArray.getCols() != newShape[0]*newShape[1]*newShape[2] || dataArray.getRows() != newShape[3])
            throw new IllegalArgumentException("Inconsistent dimensions between data and shape");
        resize(newShape);
        Pointer pTmp = JCudaUtil.copyToDevice(((HardcoreDataArray)dataArray).getData());
        Pointer pB = new Pointer();
        // Read with leading dimension getSampleDim(), the flat data is a sampleDim x S
        // column-major matrix holding one sample per run; transposing it gives this class's S-row
        // layout.
        JCublas2.cublasSgeam(JCudaContext.getInstance().getCublasHandle(),
                cublasOperation.CUBLAS_OP_T, cublasOperation.CUBLAS_OP_N,
                getSampleCount(), getSampleDim(),
                JCudaContext.getInstance().one(), pTmp, getSampleDim(),
                JCudaContext.getInstance().zero(), pB, getSampleCount(),
                mPointer, getSampleCount());
        JCuda.cudaDeviceSynchronize();
        JCuda.cudaFree(pTmp);
    }

    @Override
    public IMatrix copy() {
        // A deep copy with its own device buffer; callers must free() it separately.
        return new HardcoreMatrixGpu(this);
    }

    @Override
    public void free() {
        // Setting the pointer to null makes further free() calls do nothing and lets resize()
        // allocate a fresh buffer without freeing again.
        if(mPointer != null) {
            JCuda.cudaFree(mPointer);
            mPointer = null;
        }
    }

    @Override
    public String toString() {
        // Prints only the first and last sample rows, with "..." between them when there are more
        // than two, and each row shortened by arrToString.
        StringBuilder stringBuilder = new StringBuilder("[[");
        float[][] arr = toArray();
        if (arr.length == 1) {
            arrToString(stringBuilder, arr[0]);
        } else if (arr.length > 1) {
            arrToString(stringBuilder, arr[0]);
            stringBuilder.append("],\n");
            if (arr.length > 2)
                stringBuilder.append("...\n");
            stringBuilder.append("[");
            arrToString(stringBuilder, arr[arr.length - 1]);
        }
        stringBuilder.append("]]");
        return stringBuilder.toString();
    }

    public float[][] toArray() {
        // The device data is column-major; each row of the result is one sample of size getSampleDim()
        final float[] arr = JCudaUtil.copyToHost(mPointer, getElementCount());
        final float[][] arrRet = new float[getSampleCount()][];
        // Example: with S=2 and sampleDim=3, row 1 collects arr[1], arr[3] and arr[5].
        for (int r = getSampleCount() - 1; r >= 0; --r) {
            final float[] arrRow = new float[getSampleDim()];
            for (int c = getSampleDim() - 1; c >= 0; --c)
                arrRow[c] = arr[c * getSampleCount() + r];
            arrRet[r] = arrRow;
        }
        return arrRet;
    }
}

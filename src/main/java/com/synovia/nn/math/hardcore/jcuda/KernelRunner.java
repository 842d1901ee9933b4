package com.synovia.nn.math.hardcore.jcuda;

import static jcuda.runtime.JCuda.cudaDeviceSynchronize;

import com.synovia.nn.math.MathUtil;

import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.runtime.dim3;
import jcuda.utils.KernelLauncher;

/**
 * Using jcuda to launch kernels
 *
 */
public class KernelRunner {

	/**
	 * Upper bound on threads per block for every launch here, both for 1D blocks and for the
	 * product block.x * block.y in 2D blocks.
	 */
	public final static int THREADS_PER_BLOCK = 512;

	/**
	 * get next power of 2 of the integer <tt>x</tt>, note x must be >= 1
	 * 
	 * @param x
	 */
	private static int nextPow2(int x) {
		// Standard bit-smearing: after the decrement every bit below the highest set bit is
		// filled, then the increment carries to the next power. Example: 5 -> 4 -> 7 -> 8; 8 -> 7
		// -> 8. An input of 0 yields 0, and inputs above 2^30 overflow.
		--x;
		x |= x >> 1;
		x |= x >> 2;
		x |= x >> 4;
		x |= x >> 8;
		x |= x >> 16;
		return ++x;
	}

	/**
	 * mimic the whole number division behavior: make sure there is at least
	 * one whole number in the result
	 *
	 * 5/7 -> 1
	 * 5/3 -> 2
	 * 18/7 -> 3
	 *
	 * @param a
	 * @param b
	 */
	private static int wholeDiv(int a, int b) {
		// Ceiling division for positive a and b; b of 0 throws ArithmeticException.
		return a/b + (a % b == 0? 0:1);
	}

	/**
	 * dim3 configurations for grid and block variables when working with 1D vector
	 *
	 * @param nEle
	 * @param grid
	 * @param block
	 */
	private static void getKernelConfig(int nEle, dim3 grid, dim3 block) {
		// Rounds up to whole blocks: 1000 elements give 1 full block plus 1 for the remaining 488.
		// Threads past nEle exist in the last block, which is why the kernels receive the element
		// count. An nEle of 0 gives 0 blocks.
		int rem = nEle % THREADS_PER_BLOCK;
		int nBlocks = nEle/THREADS_PER_BLOCK + ( rem == 0? 0 : 1);
		block.x = THREADS_PER_BLOCK;
		block.z = 1; block.y = 1;

		grid.x = nBlocks;
		grid.z = 1; grid.y = 1;
	}

	private static void getKernelConfigWithColStride(int rows, int cols, int colsStride,
			dim3 grid, dim3 block) {
		// Each block column covers exactly colsStride columns, so cols must split evenly. A
		// colsStride of 0 throws ArithmeticException here instead.
		if (cols % colsStride != 0) {
			throw new IllegalArgumentException("Invalid cols and colsStride");
		}

		// try to find a good combination of threads in a block, initially assume
		// 1D block
		block.x = Math.min(THREADS_PER_BLOCK, colsStride);
		block.y = 1;

		// check if it's reasonable to go for 2D block
		if (block.x != THREADS_PER_BLOCK) {
			// Shrinks rows per block so block.x * block.y never exceeds THREADS_PER_BLOCK, since
			// nextPow2(block.x) >= block.x. Example: colsStride 100, rows 50 gives block.x 100,
			// nextPow2 128, block.y min(50, 512/128) = 4, so 400 threads.
			block.y = Math.min(rows, THREADS_PER_BLOCK/nextPow2(block.x));
		}
		block.z = 1;

		// At least one block column even when cols is 0.
		grid.x = Math.max(cols/colsStride, 1);
		// Ceiling so rows beyond a whole multiple of block.y still get a block, e.g. 50 rows with
		// block.y 4 gives 13.
		grid.y = wholeDiv(rows, block.y);     // make sure we don't drop any row
		grid.z = 1;
	}

	/**
	 * Apply an existing kernel function with signature
	 * func(float* src, int size, float* dest) for input matrix of dimension
	 * 1x[size] with [src] contains the elements of the matrix and [dest]
	 * contains the output
	 *
	 * @param kernel
	 * @param pSrc
	 * @param size
	 * @param pDest
	 */
	public static void transform1D(KernelLauncher kernel, Pointer pSrc, int size, Pointer pDest) {
		// setup kernel configurations
		dim3 grid = new dim3(); dim3 block = new dim3();
		getKernelConfig(size, grid, block);

		// execute kernel
		kernel.setup(grid, block).call(pSrc, size, pDest);
		// Kernel launches return before the device finishes; waiting here lets the caller read
		// pDest right after this method returns.
		cudaDeviceSynchronize();
	}

	/**
	 * Apply an existing kernel function with signature
	 * func(float* src, int size, float alpha, float v, float* dest) to the input
	 * matrix in a map fashion
	 *
	 * @param kernel
	 * @param pSrc
	 * @param size
	 * @param alpha
	 * @param v
	 * @param pDest
	 */
	public static void scalarMap1D(KernelLauncher kernel, Pointer pSrc,
			int size, float alpha, float v, Pointer pDest) {
		dim3 grid = new dim3(); dim3 block = new dim3();
		getKernelConfig(size, grid, block);

		kernel.setup(grid, block).call(pSrc, size, alpha, v, pDest);
		cudaDeviceSynchronize();
	}

	/**
	 * Apply an existing kernel function with signature
	 * func(float* src_original, int size, float* src_new, float alpha, float* dest) for input matrix of dimension
	 * 1x[size] with [src_*] contains the elements of the matrix and [dest]
	 * contains the output
	 *
	 * @param kernel
	 * @param pSrcOriginal
	 * @param size
	 * @param pSrcNew
	 * @param alpha
	 *
	 * @param pDest
	 */
	public static void binaryTransform1D(KernelLauncher kernel, Pointer pSrcOriginal,
			int size, Pointer pSrcNew, float alpha, Pointer pDest) {
		// setup kernel configurations
		dim3 grid = new dim3(); dim3 block = new dim3();
		getKernelConfig(size, grid, block);

		// execute kernel
		kernel.setup(grid, block).call(pSrcOriginal, size, pSrcNew, alpha, pDest);
		cudaDeviceSynchronize();
	}

	/**
	 * Apply an existing kernel function with signature
	 * f(float* src, int rows, int colsStride, float* dest) on a 2D input
	 * matrix in a map fashion.
	 *
	 * @param kernel
	 * @param pSrc
	 * @param rows
	 * @param cols
	 * @param colsStride
	 * @param pDest
	 */
	public static void map2D(KernelLauncher kernel, Pointer pSrc, int rows, int cols,
			int colsStride, Pointer pDest) {
		dim3 grid = new dim3(); dim3 block = new dim3();
		getKernelConfigWithColStride(rows, cols, colsStride, grid, block);

		kernel.setup(grid, block).call(pSrc, rows, colsStride, pDest);
		cudaDeviceSynchronize();
	}

	/**
	 * Apply the softmax transformation: each row sums to 1
	 *
	 * @param kernel
	 * @param pSrc
	 * @param rows
	 * @param cols
	 * @param colsStride
	 * @param pDest
	 */
	public static void softmax(KernelLauncher kernel, Pointer pSrc, int rows, int cols,
			int colsStride, Pointer pDest) {
		dim3 grid = new dim3(); dim3 block = new dim3();
		getKernelConfigWithColStride(rows, cols, colsStride, grid, block);

		// Dynamic shared memory of one float per thread in the block; the kernel relies on this
		// buffer being sized to the block.
		kernel.setup(grid, block, block.x*block.y*Sizeof.FLOAT)
				.call(pSrc, rows, colsStride, pDest);
		cudaDeviceSynchronize();
	}

	/**
	 * Collapse multiple columns into one column
	 *
	 * Sum over each row of the src
	 *
	 * [step0_1, step0_2, ...,
	 *  step1_1, step1_2, ...,
	 *  ...]
	 * into
	 *
	 * [rowSum0_1, rowSum0_2, rowSum0_3, ...,
	 *  rowSum1_1, rowSum1_2, ...,
	 *  ...]
	 * where
	 * rowSumX_1 = stepX_1 + ... + stepX_{colStep -1}
	 * rowSumX_2 = stepX_{colStep} + ... + stepX_{colStep * 2 -1}
	 * rowSumX_3 = ...
	 * ...
	 *
	 * @param rows
	 * @param cols
	 * @param colsStride precondition: colsStride % colStep == 0 and cols % colsStride == 0
	 * @param colStep used for the update rule cols += maxCols/colsStride, maxCols/colsStride * 2...
	 */
	public static void sumColumns(KernelLauncher kernel, Pointer pSrc,
			int rows, int cols, int colsStride, int colStep, Pointer pDest) {
		// preconditions
		if (colsStride % colStep != 0 || cols % colsStride != 0) {
			// Both divisions must be exact so each block handles whole column steps within whole
			// strides.
			throw new IllegalArgumentException("Invalid colsStride, colStep or cols");
		}

		// configure grid, block
		int bx, by;

		// compute bx
		bx = Math.min(THREADS_PER_BLOCK, colsStride/colStep);

		// compute by
		by = 1;
		if (bx != THREADS_PER_BLOCK) {
			by = Math.min(rows, THREADS_PER_BLOCK/nextPow2(bx));
		}

		dim3 block = new dim3(bx, by, 1);
		// Rounds up so the last partial group of rows still gets a block; 50 rows with by 4 gives
		// 13 blocks.
		dim3 grid = new dim3(1, rows / by + (rows % by == 0? 0: 1), 1);
		// With colStep 1 one block runs per colsStride-wide slice of the columns; otherwise one
		// block runs per column step.
		if (colStep == 1) {
			grid.x = Math.max(cols/colsStride, 1);  // make sure the number of blocks is at least 1
		} else {
			grid.x = colStep;
		}

		// execute kernel
		kernel.setup(grid, block, block.x * block.y * Sizeof.FLOAT)
				.call(pSrc, rows, colsStride, colStep, pDest);
		cudaDeviceSynchronize();
	}

	/**
	 * Execute the kernel which needs to return index of maxElement for each row
	 *
	 * @param kernel
	 * @param pSrc
	 * @param rows
	 * @param cols
	 * @param colsStride
	 * @param pDest
	 */
	public static void maxIndexByRow(KernelLauncher kernel, Pointer pSrc, int rows,
			int cols, int colsStride, Pointer pDest) {
		dim3 grid = new dim3(); dim3 block = new dim3();
		getKernelConfigWithColStride(rows, cols, colsStride, grid, block);

		kernel
			.setup(grid, block, block.x*block.y*Sizeof.FLOAT)
			.call(pSrc, rows, colsStride, pDest);
		cudaDeviceSynchronize();
	}

	/**
	 * Scale the colsStride values of each row in each column group down so that their
	 * Euclidean norm is [threshold] where it is above
	 *
	 * @param kernel
	 * @param pSrc
	 * @param rows
	 * @param cols
	 * @param colsStride
	 * @param threshold
	 * @param pDest
	 */
	public static void normClip(KernelLauncher kernel, Pointer pSrc, int rows, int cols,
			int colsStride, float threshold, Pointer pDest) {
		dim3 grid = new dim3(); dim3 block = new dim3();
		getKernelConfigWithColStride(rows, cols, colsStride, grid, block);

		kernel.setup(grid, block, block.x * block.y * Sizeof.FLOAT)
				.call(pSrc, rows, colsStride, threshold, pDest);
		cudaDeviceSynchronize();
	}

	/**
	 * Normalize each row by another matrix
	 *
	 * @param kernel
	 * @param pSrc
	 * @param rows
	 * @param cols
	 * @param colsStride
	 * @param flag
	 * @param flagSum
	 * @param pDest
	 */
	public static void flagNormalize(KernelLauncher kernel, Pointer pSrc,
			int rows, int cols, int colsStride,
			Pointer flag, Pointer flagSum, Pointer pDest) {
		dim3 grid = new dim3(); dim3 block = new dim3();
		getKernelConfigWithColStride(rows, cols, colsStride, grid, block);

		kernel.setup(grid, block, block.x * block.y * Sizeof.FLOAT)
				.call(pSrc, rows, colsStride, flag, flagSum, pDest);
		cudaDeviceSynchronize();
	}

	/**
	 * Transform a 3D channel representation (channels, height, width) into a 2D column
	 * matrix (height*width, channels x weights) in which each element is represented
	 * as a row.
	 *
	 * Each row of the 2D matrix contains all the elements of the 3D matrix which
	 * are affected when applying 2D-filters having the same dimension as weight to the
	 * corresponding input channel.
	 *
	 * @param dataIm - input 3D matrix
	 * @param channels - total number of channels
	 * @param height - height of dataIm along each channel
	 * @param width - width of dataIm
	 * @param kernelH - kernel height
	 * @param kernelW - kernel width
	 * @param padH - padding for the first dimension
	 * @param padW - padding for the second dimension
	 * @param strideH - convolution stride for the first dimension
	 * @param strideW - convolution stride for the second dimension
	 * @param dataCol - output column matrix
	 */
	public static void im2col(KernelLauncher kernel, Pointer dataIm, int channels,
			int height, int width, int kernelH, int kernelW, int padH, int padW,
			int strideH, int strideW, Pointer dataCol) {
		// calculate dimension
		int[] convDim = MathUtil.getConvDimension(width, height, kernelW,
				kernelH, padW, padH, strideW, strideH);
		// getConvDimension takes width-first arguments and returns width at index 0 and height at
		// index 1.
		int heightCol = convDim[1];
		int widthCol = convDim[0];

		// One thread per channel and output position. The product is int, so very large images can
		// overflow it.
		int numKernels = channels * heightCol * widthCol;

		// (n + 511) / 512 is ceiling division: 1025 work items give 3 blocks of 512 threads.
		kernel.setup(new dim3((numKernels + THREADS_PER_BLOCK - 1) / THREADS_PER_BLOCK, 1, 1),
				new dim3(THREADS_PER_BLOCK, 1, 1))
				.call(numKernels, dataIm, channels, height, width, kernelH,
						kernelW, padH, padW, strideH, strideW, heightCol,
						widthCol, dataCol);
		cudaDeviceSynchronize();
	}

	/**
	 * Inverse of im2col: transform a 2D column matrix back into the 3D channel
	 * representation (channels, height, width)
	 */
	public static void col2im(KernelLauncher kernel, Pointer dataCol, int channels,
			int height, int width, int patchH, int patchW, int padH, int padW,
			int strideH, int strideW, Pointer dataIm) {
		// calculate dimension
		int[] convDim = MathUtil.getConvDimension(width, height, patchW,
				patchH, padW, padH, strideW, strideH);
		int heightCol = convDim[1];
		int widthCol = convDim[0];

		// Unlike im2col, one thread per input image element, so the count uses height and width,
		// not the column dimensions.
		int numKernels = channels * height * width;

		// Arguments must match the kernel's parameter order, which here places height and width
		// before channels, unlike im2col.
		kernel.setup(new dim3((numKernels + THREADS_PER_BLOCK - 1) / THREADS_PER_BLOCK, 1, 1),
				new dim3(THREADS_PER_BLOCK, 1, 1))
				.call(numKernels, dataCol, height, width, channels, patchH,
						patchW, padH, padW, strideH, strideW, heightCol,
						widthCol, dataIm);

		cudaDeviceSynchronize();
	}

	/**
	 * Transform a 2D matrix reshaping input, from oldshape to newshape
	 *
	 * @param kernel
	 * @param size number of elements in the oldShape matrix (equals to the number
	 * of elements in the newShape matrix)
	 * @param pDest
	 * @param rowsDest
	 * @param pSrc
	 * @param rowsSrc
	 */
	public static void reshape(KernelLauncher kernel, int size, Pointer pDest,
			int rowsDest, Pointer pSrc, int rowsSrc) {
		// setup kernel configurations
		dim3 grid = new dim3(); dim3 block = new dim3();
		getKernelConfig(size, grid, block);

		// execute kernel
		kernel.setup(grid, block).call(size, pDest, rowsDest, pSrc, rowsSrc);
		cudaDeviceSynchronize();
	}

    /**
     * Performs max pooling on many image channels, storing the maxima in pMaxima
     * and their locations in pLoc.
     * */
    public static void maxPool(KernelLauncher kernel, Pointer pMaxima, Pointer pLoc, int n,
                                     Pointer pSource, int channels, int nImages,
                                     int height, int width, int pooledHeight, int pooledWidth,
                                     int kernelHeight, int kernelWidth,
                                     int strideHeight, int strideWidth,
                                     int padHeight, int padWidth) {
        // n is supplied by the caller and sets the thread count; the kernel gets n to stop surplus
        // threads in the last block.
        kernel.setup(new dim3((n + THREADS_PER_BLOCK - 1) / THREADS_PER_BLOCK, 1, 1),
                new dim3(THREADS_PER_BLOCK, 1, 1))
                .call(n, pSource,
                        channels, nImages, height, width,
                        pooledHeight, pooledWidth, kernelHeight, kernelWidth,
                        strideHeight, strideWidth, padHeight, padWidth, pMaxima, pLoc);
        cudaDeviceSynchronize();
    }

    /**
     * Reverses the max pooling operation
     *
     * */
    public static void maxPoolBackward(KernelLauncher kernel, Pointer unpooledActs, int channels,
                                             int nImages, int height, int width,
                                             Pointer pooledActs, Pointer pooledMaxIdx,
                                             int pooledHeight, int pooledWidth,
                                             int kernelHeight, int kernelWidth,
                                             int strideHeight, int strideWidth,
                                             int padHeight, int padWidth) {
        // One thread per unpooled element across all channels and images.
        int n = channels * nImages * height * width;
        kernel.setup(new dim3((n + THREADS_PER_BLOCK - 1) / THREADS_PER_BLOCK, 1, 1),
                new dim3(THREADS_PER_BLOCK, 1, 1))
                .call(n, pooledActs, pooledMaxIdx,
                        channels, nImages, height, width,
                        pooledHeight, pooledWidth, kernelHeight, kernelWidth,
                        strideHeight, strideWidth, padHeight, padWidth, unpooledActs);
        cudaDeviceSynchronize();
    }

    public static void averagePool(KernelLauncher kernel, Pointer dst, int n,
                                         Pointer src, int channels, int nImages,
                                         int height, int width,
                                         int pooledHeight, int pooledWidth,
                                         int kernelHeight, int kernelWidth,
                                         int strideHeight, int strideWidth,
                                         int padHeight, int padWidth) {
        kernel.setup(new dim3((n + THREADS_PER_BLOCK - 1) / THREADS_PER_BLOCK, 1, 1),
                new dim3(THREADS_PER_BLOCK, 1, 1))
                .call(n, src,
                        channels, nImages, height, width,
                        pooledHeight, pooledWidth, kernelHeight, kernelWidth,
                        strideHeight, strideWidth, padHeight, padWidth, dst);
        cudaDeviceSynchronize();
    }

    public static void averagePoolBackward(KernelLauncher kernel, Pointer unpooledActs,
                                                 int channels, int nImages,
                                                 int height, int width,
                                                 Pointer pooledActs, int pooledHeight,
                                                 int pooledWidth, int kernelHeight,
                                                 int kernelWidth, int strideHeight,
                                                 int strideWidth, int padHeight,
                                                 int padWidth) {
        // One thread per unpooled element across all channels and images.
        int n = channels * nImages * height * width;
        kernel.setup(new dim3((n + THREADS_PER_BLOCK - 1) / THREADS_PER_BLOCK, 1, 1),
                new dim3(THREADS_PER_BLOCK, 1, 1))
                .call(n, pooledActs, channels, nImages, height, width, pooledHeight,
                        pooledWidth, kernelHeight, kernelWidth, strideHeight, strideWidth,
                        padHeight, padWidth, unpooledActs);
        cudaDeviceSynchronize();
    }
}

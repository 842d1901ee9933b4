/*
 * The kernels HardcoreMatrixGpu launches through KernelRunner. KernelLoader compiles this file at
 * run time with NVRTC, so it includes no header.
 *
 * A matrix lies in device memory column-major: sampleCount rows, width*height*depth columns, and
 * element (row r, column c) at c*rows + r. The parameters of each kernel are in the order its
 * launch in KernelRunner passes them; each computes what the matching HardcoreMatrixCpu method
 * does.
 *
 * The 2D kernels (softmax, sum_columns, reduce_max_row, norm_clip, flag_normalize) run blocks of
 * blockDim.x threads along a row times blockDim.y rows, with one float of dynamic shared memory
 * per thread. blockIdx.x picks a group of colsStride columns (see sum_columns for its own
 * reading), blockIdx.y a group of rows; rows past the end still take part in every
 * __syncthreads().
 */

#define NEG_FLT_MAX (-3.402823466e+38f)

__device__ int imin(int a, int b) {
  return a < b ? a : b;
}

__device__ int imax(int a, int b) {
  return a > b ? a : b;
}

/* The smallest power of two >= n, for n >= 1. */
__device__ int nextPow2(int n) {
  return n <= 1 ? 1 : 1 << (32 - __clz(n - 1));
}

/*
 * Sums the blockDim.x partials of this thread's row in sRow and returns the total to every
 * thread. Every thread of the block must call it.
 */
__device__ float rowSum(float* sRow, float partial) {
  int n = blockDim.x;
  sRow[threadIdx.x] = partial;
  __syncthreads();
  for (int s = nextPow2(n) / 2; s > 0; s >>= 1) {
    if (threadIdx.x < s && threadIdx.x + s < n) {
      sRow[threadIdx.x] += sRow[threadIdx.x + s];
    }
    __syncthreads();
  }
  float total = sRow[0];
  // sRow may be written again right after this returns.
  __syncthreads();
  return total;
}

/* Like rowSum, for the maximum. */
__device__ float rowMax(float* sRow, float partial) {
  int n = blockDim.x;
  sRow[threadIdx.x] = partial;
  __syncthreads();
  for (int s = nextPow2(n) / 2; s > 0; s >>= 1) {
    if (threadIdx.x < s && threadIdx.x + s < n) {
      sRow[threadIdx.x] = fmaxf(sRow[threadIdx.x], sRow[threadIdx.x + s]);
    }
    __syncthreads();
  }
  float best = sRow[0];
  __syncthreads();
  return best;
}

/* transform1D: dest[i] = f(src[i]) */

extern "C" __global__ void transform_log(const float* src, int size, float* dest) {
  int i = blockIdx.x * blockDim.x + threadIdx.x;
  // HardcoreMatrixCpu shifts values below 1e-30 up before the log, so a probability of 0 gives
  // log(1e-30), not -infinity.
  if (i < size) dest[i] = logf(fmaxf(src[i], 1e-30f));
}

extern "C" __global__ void transform_sigmoid(const float* src, int size, float* dest) {
  int i = blockIdx.x * blockDim.x + threadIdx.x;
  if (i < size) dest[i] = 1.0f / (expf(-src[i]) + 1.0f);
}

extern "C" __global__ void transform_sqrt(const float* src, int size, float* dest) {
  int i = blockIdx.x * blockDim.x + threadIdx.x;
  if (i < size) dest[i] = sqrtf(src[i]);
}

extern "C" __global__ void transform_tanh(const float* src, int size, float* dest) {
  int i = blockIdx.x * blockDim.x + threadIdx.x;
  if (i < size) dest[i] = tanhf(src[i]);
}

/* scalarMap1D: dest[i] = f(src[i], alpha, v) */

extern "C" __global__ void scalar_add(const float* src, int size, float alpha, float v, float* dest) {
  int i = blockIdx.x * blockDim.x + threadIdx.x;
  if (i < size) dest[i] = alpha * src[i] + v;
}

/* 1 where src > v, else 0; alpha is unused. */
extern "C" __global__ void scalar_gt(const float* src, int size, float alpha, float v, float* dest) {
  int i = blockIdx.x * blockDim.x + threadIdx.x;
  if (i < size) dest[i] = src[i] > v ? 1.0f : 0.0f;
}

/* max(src, v); alpha is unused. */
extern "C" __global__ void scalar_max(const float* src, int size, float alpha, float v, float* dest) {
  int i = blockIdx.x * blockDim.x + threadIdx.x;
  if (i < size) dest[i] = src[i] > v ? src[i] : v;
}

/* ELU: negative values become alpha * (e^x - 1); v is unused. */
extern "C" __global__ void scalar_elu(const float* src, int size, float alpha, float v, float* dest) {
  int i = blockIdx.x * blockDim.x + threadIdx.x;
  if (i < size) {
    float x = src[i];
    dest[i] = x < 0.0f ? alpha * (expf(x) - 1.0f) : x;
  }
}

/* binaryTransform1D: dest[i] = f(a[i], b[i], alpha); the *_deriv kernels take activations as b */

extern "C" __global__ void binary_add_sign(const float* a, int size, const float* b, float alpha, float* dest) {
  int i = blockIdx.x * blockDim.x + threadIdx.x;
  if (i < size) {
    float x = b[i];
    dest[i] = a[i] + alpha * (x > 0.0f ? 1.0f : x < 0.0f ? -1.0f : 0.0f);
  }
}

extern "C" __global__ void binary_div(const float* a, int size, const float* b, float alpha, float* dest) {
  int i = blockIdx.x * blockDim.x + threadIdx.x;
  if (i < size) dest[i] = a[i] * alpha / b[i];
}

/* b holds ELU outputs: for b < 0 the derivative alpha * e^x is b + alpha. */
extern "C" __global__ void binary_elu_deriv(const float* a, int size, const float* b, float alpha, float* dest) {
  int i = blockIdx.x * blockDim.x + threadIdx.x;
  if (i < size) dest[i] = b[i] < 0.0f ? a[i] * (b[i] + alpha) : a[i];
}

/* alpha is unused. */
extern "C" __global__ void binary_gt(const float* a, int size, const float* b, float alpha, float* dest) {
  int i = blockIdx.x * blockDim.x + threadIdx.x;
  if (i < size) dest[i] = a[i] > b[i] ? 1.0f : 0.0f;
}

/* alpha is unused. */
extern "C" __global__ void binary_mul(const float* a, int size, const float* b, float alpha, float* dest) {
  int i = blockIdx.x * blockDim.x + threadIdx.x;
  if (i < size) dest[i] = a[i] * b[i];
}

/* alpha is unused. */
extern "C" __global__ void binary_neq(const float* a, int size, const float* b, float alpha, float* dest) {
  int i = blockIdx.x * blockDim.x + threadIdx.x;
  if (i < size) dest[i] = a[i] != b[i] ? 1.0f : 0.0f;
}

/* alpha is unused. */
extern "C" __global__ void binary_relu_deriv(const float* a, int size, const float* b, float alpha, float* dest) {
  int i = blockIdx.x * blockDim.x + threadIdx.x;
  if (i < size) dest[i] = a[i] * (b[i] > 0.0f ? 1.0f : 0.0f);
}

/* b holds logistic outputs; alpha is unused. */
extern "C" __global__ void binary_sigmoid_deriv(const float* a, int size, const float* b, float alpha, float* dest) {
  int i = blockIdx.x * blockDim.x + threadIdx.x;
  if (i < size) dest[i] = a[i] * ((1.0f - b[i]) * b[i]);
}

/* b holds tanh outputs; alpha is unused. */
extern "C" __global__ void binary_tanh_deriv(const float* a, int size, const float* b, float alpha, float* dest) {
  int i = blockIdx.x * blockDim.x + threadIdx.x;
  if (i < size) dest[i] = a[i] * (1.0f - b[i] * b[i]);
}

/*
 * reshape: keeps the elements in row-major order (sample by sample, then column by column) while
 * the column count, the values of one sample, goes from colsSrc to colsDest, and so the row count,
 * the sample count, from size / colsSrc to size / colsDest. src and dest must not overlap.
 */
extern "C" __global__ void reshape(int size, float* dest, int colsDest, const float* src, int colsSrc) {
  int i = blockIdx.x * blockDim.x + threadIdx.x;
  if (i < size) {
    int rowsSrc = size / colsSrc;
    int rowsDest = size / colsDest;
    dest[(i % colsDest) * rowsDest + i / colsDest] = src[(i % colsSrc) * rowsSrc + i / colsSrc];
  }
}

/* 2D kernels */

/* Softmax over the colsStride columns of each group, per row. */
extern "C" __global__ void softmax(const float* src, int rows, int colsStride, float* dest) {
  extern __shared__ float sData[];
  float* sRow = sData + threadIdx.y * blockDim.x;
  int row = blockIdx.y * blockDim.y + threadIdx.y;
  int first = blockIdx.x * colsStride;
  bool active = row < rows;

  float m = NEG_FLT_MAX;
  if (active) {
    for (int k = threadIdx.x; k < colsStride; k += blockDim.x) {
      m = fmaxf(m, src[(first + k) * rows + row]);
    }
  }
  m = rowMax(sRow, m);

  // Subtracting the row max keeps exp from overflowing.
  float s = 0.0f;
  if (active) {
    for (int k = threadIdx.x; k < colsStride; k += blockDim.x) {
      s += expf(src[(first + k) * rows + row] - m);
    }
  }
  s = rowSum(sRow, s);

  if (active) {
    for (int k = threadIdx.x; k < colsStride; k += blockDim.x) {
      int idx = (first + k) * rows + row;
      dest[idx] = expf(src[idx] - m) / s;
    }
  }
}

/*
 * Writes to dest column blockIdx.x the sum of colsStride/colStep source columns: in stride group
 * g = blockIdx.x / colStep, the columns g*colsStride + blockIdx.x % colStep + k*colStep. With
 * colStep 1 this sums each group of colsStride adjacent columns; with colStep > 1 (one group) it
 * sums the columns colStep apart. dest has the same row count as src.
 */
extern "C" __global__ void sum_columns(const float* src, int rows, int colsStride, int colStep, float* dest) {
  extern __shared__ float sData[];
  float* sRow = sData + threadIdx.y * blockDim.x;
  int row = blockIdx.y * blockDim.y + threadIdx.y;
  int first = (blockIdx.x / colStep) * colsStride + blockIdx.x % colStep;
  int count = colsStride / colStep;

  float s = 0.0f;
  if (row < rows) {
    for (int k = threadIdx.x; k < count; k += blockDim.x) {
      s += src[(first + k * colStep) * rows + row];
    }
  }
  s = rowSum(sRow, s);
  if (row < rows && threadIdx.x == 0) dest[blockIdx.x * rows + row] = s;
}

/*
 * Writes to dest column blockIdx.x, per row, the position (0 to colsStride - 1) of the largest
 * value in the group; the first one wins a tie.
 */
extern "C" __global__ void reduce_max_row(const float* src, int rows, int colsStride, float* dest) {
  extern __shared__ float sData[];
  // Each thread's slot holds the position of its best value.
  int* sIdx = (int*) sData + threadIdx.y * blockDim.x;
  int row = blockIdx.y * blockDim.y + threadIdx.y;
  const float* pRow = src + blockIdx.x * colsStride * rows + row;

  int best = -1;
  float bestValue = 0.0f;
  if (row < rows) {
    for (int k = threadIdx.x; k < colsStride; k += blockDim.x) {
      float v = pRow[k * rows];
      if (best < 0 || v > bestValue) {
        best = k;
        bestValue = v;
      }
    }
  }
  sIdx[threadIdx.x] = best;
  __syncthreads();

  int n = blockDim.x;
  for (int s = nextPow2(n) / 2; s > 0; s >>= 1) {
    if (threadIdx.x < s && threadIdx.x + s < n) {
      int other = sIdx[threadIdx.x + s];
      int mine = sIdx[threadIdx.x];
      if (other >= 0) {
        float vOther = pRow[other * rows];
        if (mine < 0 || vOther > pRow[mine * rows] || (vOther == pRow[mine * rows] && other < mine)) {
          sIdx[threadIdx.x] = other;
        }
      }
    }
    __syncthreads();
  }
  if (row < rows && threadIdx.x == 0) dest[blockIdx.x * rows + row] = (float) sIdx[0];
}

/*
 * Scales the colsStride values of each row in the group down so their Euclidean norm is
 * threshold, if it is above; rows whose norm is at most threshold are left unchanged.
 */
extern "C" __global__ void norm_clip(const float* src, int rows, int colsStride, float threshold, float* dest) {
  extern __shared__ float sData[];
  float* sRow = sData + threadIdx.y * blockDim.x;
  int row = blockIdx.y * blockDim.y + threadIdx.y;
  int first = blockIdx.x * colsStride;
  bool active = row < rows;

  float s = 0.0f;
  if (active) {
    for (int k = threadIdx.x; k < colsStride; k += blockDim.x) {
      float v = src[(first + k) * rows + row];
      s += v * v;
    }
  }
  float norm = sqrtf(rowSum(sRow, s));
  float scale = norm > threshold ? threshold / norm : 1.0f;

  if (active) {
    for (int k = threadIdx.x; k < colsStride; k += blockDim.x) {
      int idx = (first + k) * rows + row;
      dest[idx] = src[idx] * scale;
    }
  }
}

/*
 * Group d = blockIdx.x is depth slice d: its values in row r are multiplied by flag (r, d) and
 * divided by flagSum[r], the row's flag total, raised to 1 if below. Each thread reads the two
 * values itself, so the shared memory of the launch is left unused.
 */
extern "C" __global__ void flag_normalize(const float* src, int rows, int colsStride,
    const float* flag, const float* flagSum, float* dest) {
  int row = blockIdx.y * blockDim.y + threadIdx.y;
  if (row >= rows) return;
  float f = flag[blockIdx.x * rows + row];
  float total = fmaxf(flagSum[row], 1.0f);
  int first = blockIdx.x * colsStride;
  for (int k = threadIdx.x; k < colsStride; k += blockDim.x) {
    int idx = (first + k) * rows + row;
    dest[idx] = src[idx] * f / total;
  }
}

/* Convolution */

/*
 * dataIm is width x height x 1 x channels (a channel per row); dataCol is widthCol x heightCol x 1
 * x channels*kernelH*kernelW, row (c*kernelH + i)*kernelW + j holding the image values under
 * kernel cell (i, j) of channel c, or 0 in the padding. One thread per (channel, hCol, wCol).
 */
extern "C" __global__ void im2col(int n, const float* dataIm, int channels, int height, int width,
    int kernelH, int kernelW, int padH, int padW, int strideH, int strideW,
    int heightCol, int widthCol, float* dataCol) {
  int index = blockIdx.x * blockDim.x + threadIdx.x;
  if (index >= n) return;
  int wCol = index % widthCol;
  int hCol = (index / widthCol) % heightCol;
  int c = index / widthCol / heightCol;
  int channelsCol = channels * kernelH * kernelW;
  int colOffset = (hCol * widthCol + wCol) * channelsCol;

  for (int i = 0; i < kernelH; ++i) {
    for (int j = 0; j < kernelW; ++j) {
      int h = hCol * strideH - padH + i;
      int w = wCol * strideW - padW + j;
      float v = 0.0f;
      if (h >= 0 && h < height && w >= 0 && w < width) v = dataIm[(h * width + w) * channels + c];
      dataCol[colOffset + (c * kernelH + i) * kernelW + j] = v;
    }
  }
}

/*
 * The inverse of im2col: each image cell gets the sum of the column entries read from it. One
 * thread per image cell, which writes the whole sum.
 */
extern "C" __global__ void col2im(int n, const float* dataCol, int height, int width, int channels,
    int patchH, int patchW, int padH, int padW, int strideH, int strideW,
    int heightCol, int widthCol, float* dataIm) {
  int index = blockIdx.x * blockDim.x + threadIdx.x;
  if (index >= n) return;
  int w = index % width;
  int h = (index / width) % height;
  int c = index / width / height;
  int channelsCol = channels * patchH * patchW;

  float v = 0.0f;
  for (int i = 0; i < patchH; ++i) {
    int hs = h + padH - i;
    if (hs < 0 || hs % strideH != 0 || hs / strideH >= heightCol) continue;
    for (int j = 0; j < patchW; ++j) {
      int ws = w + padW - j;
      if (ws < 0 || ws % strideW != 0 || ws / strideW >= widthCol) continue;
      v += dataCol[((hs / strideH) * widthCol + ws / strideW) * channelsCol + (c * patchH + i) * patchW + j];
    }
  }
  dataIm[(h * width + w) * channels + c] = v;
}

/* Pooling */

/*
 * Images are width x height x channels x nImages, so element (w, h, c, s) is at
 * ((c*height + h)*width + w)*nImages + s; pooled ones likewise. A window starts at
 * (ph*strideHeight - padHeight, pw*strideWidth - padWidth) and is clipped to the image.
 */

/* Index of the first pooled row/column whose window holds image position x. */
__device__ int poolStart(int x, int pad, int kernel, int stride) {
  return x + pad < kernel ? 0 : (x + pad - kernel) / stride + 1;
}

/* One past the last pooled row/column whose window holds image position x. */
__device__ int poolEnd(int x, int pad, int stride, int pooled) {
  return imin((x + pad) / stride + 1, pooled);
}

/*
 * One thread per pooled element: its window's largest value, and that value's position
 * h*width + w in the image (the first one wins a tie); -FLT_MAX and -1 for an empty window.
 */
extern "C" __global__ void max_pool_forward(int n, const float* src,
    int channels, int nImages, int height, int width,
    int pooledHeight, int pooledWidth, int kernelHeight, int kernelWidth,
    int strideHeight, int strideWidth, int padHeight, int padWidth,
    float* maxima, float* loc) {
  int index = blockIdx.x * blockDim.x + threadIdx.x;
  if (index >= n) return;
  int s = index % nImages;
  int pw = (index / nImages) % pooledWidth;
  int ph = (index / nImages / pooledWidth) % pooledHeight;
  int c = index / nImages / pooledWidth / pooledHeight;

  int hstart = ph * strideHeight - padHeight;
  int wstart = pw * strideWidth - padWidth;
  int hend = imin(hstart + kernelHeight, height);
  int wend = imin(wstart + kernelWidth, width);
  hstart = imax(hstart, 0);
  wstart = imax(wstart, 0);

  float best = NEG_FLT_MAX;
  int bestIdx = -1;
  for (int h = hstart; h < hend; ++h) {
    for (int w = wstart; w < wend; ++w) {
      float v = src[((c * height + h) * width + w) * nImages + s];
      if (v > best) {
        best = v;
        bestIdx = h * width + w;
      }
    }
  }
  maxima[index] = best;
  loc[index] = (float) bestIdx;
}

/*
 * One thread per image element: the sum of the pooled gradients whose window's maximum it was.
 */
extern "C" __global__ void max_pool_backward(int n, const float* pooled, const float* maxIdx,
    int channels, int nImages, int height, int width,
    int pooledHeight, int pooledWidth, int kernelHeight, int kernelWidth,
    int strideHeight, int strideWidth, int padHeight, int padWidth,
    float* unpooled) {
  int index = blockIdx.x * blockDim.x + threadIdx.x;
  if (index >= n) return;
  int s = index % nImages;
  int w = (index / nImages) % width;
  int h = (index / nImages / width) % height;
  int c = index / nImages / width / height;

  int phend = poolEnd(h, padHeight, strideHeight, pooledHeight);
  int pwend = poolEnd(w, padWidth, strideWidth, pooledWidth);
  float v = 0.0f;
  for (int ph = poolStart(h, padHeight, kernelHeight, strideHeight); ph < phend; ++ph) {
    for (int pw = poolStart(w, padWidth, kernelWidth, strideWidth); pw < pwend; ++pw) {
      int p = ((c * pooledHeight + ph) * pooledWidth + pw) * nImages + s;
      if ((int) maxIdx[p] == h * width + w) v += pooled[p];
    }
  }
  unpooled[index] = v;
}

/* One thread per pooled element: the mean of its window's values inside the image. */
extern "C" __global__ void avg_pool_forward(int n, const float* src,
    int channels, int nImages, int height, int width,
    int pooledHeight, int pooledWidth, int kernelHeight, int kernelWidth,
    int strideHeight, int strideWidth, int padHeight, int padWidth,
    float* dest) {
  int index = blockIdx.x * blockDim.x + threadIdx.x;
  if (index >= n) return;
  int s = index % nImages;
  int pw = (index / nImages) % pooledWidth;
  int ph = (index / nImages / pooledWidth) % pooledHeight;
  int c = index / nImages / pooledWidth / pooledHeight;

  int hstart = ph * strideHeight - padHeight;
  int wstart = pw * strideWidth - padWidth;
  int hend = imin(hstart + kernelHeight, height);
  int wend = imin(wstart + kernelWidth, width);
  hstart = imax(hstart, 0);
  wstart = imax(wstart, 0);

  float v = 0.0f;
  for (int h = hstart; h < hend; ++h) {
    for (int w = wstart; w < wend; ++w) {
      v += src[((c * height + h) * width + w) * nImages + s];
    }
  }
  dest[index] = v / ((hend - hstart) * (wend - wstart));
}

/*
 * One thread per image element: the sum over the windows holding it of the window's pooled
 * gradient divided by the window's clipped size.
 */
extern "C" __global__ void avg_pool_backward(int n, const float* pooled,
    int channels, int nImages, int height, int width,
    int pooledHeight, int pooledWidth, int kernelHeight, int kernelWidth,
    int strideHeight, int strideWidth, int padHeight, int padWidth,
    float* unpooled) {
  int index = blockIdx.x * blockDim.x + threadIdx.x;
  if (index >= n) return;
  int s = index % nImages;
  int w = (index / nImages) % width;
  int h = (index / nImages / width) % height;
  int c = index / nImages / width / height;

  int phend = poolEnd(h, padHeight, strideHeight, pooledHeight);
  int pwend = poolEnd(w, padWidth, strideWidth, pooledWidth);
  float v = 0.0f;
  for (int ph = poolStart(h, padHeight, kernelHeight, strideHeight); ph < phend; ++ph) {
    int hstart = ph * strideHeight - padHeight;
    int hsize = imin(hstart + kernelHeight, height) - imax(hstart, 0);
    for (int pw = poolStart(w, padWidth, kernelWidth, strideWidth); pw < pwend; ++pw) {
      int wstart = pw * strideWidth - padWidth;
      int wsize = imin(wstart + kernelWidth, width) - imax(wstart, 0);
      v += pooled[((c * pooledHeight + ph) * pooledWidth + pw) * nImages + s] / (hsize * wsize);
    }
  }
  unpooled[index] = v;
}

package com.synovia.nn.spark.data;

import com.synovia.nn.data.DataBatchCpu;
import com.synovia.nn.data.DataBatchGpu;
import com.synovia.nn.data.IDataIterator;
import com.synovia.nn.math.IDataArray;
import com.synovia.nn.math.MatrixFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Iterate over a source of CPU batches, returning CPU and GPU batches with pre-defined size
 */
public class SparkDatasetIterator implements IDataIterator {
	/**
	 * The size of the batch to return
	 */
	private long mBatchSize = 128;
	/**
	 * The current batch. It can be queried multiple times.
	 */
	private DataBatchGpu mCurrentBatch;
	/**
	 * Source of data
	 */
	private Iterator<DataBatchCpu> mDataSource;
	/**
	 * Auto-loop from the begin of the dataset when reach end
	 */
	private boolean mAutoLoop = false;
	/**
	 * Enable shuffle or not
	 */
	private boolean mEnableShuffle = false;
	/**
	 * The overflow data that we cannot add to the current batch even though it is not full (yet).
	 * They may be added to the next batch if there is still room.
	 */
	private Map<String, ChannelDataInfo> mRemainingData;
	
	public SparkDatasetIterator(Iterator<DataBatchCpu> dataSource) {
		mDataSource = dataSource;
		mRemainingData = new HashMap<String, ChannelDataInfo>();
	}
	
	@Override
	public void setBatchSize(long batchSize) {
		mBatchSize = batchSize;
	}
	
	public long getBatchSize() {
		return mBatchSize;
	}
	
	@Override
	public void setAutoLoop(boolean autoLoop) {
		mAutoLoop = autoLoop;
	}
	
	public boolean getAutoLoop() {
		return mAutoLoop;
	}

	@Override
	public void setShuffle(boolean shuffle) {
		mEnableShuffle = shuffle;
	}
	
	public boolean getShuffle() {
		return mEnableShuffle;
	}

	@Override
	public void reset() {
	}

	/**
	 * The same DataBatchGpu instance is returned on every call, so the next call replaces its
	 * contents.
	 */
	public DataBatchGpu next() {
		DataBatchCpu batchCpu = nextCpu();
		if (batchCpu == null)
			return null;
		
		if (mCurrentBatch == null)
			mCurrentBatch = new DataBatchGpu();
		
		// reuse the same GPU batch object for every call
		mCurrentBatch.setData(batchCpu);
		return mCurrentBatch;
	}
	
	/**
	 * Rows collected for one channel and the shape used to build its data array. A value of -1
	 * means not yet set.
	 */
	private class ChannelDataInfo {
		public List<float[]> mData = new ArrayList<float[]>();
		public int mGreatestDim = -1;
		public int mWidth = -1;
		public int mHeight = -1;
	}
	
	@Override
	public DataBatchCpu nextCpu() {
		if (!mDataSource.hasNext() && mRemainingData.isEmpty())
			return null;
		
		Map<String, ChannelDataInfo> batchData = new HashMap<String, ChannelDataInfo>();
		int dataSize = 0;
		// Overflow from the previous call is moved into fresh lists first, at most a batch of it,
		// so the new batch starts with those rows.
		for (String sChannel : mRemainingData.keySet()) {
			ChannelDataInfo cdiRemaining = mRemainingData.get(sChannel);
			ChannelDataInfo cdi = new ChannelDataInfo();
			List<float[]> lsRows = cdiRemaining.mData.subList(0, (int) Math.min(mBatchSize, cdiRemaining.mData.size()));
			cdi.mData.addAll(lsRows);
			lsRows.clear();
			cdi.mGreatestDim = cdiRemaining.mGreatestDim;
			cdi.mWidth = cdiRemaining.mWidth;
			cdi.mHeight = cdiRemaining.mHeight;
			batchData.put(sChannel, cdi);
			dataSize = cdi.mData.size();			
		}
		
		// Overflow left over after this batch stays; fully used overflow is dropped before
		// collecting, so new overflow of this call replaces it.
		mRemainingData.values().removeIf(cdi -> cdi.mData.isEmpty());
		
		// The row count comes from the last channel handled.
		while (mDataSource.hasNext() && dataSize < mBatchSize) {
			DataBatchCpu srcBatch = mDataSource.next();
			for (String sChannel : srcBatch.getChannels()) {
				ChannelDataInfo channelData = batchData.get(sChannel);
				if (channelData == null) {
					channelData = new ChannelDataInfo();
					batchData.put(sChannel, channelData);
				}
				
				ChannelDataInfo cdiRemainingData = collectSamples(srcBatch.getChannel(sChannel), channelData);
				if (cdiRemainingData != null) {
					mRemainingData.put(sChannel, cdiRemainingData);
				}
				
				dataSize = channelData.mData.size();
			}
		}
		
		// Empty when no channel was collected, for example when the source batches have no
		// channels.
		if (batchData.size() == 0)
			return null;
		
		DataBatchCpu newBatch = new DataBatchCpu();
		newBatch.beginAdd();
		for (String sChannel : batchData.keySet()) {
			ChannelDataInfo cdi = batchData.get(sChannel);
			newBatch.add(sChannel, MatrixFactory.getFactory().createDataArray(cdi.mData, cdi.mGreatestDim, cdi.mWidth, cdi.mHeight));
		}
		newBatch.endAdd();

		return newBatch;
	}
	
	private ChannelDataInfo collectSamples(IDataArray srcData, ChannelDataInfo cdi) {		
		// Room left for this channel in the batch. With a batch size of 128 and 100 rows already
		// held, 28 remain, so a 50-row source adds 28 rows and returns the other 22 as overflow.
		int nRows = (int) mBatchSize - cdi.mData.size();
		
		/*
		 * Source data with 4 dimensions takes width and height from its shape,
		 * otherwise it is treated as 2 dimensions NC
		 */
		int[] srcShape = srcData.shape();
		if (srcShape.length == 4) {
			cdi.mWidth = srcShape[0];
			cdi.mHeight = srcShape[1];
		} else {
			cdi.mWidth = srcData.getCols();
			cdi.mHeight = 1;
		}
		
		/*
		 * Because the source data can be sparse so define target rows as MAX of source rows, this will make it
		 * to be aligned all rows in the same channel
		 */
		cdi.mGreatestDim = Math.max(cdi.mGreatestDim, srcData.getCols());
		
		float[][] arrData = srcData.toArray();
		/*
		 * Collect the samples until the batch is full
		 */
		for(int i = 0; i < Math.min(nRows, arrData.length); i++) {			
			// Each row is copied, so the collected data shares no arrays with the toArray result.
			cdi.mData.add(Arrays.copyOf(arrData[i], arrData[i].length));
		}

		// store rest of source nd array data if there is some
		if(arrData.length > nRows) {
			ChannelDataInfo cdiRemaining = new ChannelDataInfo(); 
			for (int i = nRows; i < arrData.length; i++) {
				cdiRemaining.mData.add(Arrays.copyOf(arrData[i], arrData[i].length));
			}
			// Overflow keeps the same shape fields as the rows just collected, so the next call
			// can carry it into a new batch unchanged.
			cdiRemaining.mGreatestDim = cdi.mGreatestDim;
			cdiRemaining.mWidth = cdi.mWidth;
			cdiRemaining.mHeight = cdi.mHeight;
			
			return cdiRemaining;
		}
		
		return null;
	}

	/**
	 * Releases the reused GPU batch. A later call to next() creates a new one.
	 */
	public void free() {
		if (mCurrentBatch != null) {
			mCurrentBatch.free();
			mCurrentBatch = null;
		}
	}

}

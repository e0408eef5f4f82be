/*
 * Resolves lists of ids to data objects through an in-memory cache, asking a caller-supplied
 * sender only for the ids that miss. start checks every id and finishes at once through implFinish
 * when all hit; otherwise it queues the task and hands the missing ids to implSend. The sender
 * fills dataList in dataIdList order and calls notifyRecv, which caches the new data and rebuilds
 * resultDataList in the requested order. The cache is a recency-ordered list bounded by
 * cacheMaxSize with entries expiring after cacheTime seconds; it and the task list each have their
 * own lock, and both listeners run outside those locks and must be set before start.
 */
package com.cynonex.EvSDK.EvSDKImpl;

import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EvSDKNetImplIdCacheHelper
{
	/**
	 * dataIdList holds only the ids that missed the cache, dataList must receive their data at
	 * matching indexes, and resultDataList gets one entry per requested id in request order.
	 */
	public static class EvSDKNetImplIdCacheHelperTaskData
	{
		public Object taskToken = null;
		public final List<String> dataIdList = new ArrayList<String>();
		public final List<Object> dataList = new ArrayList<Object>();
		public final List<Object> resultDataList = new ArrayList<Object>();
		public boolean success = true;
		public final Map<String, Object> userData = new HashMap<String, Object>();
		
		/**
		 * Every id passed to start, duplicates included, used to rebuild the results after the
		 * fetch.
		 */
		private final List<String> _originalDataIdList = new ArrayList<String>();
		public String picUrlHead = null;
	}
	
	/**
	 * Seconds, since _curTime divides milliseconds by 1000; an entry saved at second 1000 counts
	 * as expired from second 1300 on.
	 */
	public long cacheTime = 5 * 60;
	public int cacheMaxSize = 100;
	
	public interface EvSDKNetImplIdCacheHelperEventListener
	{
		void onEvent(EvSDKNetImplIdCacheHelperTaskData data);
	}
	
	public EvSDKNetImplIdCacheHelperEventListener implSend = null;
	public EvSDKNetImplIdCacheHelperEventListener implFinish = null;
	
	private final List<EvSDKNetImplIdCacheHelperTaskData> _taskList = new ArrayList<EvSDKNetImplIdCacheHelperTaskData>();
	/**
	 * Ordered from least to most recently saved or read; lookups scan from the end and trimming
	 * removes from index 0.
	 */
	private final List<CacheData> _cacheArray = new ArrayList<CacheData>();
	
	public static class CacheData
	{
		public String dataId = null;
		public Object data = null;
		public long cacheTime = 0;
	}
	
	private long _curTime()
	{
		long time = System.currentTimeMillis() / 1000;
		return time;
	}
	
	/**
	 * A hit is moved to the end; an expired hit is removed and not put back, so it is dropped as
	 * well as missed.
	 */
	public Object cacheAccess(String dataId)
	{
		synchronized (_cacheArray)
		{
			for (int i = _cacheArray.size() - 1; i != -1; i--)
			{
				CacheData data = _cacheArray.get(i);
				if (data.dataId.compareTo(dataId) == 0)
				{
					_cacheArray.remove(i);
					if (_curTime() - data.cacheTime >= cacheTime)
					{
						return null;
					}
					_cacheArray.add(data);
					return data.data;
				}
			}
		}
		return null;
	}
	
	public List<CacheData> cacheGetAll()
	{
		List<CacheData> list;
		synchronized (_cacheArray)
		{
			list = new ArrayList<CacheData>(_cacheArray);
		}
		return list;
	}
	
	/**
	 * Merges entries: existing entries with an id in the list are removed, then the list is
	 * appended as given, keeping each entry's own cacheTime, with no cacheMaxSize trim here.
	 */
	public void cacheGetAll(List<CacheData> list)
	{
		if (list == null || list.isEmpty())
			return;
		Set<String> set = new HashSet<String>();
		for (int i = 0; i < list.size(); i++)
			set.add(list.get(i).dataId);
		synchronized (_cacheArray)
		{
			for (int i = _cacheArray.size() - 1; i != -1; i--)
			{
				if (set.contains(_cacheArray.get(i).dataId))
					_cacheArray.remove(i);
			}
			_cacheArray.addAll(list);
		}
	}
	
	public void cacheRemove(String dataId)
	{
		synchronized (_cacheArray)
		{
			for (int i = _cacheArray.size() - 1; i != -1; i--)
			{
				if (_cacheArray.get(i).dataId.compareTo(dataId) == 0)
				{
					_cacheArray.remove(i);
					break;
				}
			}
		}
	}
	
	public void cacheRemoveAll()
	{
		synchronized (_cacheArray)
		{
			_cacheArray.clear();
		}
	}
	
	/**
	 * Reuses an existing entry, moves it to the end and stamps it now, then drops the oldest until
	 * at most cacheMaxSize remain; with the default 100, adding a 101st entry evicts index 0.
	 */
	public void cacheSave(String dataId, Object data)
	{
		if (dataId == null || data == null)
			return;
		
		CacheData cd = null;
		synchronized (_cacheArray)
		{
			for (int i = _cacheArray.size() - 1; i != -1; i--)
			{
				CacheData item = _cacheArray.get(i);
				if (item.dataId.compareTo(dataId) == 0)
				{
					_cacheArray.remove(i);
					cd = item;
					break;
				}
			}
			if (cd == null)
				cd = new CacheData();
			cd.dataId = dataId;
			cd.data = data;
			cd.cacheTime = _curTime();
			
			_cacheArray.add(cd);
			while (_cacheArray.size() > cacheMaxSize)
				_cacheArray.remove(0);
		}
	}
	
	/**
	 * userData is cleared right after implFinish returns, so the listener must read it during the
	 * call.
	 */
	private void _taskFinish(EvSDKNetImplIdCacheHelperTaskData data)
	{
		implFinish.onEvent(data);
		data.userData.clear();
	}
	
	/**
	 * A false success or a size mismatch finishes the task without caching anything.
	 */
	public void notifyRecv(EvSDKNetImplIdCacheHelperTaskData data)
	{
		if (!data.success)
		{
			synchronized (_taskList)
			{
				_taskList.remove(data);
			}
			_taskFinish(data);
			return;
		}
		if (data.dataIdList.size() != data.dataList.size())
		{
			Logger.reportError();
			synchronized (_taskList)
			{
				_taskList.remove(data);
			}
			_taskFinish(data);
			return;
		}
		for (int i = 0; i < data.dataList.size(); i++)
		{
			cacheSave(data.dataIdList.get(i), data.dataList.get(i));
		}
		
		// Results are read back from the cache so earlier hits and new data merge in request
		// order; an id that expired or was evicted meanwhile, for instance when one request holds
		// more than cacheMaxSize ids, fails the whole task.
		for (int i = 0; i < data._originalDataIdList.size(); i++)
		{
			Object resultData = cacheAccess(data._originalDataIdList.get(i));
			if (resultData == null)
			{
				Logger.reportError();
				data.success = false;
				synchronized (_taskList)
				{
					_taskList.remove(data);
				}
				_taskFinish(data);
				return;
			}
			data.resultDataList.add(resultData);
		}
		synchronized (_taskList)
		{
			_taskList.remove(data);
		}
		_taskFinish(data);
	}
	
	/**
	 * Each read here refreshes recency; a missing id requested twice is added to dataIdList twice.
	 */
	public void start(List<String> dataIdList, Object taskToken)
	{
		EvSDKNetImplIdCacheHelperTaskData data = new EvSDKNetImplIdCacheHelperTaskData();
		data._originalDataIdList.addAll(dataIdList);
		data.taskToken = taskToken;
		for (int i = 0; i < data._originalDataIdList.size(); i++)
		{
			String dataId = data._originalDataIdList.get(i);
			Object resultData = cacheAccess(dataId);
			if (resultData == null)
			{
				data.dataIdList.add(dataId);
			}
		}
		// All ids hit, so the cache is read again and implFinish runs inside start; an entry
		// expiring between the two passes sets success to false.
		if (data.dataIdList.isEmpty())
		{
			for (int i = 0; i < data._originalDataIdList.size(); i++)
			{
				Object resultData = cacheAccess(data._originalDataIdList.get(i));
				if (resultData == null)
				{
					Logger.reportError();
					data.success = false;
					break;
				}
				data.resultDataList.add(resultData);
			}
			_taskFinish(data);
			return;
		}
		// Listed before implSend runs so stop can match it by token.
		synchronized (_taskList)
		{
			_taskList.add(data);
		}
		implSend.onEvent(data);
	}
	
	/**
	 * Matches the token by reference and drops only the first match; only userData is cleared,
	 * implFinish is not called, and a later notifyRecv for the task still runs its finish path.
	 */
	public void stop(Object taskToken)
	{
		EvSDKNetImplIdCacheHelperTaskData data = null;
		synchronized (_taskList)
		{
			for (int i = 0; i < _taskList.size(); i++)
			{
				data = _taskList.get(i);
				if (data.taskToken == taskToken)
				{
					_taskList.remove(i);
					break;
				}
				else
				{
					data = null;
				}
			}
		}
		if (data == null)
			return;
		data.userData.clear();
	}
	
	/**
	 * Copies and clears the list under the lock, then clears each task's userData outside it; no
	 * listener is called.
	 */
	public void stopAll()
	{
		synchronized (_taskList)
		{
			if (_taskList.isEmpty())
				return;
		}
		
		List<EvSDKNetImplIdCacheHelperTaskData> tempTaskList = new ArrayList<EvSDKNetImplIdCacheHelperTaskData>();
		synchronized (_taskList)
		{
			tempTaskList.addAll(_taskList);
			_taskList.clear();
		}
		
		for (int i = 0; i < tempTaskList.size(); i++)
		{
			EvSDKNetImplIdCacheHelperTaskData data = tempTaskList.get(i);
			data.userData.clear();
		}
	}
}

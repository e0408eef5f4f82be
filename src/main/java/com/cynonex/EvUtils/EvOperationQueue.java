/*
 * Runs a list of child requests as a single request, starting at most a set number at a time and
 * collecting their results back in list order. onStart checks the items, stores a QueueState in
 * the request's extras, tags each item's data with the owning event and its index, and calls
 * startPending. taskFinishListener, registered once per distinct child task with a use count,
 * records each report and then starts more items, finishes, or ends early according to the stop
 * flags. onStop stops children that are still outstanding, gives them Canceled events, and fills
 * orderedEvents.
 */
package com.cynonex.EvUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 任务队列通过同时启动多个任务并按顺序将每次任务运行结果返回来实现
 */
public class EvOperationQueue extends EvSDKRequest
{
	public static class EvOperationQueueParam extends OperationParam
	{
		public final List< QueueItem > tasks = new ArrayList< QueueItem >( );
		public boolean stopOnFailure = true;//遇到失败时停止
		public boolean stopOnCancel = true;//遇到取消时停止
		/**
		 * Negative values act like 0, and values above the item count are capped to it.
		 */
		public int concurrency = 1;//同时运行多少个任务。0表示全部并发
	}
	
	public static class EvOperationQueueResult extends OperationResult
	{
		public boolean failed = false;//是否有失败任务的标记
		public boolean canceled = false;//是否有取消任务的标记
		public final List< OperationEvent > childEvents = new ArrayList< OperationEvent >( );//运行过的任务返回的结果集合。元素顺序不等同于调用start时的列表顺序。
		public final List< OperationEvent > orderedEvents = new ArrayList< OperationEvent >( );//按调用start时传入的列表顺序依次返回的运行结果。包括未运行过的任务返回的CANCELED的类型
	}
	
	
	 
	public static class QueueItem
	{
		private EvSDKRequest task = null;
		/**
		 * The queue writes the owner event, the index and the item itself into these extras at
		 * every start, replacing values left from an earlier run.
		 */
		private EvSDKRequest.OperationRequest data = new EvSDKRequest.OperationRequest( );
		
		public EvSDKRequest getTask()
		{
			return this.task;
		}
		
		public EvSDKRequest.OperationRequest getData()
		{
			return this.data;
		}
		
		public void setTask(EvSDKRequest task)
		{
			this.task = task;
		}

	}
	
	private static class QueueState
	{
		/**
		 * The placeholder marks a results slot whose item has not started. A slot then goes from
		 * placeholder, to a Long request id once started, to an OperationEvent once the item
		 * reports or is cancelled.
		 */
		public static class Placeholder { }
		public static Placeholder placeholder = new Placeholder( );
		
		public int maxConcurrent = 0;
		public final List<QueueItem> pendingTasks = new ArrayList<QueueItem>( );
		public final List<QueueItem> runningTasks = new ArrayList<QueueItem>( );
		public final List<Object> results = new ArrayList<Object>( );
		
		public QueueState()
		{
		}
	}
	
	@Override
	protected void onAddCache(CacheEntry cacheEntry)
	{
		// Queue runs take no cache entries; the call only logs.
		Logger.warn( TAG, "not supported" );
	}
	
	//任务队列执行逻辑:循环调用startPending直到所有pending任务均被取出
	@Override
	protected void onStart(OperationEvent data)
	{
		super.onStart( data );
		
		EvOperationQueue.EvOperationQueueParam pt = (EvOperationQueue.EvOperationQueueParam)(data.param);
		// Stored first: onStop reads it even when the queue finishes at once (invalid or empty).
		QueueState state = new QueueState( );
		data.extras.put( "queueTaskState", state );
		// A single item with no task or no data fails the whole queue before any child starts.
		for (int i = 0; i < pt.tasks.size( ); i++)
		{
			QueueItem ptd = pt.tasks.get( i );
			if ( (ptd.getTask( ) == null) ||
					(ptd.getData( ) == null) )
			{
				Logger.warn( TAG, "invalid queue param" );
				this.notifyFinish( data.requestId, this.createResult( OperationResult.ResultType.Failed ) );
				return;
			}
		}
		
		data.result = this.createResult( );
		// An empty list succeeds at once, and no child runs.
		if ( pt.tasks.isEmpty( ) )
		{
			this.notifyFinish( data.requestId, this.createResult( OperationResult.ResultType.Success ) );
			return;
		}
		
		for (int i = 0; i < pt.tasks.size( ); i++)
		{
			state.results.add( QueueState.placeholder );
		}
		state.pendingTasks.addAll( pt.tasks );
		
		for (int i = 0; i < state.pendingTasks.size( ); i++)
		{
			QueueItem task = state.pendingTasks.get( i );
			task.getData( ).extras.put( "ownerQueueData", data );
			task.getData( ).extras.put( "childIndex", Integer.valueOf( i ) );
		}
		
		// Example: with 5 items, a concurrency of 2 gives 2, while 0 or 8 gives 5.
		state.maxConcurrent = state.pendingTasks.size( );
		// 并发数限制.
		if ((pt.concurrency) > 0
				&& (pt.concurrency) < state.maxConcurrent)
		{
			state.maxConcurrent = pt.concurrency;
		}
		
		this.startPending( data );
	}

	@Override
	protected void onStop(OperationEvent data)
	{
		super.onStop( data );
		
		EvOperationQueue.EvOperationQueueResult result = (EvOperationQueue.EvOperationQueueResult)data.result;
		QueueState state = (QueueState)data.extras.get( "queueTaskState" );
		switch ( result.resultType )
		{
			case Success:
				break;
				
			case Failed:
				;// fall through
			case Canceled:
				// Running and never-started items are handled alike. Both lists are emptied first,
				// so reports that arrive later find no work left.
				List<QueueItem> pendings = new ArrayList<QueueItem>( );
				pendings.addAll( state.runningTasks );
				pendings.addAll( state.pendingTasks );
				
				state.runningTasks.clear( );
				state.pendingTasks.clear( );
				
				for (int i = 0; i < pendings.size( ); i++)
				{
					// 发送停止调用
					QueueItem item = pendings.get( i );
					int childIndex = (Integer)(item.getData( ).extras.get( "childIndex" ));
					
					long requestId = -1;
					Object rid = state.results.get( childIndex );
					// A Long slot means the child started, so it is stopped with that id. A
					// placeholder means it never started: requestId stays -1 and only a Canceled
					// event is built.
					if ( (rid != null) && (rid instanceof Long) )
					{
						requestId = ((Long)rid).longValue( );
						item.getTask( ).stop( requestId );
					}
					
					//手工生成取消状态的结果
					OperationEvent childData = item.getTask( ).createData( );
					childData.sender = new WeakReference<EvSDKRequest>( item.getTask( ) );
					childData.requestId = requestId;
					childData.param = item.getData( ).param;
					childData.observer = item.getData( ).observer;
					childData.result = item.getTask( ).createResult( OperationResult.ResultType.Canceled );
					
					OperationObserver observer = childData.observer;
					if ( observer != null )
					{
						childData.userData = observer.userData;
					}
					childData.extras.putAll( item.getData( ).extras );
					
					result.childEvents.add( childData );
					
					// The synthesized event fills the slot, so orderedEvents has an event at every
					// index.
					state.results.set( childIndex, childData );
				}
				
				break;
				
			default:
				Logger.reportUnexpected( );
				break;
		}
		
		// result.resultType已经在notifyFinish之前设置
		for (int i = 0; i < state.results.size( ); i++)
		{
			// By now every slot holds an OperationEvent: finished children set theirs in the
			// listener, and outstanding ones were filled above.
			result.orderedEvents.add( (OperationEvent)state.results.get( i ) );
		}
	}
	
	@Override
	protected OperationResult resultForStop()
	{
		return this.createResult( OperationResult.ResultType.Canceled );
	}

	private void finishIfDone(OperationEvent ownerEvent, QueueState state)
	{
		// Called after startPending, so empty pending and running lists mean every item has
		// reported.
		if ( state.pendingTasks.isEmpty( ) && state.runningTasks.isEmpty( ) )
		{
			// Success for all
			ownerEvent.result.resultType = OperationResult.ResultType.Success;
			// The result type is Success even when failed or canceled was set earlier while the
			// matching stop flag was off.
			this.notifyFinish( ownerEvent.requestId, ownerEvent.result );
		}
	}
	
	/**
	 * 从pending列表中取出任务并调用start开始，直到pending列表为空或同时运行的任务数目达到maxConcurrent
	 */
	private void startPending(OperationEvent ownerEvent)
	{
		final QueueState state = (QueueState)ownerEvent.extras.get( "queueTaskState" );
		
		if ( state == null )
		{
			Logger.reportUnexpected( );
			return;
		}
		
		while ( (!state.pendingTasks.isEmpty( )) &&
				(state.runningTasks.size( ) < state.maxConcurrent) )
		{
			// Items leave from the head of the list in order. With a cap of 2 and items A to E, A
			// and B start first, and C starts when one of them reports.
			QueueItem ptd = state.pendingTasks.get( 0 );
			state.runningTasks.add( ptd );
			state.pendingTasks.remove( 0 );
			
			// 保存子任务数据, 供完成回调时取出
			ptd.getData( ).extras.put( "childTaskData", ptd );
			
			// The listener is added once per task object. A task used by three items gets count 3,
			// and the listener is removed when the third reports.
			final int index = this.childTasks.indexOf( ptd.getTask( ) );
			if ( index < 0 )
			{
				// new child
				ptd.getTask( ).taskOnStopListeners.add( this.taskFinishListener );
				
				this.childTasks.add( ptd.getTask( ) );
				this.childCounts.add( 1 );
			}
			else
			{
				// known child
				int count = this.childCounts.get( index );
				count++;
				this.childCounts.set( index, count );
			}
			
			// 启动外部子任务.
			final long requestId = ptd.getTask( ).start( ptd.getData( ) );
			
			final int childIndex = ((Integer)ptd.getData( ).extras.get( "childIndex" ));
			// A child that already reported inside start() has put its event in the slot, which is
			// kept.
			if ( state.results.size( ) > childIndex )
			{
				Object old = state.results.get( childIndex );
				if ( (old != null) && (old instanceof QueueState.Placeholder) )
				{
					// 仍是占位时保存requestId, 用于stop; 已生成的结果不覆盖
					state.results.set( childIndex, Long.valueOf( requestId ) );
				}
			}
		}
	}
	
	private OperationListener taskFinishListener = new OperationListener( )
	{
		@Override
		public void onEvent(OperationEvent event)
		{
			// 取出外部子任务对应的queue任务.
			final OperationEvent ownerEvent = (OperationEvent)(event.extras.get( "ownerQueueData" ));
			// Events without an owner queue event, or owned by another queue, are ignored.
			if ( null == ownerEvent )
			{
				return;
			}
			
			if ( null == ownerEvent.sender )
			{
				return;
			}

			final EvSDKRequest owner = ownerEvent.sender.get( );
			if ( owner != EvOperationQueue.this )
			{
				return;
			}
		
			// 一个子任务可能被多次使用
			int index = EvOperationQueue.this.childTasks.indexOf( event.sender.get( ) );
			if ( index < 0 )
			{
				// 如果发现此子任务不是自己启动的, 直接返回.
				return;
			}
			else
			{
				int count = EvOperationQueue.this.childCounts.get( index );
				count--;
				if ( count > 0 )
				{
					EvOperationQueue.this.childCounts.set( index, count );
				}
				else
				{
					// 不再使用了, 取消监听并移除映射记录.
					EvOperationQueue.this.childTasks.remove( index );
					EvOperationQueue.this.childCounts.remove( index );
					event.sender.get( ).taskOnStopListeners.remove( EvOperationQueue.this.taskFinishListener );
				}
			}
			
			final int childIndex = ((Integer)event.extras.get( "childIndex" ));
			QueueItem qi = (QueueItem)(event.extras.get( "childTaskData" ));
			final EvOperationQueue.QueueState state = (EvOperationQueue.QueueState)(ownerEvent.extras.get( "queueTaskState" ));
			
			EvOperationQueue.EvOperationQueueParam param = (EvOperationQueue.EvOperationQueueParam)ownerEvent.param;
			EvOperationQueue.EvOperationQueueResult result = (EvOperationQueue.EvOperationQueueResult)ownerEvent.result;
			
			// Checked before the removal below, so the last running child still counts. After
			// onStop has cleared both lists, late reports are neither recorded nor acted on.
			boolean isOwnTask = !(state.pendingTasks.isEmpty( ) && state.runningTasks.isEmpty( ));
			
			if ( isOwnTask )
			{
				state.runningTasks.remove( qi );
				
				result.childEvents.add( event );
				state.results.set( childIndex, event );
			}

			// 检查新任务,或者结束.
			switch ( event.result.resultType )
			{
				case Success:
				{
					if ( isOwnTask )
					{
						// 继续增加任务.
						EvOperationQueue.this.startPending( ownerEvent );
						
						EvOperationQueue.this.finishIfDone( ownerEvent, state );
					}
					break;
				}
				case Failed:
				{
					// 有致命错误.
					result.failed = true;
					if ( isOwnTask )
					{
						// 如果任务指定遇到失败就停止, 则结束
						if ( param.stopOnFailure )
						{
							// The queue ends at the first failure. Items still running or pending
							// get Canceled events in onStop's Failed branch.
							ownerEvent.result.resultType = OperationResult.ResultType.Failed;
							EvOperationQueue.this.notifyFinish( ownerEvent.requestId, ownerEvent.result );
						}
						else
						{
							// 继续增加任务.
							EvOperationQueue.this.startPending( ownerEvent );
							
							EvOperationQueue.this.finishIfDone( ownerEvent, state );
						}
					}
					break;
				}
				case Canceled:
				{
					result.canceled = true;
					
					if ( isOwnTask )
					{
						// 如果任务指定遇到取消就停止, 则结束
						if ( param.stopOnCancel )
						{
							// The queue ends at the first cancel, and onStop handles the remaining
							// items the same way as for a failure.
							ownerEvent.result.resultType = OperationResult.ResultType.Canceled;
							EvOperationQueue.this.notifyFinish( ownerEvent.requestId, ownerEvent.result );
						}
						else
						{
							// 继续增加任务.
							EvOperationQueue.this.startPending( ownerEvent );
							
							EvOperationQueue.this.finishIfDone( ownerEvent, state );
						}
					}
					break;
				}
				default:
				{
					Logger.reportUnexpected( );
					break;
				}
			}
		}
	};
	
	// 外部子任务列表, 同一个子任务可能被多个不同的queue任务使用,
	// 对应的count表示外部子任务的使用计数, 完成回调减至0时移除
	private final List< EvSDKRequest > childTasks = new ArrayList< EvSDKRequest >( );
	private final List< Integer > childCounts = new ArrayList< Integer >( );
	
	private static final String TAG = "EvOperationQueue";
	
	private static EvOperationQueue instance = null;
	public static EvOperationQueue getInstance()
	{
		// Created lazily on the first call. All callers share one instance, and with it one set of
		// childTasks and childCounts.
		if ( null == instance )
		{
			instance = new EvOperationQueue(  );
		}
		return instance;
	}
}

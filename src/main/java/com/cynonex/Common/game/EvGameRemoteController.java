/*
 * Lets one listener drive six remote game operations: list, status, join, exit, stop and control.
 * The constructor creates each operation and an observer for it; each public send or request
 * method fills that operation's param and starts it with its observer, and the observer casts the
 * event result to the matching type and forwards it to the listener. Results arriving while no
 * listener is set are dropped. setListener calls stopAll on every operation before installing the
 * new listener.
 */
package com.cynonex.Common.game;

import com.cynonex.Common.game.operation.EvGameCtrlOperation;
import com.cynonex.Common.game.operation.EvGameCtrlOperation.EvGameCtrlParam;
import com.cynonex.Common.game.operation.EvGameCtrlOperation.EvGameCtrlResult;
import com.cynonex.Common.game.operation.EvGameExitOperation;
import com.cynonex.Common.game.operation.EvGameExitOperation.EvGameExitParam;
import com.cynonex.Common.game.operation.EvGameExitOperation.EvGameExitResult;
import com.cynonex.Common.game.operation.EvGameJoinOperation;
import com.cynonex.Common.game.operation.EvGameJoinOperation.EvGameJoinParam;
import com.cynonex.Common.game.operation.EvGameJoinOperation.EvGameJoinResult;
import com.cynonex.Common.game.operation.EvGameListOperation;
import com.cynonex.Common.game.operation.EvGameListOperation.EvGameListParam;
import com.cynonex.Common.game.operation.EvGameListOperation.EvGameListResult;
import com.cynonex.Common.game.operation.EvGameStatusOperation;
import com.cynonex.Common.game.operation.EvGameStatusOperation.EvGameStatusParam;
import com.cynonex.Common.game.operation.EvGameStatusOperation.EvGameStatusResult;
import com.cynonex.Common.game.operation.EvGameStopOperation;
import com.cynonex.Common.game.operation.EvGameStopOperation.EvGameStopParam;
import com.cynonex.Common.game.operation.EvGameStopOperation.EvGameStopResult;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;

import java.util.ArrayList;

public class EvGameRemoteController {
	/**
	 * 远程游戏事件侦听接口
	 */
	public interface EvGameRemoteListener {
		/**
		 * 获取远程游戏列表回调
		 * 
		 * @param result
		 *            获取游戏列表执行结果
		 */
		public void onList(EvGameListResult result);

		/**
		 * 加入游戏回调
		 * 
		 * @param result
		 *            加入游戏执行结果
		 */
		public void onJoin(EvGameJoinResult result);

		/**
		 * 游戏状态回调
		 * 
		 * @param result
		 *            游戏状态执行结果
		 */
		public void onStatus(EvGameStatusResult result);

		/**
		 * 停止游戏回调
		 * 
		 * @param result
		 *            停止游戏执行结果
		 */
		public void onStop(EvGameStopResult result);

		/**
		 * 指令控制回调
		 * 
		 * @param result
		 *            指令控制执行结果
		 */
		public void onCtrl(EvGameCtrlResult result);

		/**
		 * 用户退出回调
		 * 
		 * @param result
		 *            用户退出执行结果
		 */
		public void onExit(EvGameExitResult result);
	}

	/**
	 * Read by each observer at delivery time, so the listener current then, not the one set when
	 * the request started, receives the result.
	 */
	private EvGameRemoteListener listener = null;
	/** 获取游戏列表 */
	private EvGameListOperation listOperation = null;
	/**
	 * Each operation field is paired with the observer that its start call uses.
	 */
	private OperationObserver listObserver = null;
	/** 游戏状态 */
	private EvGameStatusOperation statusOperation = null;
	private OperationObserver statusObserver = null;
	/** 加入游戏 */
	private EvGameJoinOperation joinOperation = null;
	private OperationObserver joinObserver = null;
	/** 用户退出 */
	private EvGameExitOperation exitOperation = null;
	private OperationObserver exitObserver = null;
	/** 停止游戏 */
	private EvGameStopOperation stopOperation = null;
	private OperationObserver stopObserver = null;
	/** 指令控制 */
	private EvGameCtrlOperation ctrlOperation = null;
	private OperationObserver ctrlObserver = null;

	/**
	 * 默认构造函数
	 */
	public EvGameRemoteController() {
		// Everything is built here, so every send method can be called right after construction.
		initListOperation();
	}

	/**
	 * 初始化全部OPERATION
	 */
	private void initListOperation() {
		// 初始化相关OPERATION
		initListOperationObserver();
		// These initialisers call listOperation.createObserver, so they must follow
		// initListOperationObserver, which assigns listOperation; called earlier they would throw
		// NullPointerException.
		initStatusOperation();
		initJoinOperation();
		initExitOperation();
		initStopOperation();
		initCtrlOperation();
	}

	/**
	 * 初始化指令控制OPERATION
	 */
	private void initCtrlOperation() {
		ctrlOperation = new EvGameCtrlOperation();
		// Built through listOperation.createObserver like the other observers; the callback casts
		// event.result to EvGameCtrlResult, and only sendCtrl passes this observer.
		ctrlObserver = listOperation.createObserver(this, null,
				new OperationListener() {
					@Override
					public void onEvent(OperationEvent event) {
						// With no listener set the result is dropped.
						if (null != listener) {
							// 监听处理
							EvGameCtrlResult result = (EvGameCtrlResult) event.result;
							listener.onCtrl(result);
						}
					}
				});
	}

	/**
	 * 初始化用户退出OPERATION
	 */
	private void initExitOperation() {
		exitOperation = new EvGameExitOperation();
		// Only sendExit passes this observer; the result is cast to EvGameExitResult.
		exitObserver = listOperation.createObserver(this, null,
				new OperationListener() {
					@Override
					public void onEvent(OperationEvent event) {
						if (null != listener) {
							// 监听处理
							EvGameExitResult result = (EvGameExitResult) event.result;
							listener.onExit(result);
						}
					}
				});
	}

	/**
	 * 初始化加入游戏OPERATION
	 */
	private void initJoinOperation() {
		joinOperation = new EvGameJoinOperation();
		// Only sendJoin passes this observer; the result is cast to EvGameJoinResult.
		joinObserver = listOperation.createObserver(this, null,
				new OperationListener() {
					@Override
					public void onEvent(OperationEvent event) {
						if (null != listener) {
							// 监听处理
							EvGameJoinResult result = (EvGameJoinResult) event.result;
							listener.onJoin(result);
						}
					}
				});
	}

	/**
	 * 初始化多人游戏列表OPERATION的观察者
	 */
	private void initListOperationObserver() {
		listOperation = new EvGameListOperation();
		// Must run first among the initialisers, because it assigns listOperation, on which every
		// other observer is created.
		listObserver = listOperation.createObserver(this, null,
				new OperationListener() {
					@Override
					public void onEvent(OperationEvent event) {
						if (null != listener) {
							// 监听处理
							EvGameListResult result = (EvGameListResult) event.result;
							listener.onList(result);
						}
					}
				});
	}

	/**
	 * 初始化游戏状态OPERATION
	 */
	private void initStatusOperation() {
		statusOperation = new EvGameStatusOperation();
		// Only sendStatus passes this observer; the result is cast to EvGameStatusResult.
		statusObserver = listOperation.createObserver(this, null,
				new OperationListener() {
					@Override
					public void onEvent(OperationEvent event) {
						if (null != listener) {
							// 监听处理
							EvGameStatusResult result = (EvGameStatusResult) event.result;
							listener.onStatus(result);
						}
					}
				});
	}

	/**
	 * 初始化停止游戏OPERATION
	 */
	private void initStopOperation() {
		stopOperation = new EvGameStopOperation();
		// Only sendStop passes this observer; the result is cast to EvGameStopResult.
		stopObserver = listOperation.createObserver(this, null,
				new OperationListener() {
					@Override
					public void onEvent(OperationEvent event) {
						if (null != listener) {
							// 监听处理
							EvGameStopResult result = (EvGameStopResult) event.result;
							listener.onStop(result);
						}
					}
				});
	}

	/**
	 * 停止所有OPERATION
	 */
	private void stopAll() {
		// Calls stopAll on all six operations; its only caller is setListener.
		listOperation.stopAll();
		statusOperation.stopAll();
		joinOperation.stopAll();
		exitOperation.stopAll();
		stopOperation.stopAll();
		ctrlOperation.stopAll();
	}

	/**
	 * 发送指令控制
	 * 
	 * @param gameId
	 *            游戏id
	 * @param playerId
	 *            当前玩家ID
	 * @param controlCode
	 *            控制码
	 */
	public void sendCtrl(String gameId, String playerId, int controlCode) {
		// Fills game, player and control code, then starts with ctrlObserver so the result reaches
		// onCtrl.
		EvGameCtrlParam param = (EvGameCtrlParam) ctrlOperation.createParam();
		param.gameId = gameId;
		param.playerId = playerId;
		param.controlCode = controlCode;
		// 发包处理
		ctrlOperation.start(param, ctrlObserver);
	}

	public void sendExit(String gameId, String playerId) {
		EvGameExitParam param = (EvGameExitParam) exitOperation.createParam();
		param.gameId = gameId;
		// A fresh one-element list on each call: exit is always sent for a single player.
		param.playerIds = new ArrayList<String>();
		param.playerIds.add(playerId);
		exitOperation.start(param, exitObserver);
	}

	/**
	 * 获取侦听者
	 * 
	 * @return 远程游戏事件侦听接口
	 */
	public EvGameRemoteListener getListener() {
		return listener;
	}

	/**
	 * request list 发包处理
	 */
	public void requestList() {
		EvGameListParam param = (EvGameListParam) listOperation.createParam();
		// Always starts at position 0 with recordsNum -1; callers cannot choose a range.
		param.startPos = 0;
		param.recordsNum = -1;
		listOperation.start(param, listObserver);
	}

	/**
	 * 发送加入游戏
	 * 
	 * @param gameType
	 *            游戏类别
	 */
	public void sendJoin(String gameType) {
		EvGameJoinParam param = (EvGameJoinParam) joinOperation.createParam();
		param.gameType = gameType;
		// Only the game type is sent; the join result arrives through onJoin.
		joinOperation.start(param, joinObserver);
	}

	/**
	 * 发送游戏状态
	 * 
	 * @param gameId
	 *            游戏id
	 */
	public void sendStatus(String gameId, String playerId) {
		EvGameStatusParam param = (EvGameStatusParam) statusOperation
				.createParam();
		param.gameId = gameId;
		param.playerId = playerId;
		// The result arrives through onStatus if a listener is set.
		statusOperation.start(param, statusObserver);
	}

	/**
	 * 设置远程游戏事件侦听接口
	 * 
	 * @param listener
	 *            远程游戏事件侦听接口
	 */
	public void setListener(EvGameRemoteListener listener) {
		// stopAll runs on every operation before the swap, whether the new listener differs from
		// the old one or is null.
		this.stopAll();
		this.listener = listener;
	}

	/**
	 * 发送停止游戏
	 * 
	 * @param gameId
	 *            游戏id
	 * @param playerId
	 *            当前玩家ID
	 */
	public void sendStop(String gameId, String playerId) {
		EvGameStopParam param = (EvGameStopParam) stopOperation.createParam();
		param.gameId = gameId;
		param.playerId = playerId;
		// The result arrives through onStop if a listener is set.
		stopOperation.start(param, stopObserver);
	}
}

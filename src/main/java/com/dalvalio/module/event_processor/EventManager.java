package com.dalvalio.module.event_processor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the call-home send tasks one at a time, in order, on a background daemon thread
 */
public class EventManager {
	private static final EventManager instance = new EventManager();

	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), task -> {
		Thread thread = new Thread(task, "event-manager");
		thread.setDaemon(true);
		return thread;
	});

	public static EventManager getInstance() {
		return instance;
	}

	public void addTask(Runnable task) {
		executor.execute(task);
	}

	/**
	 * Drops the tasks still waiting; a task already running finishes
	 */
	public void clearupAllTasks() {
		executor.getQueue().clear();
	}
}

/*
 * One shared pool of three threads; tasks submitted while all three are busy wait in its queue.
 */
package com.selsaro.FoodBeverage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {
	private static final ExecutorService threadPool = Executors.newFixedThreadPool(3);

	public static ExecutorService getThreadPoolProxy() {
		return threadPool;
	}
}

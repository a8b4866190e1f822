package jp.co.veldavik.android.papelook.hellokittycollage.memory;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.os.SystemClock;

/**
 * Memory and CPU figures for the editor's log, and the heap guard that refuses new pictures.
 */
public class MemoryManager {

	/** Available system memory (bytes) when the editor session first asked; 0 = not taken yet. */
	public static long sStartAvaiMemory = 0;

	/** Share of the Java heap limit above which no more pictures are decoded. */
	private static final double HEAP_LIMIT_RATIO = 0.85;

	/** Available system memory in bytes; the first call of a session keeps it as the baseline. */
	public static long getAvaiMemory(Context context) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
		if (sStartAvaiMemory == 0) {
			sStartAvaiMemory = info.availMem;
		}
		return info.availMem;
	}

	private static long sCpuTime = Process.getElapsedCpuTime();
	private static long sWallTime = SystemClock.elapsedRealtime();

	/** CPU use of this process since the previous call (first: since load), in percent of one core. */
	public static float getCpuUsage() {
		long cpu = Process.getElapsedCpuTime();
		long wall = SystemClock.elapsedRealtime();
		float usage = wall > sWallTime ? 100f * (cpu - sCpuTime) / (wall - sWallTime) : 0f;
		sCpuTime = cpu;
		sWallTime = wall;
		return usage;
	}

	/** True when the Java heap in use is near Runtime.maxMemory(). */
	public static boolean gonnaOutOfHeapSize() {
		Runtime rt = Runtime.getRuntime();
		return rt.totalMemory() - rt.freeMemory() > rt.maxMemory() * HEAP_LIMIT_RATIO;
	}
}

package com.brivelor.cloud.collector;

import com.brivelor.cloud.collector.event.Collector;

/** Makes the collectors an Agent drives; may return null for none. */
public interface CollectorBuilder {
	Collector[] createCollectors();
}

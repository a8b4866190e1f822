package com.brivelor.cloud.cncollector;

import com.brivelor.cloud.collector.CollectorBuilder;
import com.brivelor.cloud.collector.event.Collector;

/**
 * Gives the agent the device-profile and screen-usage collectors.
 */
public class CnCollectorBuilder implements CollectorBuilder {

    @Override
    public Collector[] createCollectors() {
        return new Collector[] { new CnDeviceInfoCollector(), new CnUserProfileCollector() };
    }
}

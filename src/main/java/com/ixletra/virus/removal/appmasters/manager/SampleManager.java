/*
 * Shares one Sampler across callers by reference-counting start and stop calls. The first start
 * adds the listener and starts sampling, and the last stop stops it. Screen events arriving
 * through EventBus stretch the period while the screen is off and put back the saved period when
 * it turns on.
 */
package com.ixletra.virus.removal.appmasters.manager;

import com.ixletra.virus.removal.appmasters.listener.SampleDataListener;
import com.ixletra.virus.removal.appmasters.helper.Sampler;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.model.event.ScreenOffEvent;
import com.ixletra.virus.removal.appmasters.model.event.TrafficSampleEvent;
import com.ixletra.virus.removal.appmasters.model.event.ScreenOnEvent;
import com.ixletra.virus.removal.appmasters.model.pojo.TrafficStats;
import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide owner of one shared Sampler; callers pair start() and stop(), and sampled stats are
 * re-posted on the EventBus as TrafficSampleEvents.
 */
public class SampleManager {
    private static SampleManager sInstance;
    /**
     * Counts outstanding start() calls; sampling runs while it is above zero.
     */
    private AtomicInteger startCount;
    private Sampler sampler;
    private SampleDataListenerImpl listener;
    /**
     * Holds the period saved by slowDownSampling. Zero means nothing is saved, and the initial
     * 3000 is what restoreSampling applies if a screen-on event comes before any screen-off.
     */
    private long samplePeriod = 3000;

    private SampleManager() {
        // One named Sampler is reused for every start/stop cycle rather than recreated.
        sampler = new Sampler("single-sampler");
        listener = new SampleDataListenerImpl();
        startCount = new AtomicInteger(0);
        // Registers for ScreenOffEvent and ScreenOnEvent so the sample period can be slowed and restored.
        EventBus.getDefault().register(this);
    }

    public static SampleManager instance() {
        if(sInstance == null) {
            synchronized(SampleManager.class) {
                if(sInstance == null) {
                    sInstance = new SampleManager();
                }
            }
        }

        return sInstance;
    }

    private void log(String log) {
        Logger.d("sample-manager", log);
    }

    class SampleDataListenerImpl implements SampleDataListener {
        @Override
        public void updateData(TrafficStats stats) {
            postSample(stats);
        }
    }

    /**
     * Each TrafficStats update from the sampler is wrapped and posted; subscribers receive it
     * through TrafficSampleEvent.
     */
    private void postSample(TrafficStats stats) {
        EventBus.getDefault().post(new TrafficSampleEvent(stats));
    }

    private void startSampling() {
        // Starts the sampler before attaching the listener, and stopSampling stops it before
        // detaching.
        sampler.start();
        sampler.addListener(listener);
    }

    private void stopSampling() {
        sampler.stop();
        sampler.removeListener(listener);
    }

    public synchronized void start() {
        if(startCount.get() == 0) {
            startSampling();
            log("start sampler!");
        } else {
            log("already started!");
        }
        // Synchronized, so two threads calling start() at once cannot both see zero.
        startCount.getAndIncrement();
    }

    /**
     * Not synchronized and unbounded below: an extra stop() takes the count to -1, after which the
     * next start() sees nonzero and does not start sampling.
     */
    public void stop() {
        if(startCount.decrementAndGet() == 0) {
            stopSampling();
            log("stop sampler");
        } else {
            log("already stopped!");
        }
    }

    /**
     * Saves whatever period is current before replacing it with 1800000, so the next restore
     * brings it back.
     */
    private void slowDownSampling() {
        samplePeriod = sampler.getSamplePeriod();
        sampler.setSamplePeriod(1800000L);
        log("slow frequency!");
    }

    /**
     * Clears the saved value after applying it, so a second screen-on in a row does not reapply
     * it.
     */
    private void restoreSampling() {
        if(samplePeriod > 0) {
            sampler.setSamplePeriod(samplePeriod);
            samplePeriod = 0;
        }
        log("recover frequency!");
    }

    /**
     * The onEventAsync naming makes EventBus deliver these on a background thread, not the
     * poster's.
     */
    public void onEventAsync(ScreenOffEvent event) {
        slowDownSampling();
    }

    public void onEventAsync(ScreenOnEvent event) {
        restoreSampling();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        EventBus.getDefault().unregister(this);
    }
}

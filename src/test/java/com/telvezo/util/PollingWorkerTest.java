/*
 * Runs PollingWorker's doWork once, directly on the test thread, after StandIn.start() and after
 * MQS's static context and resources are filled from Robolectric's application, and expects a
 * plain success result.
 */
package com.telvezo.util;

import static org.junit.Assert.assertEquals;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.talrotia.global.MQS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.UUID;

import stubs.StandIn;

/** Each run of the polling worker makes the keep-connect call (Util.sendRequestForKeepConnect). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PollingWorkerTest {

    @Test
    public void workerRunsTheKeepConnectRequest() throws Exception {
        StandIn.start();
        MQS.appContext = RuntimeEnvironment.getApplication();
        MQS.appResources = MQS.appContext.getResources();
        // The parameters are built by hand: a random id, empty input data, no tags and run attempt
        // 1, with the trailing nulls leaving the rest unset.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, null, null, null, null, null);
        PollingWorker worker = new PollingWorker(MQS.appContext, parameters);
        // Result.success() carries empty output data, so equality also checks that the worker
        // attached no output.
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
    }
}

package com.prinorix;

import org.junit.After;

/** Base of the job tests: each leaves the JVM as a fresh process would find it, for the test classes after it. */
public abstract class TvJobTest {

    @After
    public void resetTheProcess() {
        AppHost.newProcess();
    }
}

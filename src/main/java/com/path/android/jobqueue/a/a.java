package com.path.android.jobqueue.a;

import com.path.android.jobqueue.BaseJob;

public interface a {
    /**
     * Called once for every job passed to JobManager.addJob.
     */
    public void inject(BaseJob job);
}

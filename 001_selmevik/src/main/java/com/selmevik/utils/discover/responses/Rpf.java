package com.selmevik.utils.discover.responses;

import java.util.List;

/**
 * The rpf query result, holding the matching processing jobs.
 */
public class Rpf {
    private List<Job> jobs;

    public List<Job> getJobs() {
        return jobs;
    }

    public void setJobs(List<Job> jobs) {
        this.jobs = jobs;
    }
}

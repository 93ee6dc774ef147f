package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, so that no two of them match and get reused for each other. */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The first code is 1001. Codes are unique only within one process run, since the counter
        // restarts with the process.
        return last.incrementAndGet();
    }
}

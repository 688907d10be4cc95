/*
 * Sleeps two seconds on its own thread, then sends the next status query with the attempt count
 * raised by one.
 */
package com.tencent.taisdkinner;

class QueryRetryTask implements Runnable {
    final QueryCallback callback;

    QueryRetryTask(QueryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(2000L);
        } catch (Exception ex) { }

        callback.owner.pollQuery(callback.param, callback.data, callback.queryTimes + 1);
    }
}

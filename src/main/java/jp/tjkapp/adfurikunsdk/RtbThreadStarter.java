/*
 * Runs one BidSource.bid call on a new thread, so the bidder's callback is invoked on that thread;
 * each execute starts a fresh thread, and the thread field keeps the latest one.
 */
package jp.tjkapp.adfurikunsdk;

import android.util.Log;

class RtbThreadStarter
{
    private Thread thread = null;

    private void startThread(final BidSource bidSource, final RtbRequestParams requestParams, final BidCallback callback) {
        Log.d("ThreadTest", "---startThread---");
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                bidSource.bid(requestParams, callback);
            }
        });
        thread.start();
    }

    public void execute(BidSource mediator, RtbRequestParams requestParam, BidCallback callback) {
        startThread(mediator, requestParam, callback);
    }
}

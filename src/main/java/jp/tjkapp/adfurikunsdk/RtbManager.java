/*
 * Runs a timed auction across the bidders named by getRtbKeys(). start2 starts each bidder on its
 * own thread with this object as the callback. doRtb then starts a timer thread that waits
 * waitTimeout ms, closes the manager and passes the response selected by the AdCalculator to the
 * RtbListener. start2 must run first, since it sets the logger and resultHolder that both other
 * paths use.
 */
package jp.tjkapp.adfurikunsdk;

import java.util.Arrays;

class RtbManager implements BidCallback
{
    private boolean closed;
    private AdCalculator resultHolder;
    private AdLogger logger;
    /**
     * Milliseconds the timer thread waits before closing the auction. It is static, so a change
     * applies to every RtbManager started afterwards.
     */
    public static int waitTimeout = 2000;

    public RtbManager() {
    }

    /**
     * Waits on this object's monitor for up to timeout ms; an interrupt just ends the wait early,
     * since the exception is swallowed.
     */
    private synchronized void waitFor(long timeout) {
        try {
            wait(timeout);
        } catch (InterruptedException e) {
        }
    }

    private void doRtb(final RtbListener listener) {
        logger.logVerbose(AdConstants.LOG_TAG, "---doRTB---");

        new Thread(new Runnable() {
            @Override
            public void run() {
                waitFor(waitTimeout);
                close();
                logger.logVerbose(AdConstants.LOG_TAG, "---setClose---");
                // Runs on the timer thread, so the listener is called off the caller's thread. A
                // null result, or one without a price, is replaced by a -5 error response that
                // carries a warning.
                AdNetworkResponse selectedResult = resultHolder.calculate();
                if (selectedResult == null) {
                    selectedResult = createErrorResponse();
                    selectedResult.addError(new RtbWarning("Inf_RTBResult is null"));
                } else if (selectedResult.getPrice() == null) {
                    selectedResult = createErrorResponse();
                    selectedResult.addError(new RtbWarning("Inf_RTBSecondPrice is null"));
                }
                listener.recieveRTBResult(selectedResult);
            }
        }).start();
    }

    private AdNetworkResponse createErrorResponse() {
        RtbResultData rtbResult = new RtbResultData();
        AdNetworkResponse response = new RtbResponseImpl();
        response.setError(new RtbErrorCode(-5));
        response.setResultData(rtbResult);
        return response;
    }

    public void close() {
        this.closed = true;
    }

    public void start2(RtbRequestParams param, RtbListener listener) {
        logger = param.getLogger();

        logger.logVerbose(AdConstants.LOG_TAG, "---mediator start---");
        logger.logVerbose(AdConstants.LOG_TAG, "--request param---");
        logger.logVerbose(AdConstants.LOG_TAG, param.toString());

        resultHolder = AuctionCalculator.create(logger);

        try {
            String[] rtbKeys = param.getRtbKeys();
            logger.logVerbose(AdConstants.LOG_TAG, "--RTBBasicMediator:start:rtbKeys:" + Arrays.toString(rtbKeys) + "---");

            for (String key : rtbKeys) {
                // Each known key (7000, 7001, 7002, 7003) starts one bidder thread, and duplicate
                // keys start duplicate bidders. A non-numeric key or a null key array throws; the
                // outer catch then sends a -5 error response and the timer is never started.
                switch (Integer.parseInt(key)) {
                    case 7000: {
                        RtbThreadStarter threadStarter = new RtbThreadStarter();
                        threadStarter.execute(new SocdmRtbMediator(), param, this);
                        break;
                    }

                    case 7001: {
                        RtbThreadStarter threadStarter = new RtbThreadStarter();
                        threadStarter.execute(new AdfurikunRtbMediator(), param, this);
                        break;
                    }

                    case 7002: {
                        RtbThreadStarter threadStarter = new RtbThreadStarter();
                        threadStarter.execute(new DynalystBidClient(), param, this);
                        break;
                    }

                    case 7003: {
                        RtbThreadStarter threadStarter = new RtbThreadStarter();
                        threadStarter.execute(new BypassBidClient(), param, this);
                        break;
                    }

                    default:
                        logger.logVerbose(AdConstants.LOG_TAG, "--RTBBasicMediator:start:rtbKeys not found:" + key + "---");
                        break;
                }
            }
        } catch (Exception e) {
            logger.logException(AdConstants.LOG_TAG, e);
            listener.recieveRTBResult(createErrorResponse());
            return;
        }

        try {
            doRtb(listener);
        } catch (Exception e) {
            logger.logException(AdConstants.LOG_TAG, e);
            listener.recieveRTBResult(createErrorResponse());
        }
    }


    @Override
    public synchronized void receive(AdNetworkResponse response) {
        // Synchronized so that concurrent bidder threads attach one at a time. Responses arriving
        // after close(), null ones and ones without a price are ignored.
        if (closed || response == null || response.getPrice() == null) {
            return;
        }
        resultHolder.attach(response);
    }
}

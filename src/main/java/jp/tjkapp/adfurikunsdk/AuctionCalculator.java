package jp.tjkapp.adfurikunsdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks one response from all attached network responses and settles its price, second-price style
 * when there are two or more bids.
 */
class AuctionCalculator implements AdCalculator {
    private AdLogger logger;
    private List<AdNetworkResponse> results = new ArrayList<>();
    private List<BidFactory.Bid> bids = new ArrayList<>();

    private AuctionCalculator(AdLogger logger) {
        this.logger = logger;
    }

    public static AuctionCalculator create(AdLogger logger) {
        return new AuctionCalculator(logger);
    }

    @Override
    public AdNetworkResponse calculate() {
        logger.logVerbose(LogConstants.TAG, "--calculate start--");

        AdNetworkResponse res;
        // With no attached responses an EmptyRtbResponse is returned, so callers always get a
        // non-null result.
        if (results.size() < 1) {
            res = new EmptyRtbResponse();
        } else if (results.size() == 1) {
            // A lone response settles against its own floor, because there is no second bid to
            // price from.
            res = results.get(0);
            if (res.getPrice() != null) {
                res.getPrice().settle();
            }
        } else {
            logger.logVerbose(LogConstants.TAG, "--calculate multi start --");

            List<BidFactory.Bid> bids = new ArrayList<>();
            int cnt = 0;
            for (AdNetworkResponse result : this.results) {
                BidFactory.Bid bid = result.getPrice();
                // null stands in for a response without a price, so an index here is its index in results
                bids.add(bid);
                if (bid != null) {
                    this.bids.add(bid);

                    logger.logVerbose(LogConstants.TAG, "--calculate cnt:" + String.valueOf(++cnt) + ", responce price:" + bid.getPrice() + "--");
                }
            }

            // Bids sort highest price first, so after sorting index 0 is the winner and index 1
            // the runner-up.
            Collections.sort(this.bids);

            // No priced bid at all gives the empty response.
            if (this.bids.isEmpty()) {
                return new EmptyRtbResponse();
            }

            BidFactory.Bid first = this.bids.get(0);
            BidFactory.Bid second = this.bids.size() > 1 ? this.bids.get(1) : null;

            logger.logVerbose(LogConstants.TAG, "--- first price result ---");
            logger.logVerbose(LogConstants.TAG, "---" + first.toString() + "---");
            logger.logVerbose(LogConstants.TAG, "--- first price result ---");
            logger.logVerbose(LogConstants.TAG, "---" + second + "---");

            // When there is no runner-up bid or it is zero or less, the winner settles alone as if
            // it were the only bid.
            if (second == null || second.getPrice() <= 0) {
                first.settle();
            } else {
                second.propagateSettledPrice(first);
            }

            // The local list keeps attach order, so this index maps back to results.
            int idx = bids.indexOf(first);

            res = this.results.get(idx);

            bids.clear();

            logger.logVerbose(LogConstants.TAG, "--- second price adnetwork key:" + res.getAdnKey() + "---");
            logger.logVerbose(LogConstants.TAG, "--- second price result price:" + res.getPrice().getSettledPrice() + "---");
        }

        return res;
    }

    @Override
    public void attach(AdNetworkResponse response) {
        this.results.add(response);
        Log.d(LogConstants.TAG, "RTBResult attach ADN:" + response.getAdnKey() + ", EC:" + response.getError().getCode());
    }
}

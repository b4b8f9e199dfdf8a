/*
 * Makes bids and settles their prices for an auction, with bids sorting highest price first. A bid
 * with no usable runner-up settles against its own floor through settle. Otherwise the runner-up
 * calls propagateSettledPrice to set the winner's settled price from its own price, and both paths
 * go through adjustPrice. toString dumps the bid's declared fields by reflection for logging.
 */
package jp.tjkapp.adfurikunsdk;

import java.lang.reflect.Field;

class BidFactory {
    /**
     * 価格から入札オブジェクトを生成する
     */
    public Bid createBid(double price) {
        // Bids made here have a floor of 0, so settle always takes the 90% branch.
        return new Bid(price, 0);
    }

    protected class Bid implements Comparable {
        private double price;
        private double floor;
        private double settledPrice;

        public Bid(double price, double floor) {
            this.price = price;
            this.floor = floor;
            this.settledPrice = 0;
        }

        private double adjustPrice(double referencePrice, double basePrice, boolean useRatio) {
            double adjustedPrice;
            // With the ratio rule, a floor of zero or less, or a floor above the price, gives 90%
            // of the price (price 5, floor 0 gives 4.5). Otherwise the result is the base plus 1
            // while the gap exceeds 1 (winner 10, runner-up 7 gives 8). When the gap does not
            // exceed 1, the result is just the base (7.5 against 7 gives 7).
            if (useRatio && (basePrice <= 0 || basePrice > referencePrice))
                adjustedPrice = referencePrice * 0.9;
            else if ((referencePrice - basePrice) > 1)
                adjustedPrice = basePrice + 1;
            else
                adjustedPrice = basePrice;

            return adjustedPrice;
        }

        public double getPrice() {
            return this.price;
        }

        public void propagateSettledPrice(Bid winner) {
            winner.settledPrice = adjustPrice(winner.getPrice(), this.price, false);
        }

        public double getSettledPrice() {
            return this.settledPrice;
        }

        public int compareByPrice(Bid another) {
            // Never returns 0: equal prices compare as 1, and a higher price sorts first.
            return this.price > another.getPrice() ? -1 : 1;
        }

        public void settle() {
            this.settledPrice = adjustPrice(this.price, this.floor, true);
        }

        @Override
        public int compareTo(Object o) {
            return compareByPrice((Bid) o);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Class: " + getClass().getCanonicalName() + "\n");
            sb.append("Settings:\n");

            for (Field field : getClass().getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    sb.append(field.getName() + " = " + field.get(this) + "\n");

                    if (field.get(this).getClass().getName().equals("[Ljava.lang.String;")) {
                        sb.append("data:[");
                        for (String element : (String[]) field.get(this)) {
                            sb.append(element + ",");
                        }
                        sb.append("]\n");
                    }
                } catch (IllegalAccessException e) {
                    sb.append(field.getName() + " = access denied\n");
                }
            }

            return sb.toString();
        }
    }
}

package com.cysavio.meat.model.reviews;

/**
 * The "ReviewSummary" widget filled by Gson: the overall rating, the number of reviews and how
 * many reviews gave each number of stars.
 */
public class ReviewSummary {

    private ReviewDetail.Ratings ratings;
    private int totalReviews;
    private Histogram histogram;

    public ReviewDetail.Ratings getRatings() {return ratings;}

    public int getTotalReviews() {return totalReviews;}

    public Histogram getHistogram() {return histogram;}

    /**
     * "histogram": {"fiveStars", "fourStars", "threeStars", "twoStars", "oneStar"}.
     */
    public static class Histogram {

        private int fiveStars;
        private int fourStars;
        private int threeStars;
        private int twoStars;
        private int oneStar;

        public int getFiveStars() {return fiveStars;}

        public int getFourStars() {return fourStars;}

        public int getThreeStars() {return threeStars;}

        public int getTwoStars() {return twoStars;}

        public int getOneStar() {return oneStar;}
    }

}

package com.cysavio.meat.model.reviews;

import java.util.Date;
import java.util.List;

/**
 * One review (a "Review" widget) filled by Gson: title, description, date, author and ratings.
 */
public class ReviewDetail {

    private String title;
    private String description;
    private Date date;
    private Author author;
    private Ratings ratings;

    public String getTitle() {return title;}

    public String getDescription() {return description;}

    public Date getDate() {return date;}

    public Author getAuthor() {return author;}

    public Ratings getRatings() {return ratings;}

    /**
     * "author": {"name", "location"}.
     */
    public static class Author {

        private String name;
        private String location;

        public String getName() {return name;}

        public String getLocation() {return location;}
    }

    /**
     * "ratings": the overall rating and, for a single review, the rating of each aspect.
     * ReviewSummary uses it too, with the overall rating only.
     */
    public static class Ratings {

        private RatingDetail overall;
        private List<RatingDetail> individualRatings;

        public RatingDetail getOverall() {return overall;}

        public List<RatingDetail> getIndividualRatings() {return individualRatings;}
    }

}

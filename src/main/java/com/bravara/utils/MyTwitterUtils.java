/*
 * Uploads a picture through twitter4j's TWITPIC media provider, then posts a status containing the
 * returned image URL. Both steps use the caller's OAuth token pair and the app keys from string
 * resources. postPicture returns the image URL, and any TwitterException from either step
 * propagates to the caller.
 */
package com.bravara.utils;

import android.content.Context;

import com.actionbarsherlock.R;

import java.io.File;
import java.util.Properties;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.PropertyConfiguration;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class MyTwitterUtils {

	public String postPicture(Context context, File picture, String status, String token, String tokenSecret) throws TwitterException {
        Properties props = new Properties(); 
        props.put("media.provider", MediaProvider.TWITPIC);
        props.put("media.providerAPIKey", context.getResources().getString(R.string.twitpic_key));
        props.put("oauth.accessToken", token);
        props.put("oauth.accessTokenSecret", tokenSecret);
        props.put("oauth.consumerKey", context.getResources().getString(R.string.twitter_key));
        props.put("oauth.consumerSecret", context.getResources().getString(R.string.twitter_secret));
        
        Configuration conf = new PropertyConfiguration(props);
        
        // disable HTTP keep-alive for the upload
        System.setProperty("http.keepAlive", "false");
        ImageUploadFactory factory = new ImageUploadFactory(conf);
        ImageUpload upload = factory.getInstance(MediaProvider.TWITPIC);
        String url = upload.upload(picture, status);
        
		Twitter twitter = new TwitterFactory().getInstance();
		AccessToken accessToken = new AccessToken(token, tokenSecret);
		twitter.setOAuthConsumer(context.getResources().getString(R.string.twitter_key), context.getResources().getString(R.string.twitter_secret));
		twitter.setOAuthAccessToken(accessToken);
		
		// Trims the status so that the status, a space and the URL fit in 140 characters. For
		// example, a 130-character status with a 20-character URL totals 151, so 11 characters are
		// cut, leaving 119. If the status is no longer than the excess, it is sent whole.
		if ((status.length() + 1 + url.length()) > 140) {
			int amountToSubtract = (status.length() + 1 + url.length()) - 140;
			if (status.length() > amountToSubtract) {
				status = status.substring(0, (status.length() - amountToSubtract));
			}
		}
		
		twitter.updateStatus(status + " " + url);
		
		return url;
	}
}

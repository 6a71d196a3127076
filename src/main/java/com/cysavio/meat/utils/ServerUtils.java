/*
 * Builds Intents addressed to SiteService that carry the target URL as Intent data, an HTTP verb
 * name and a ResultReceiver under fixed extra keys.
 */
package com.cysavio.meat.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.cysavio.meat.service.SiteService;

public final class ServerUtils
{

    // Utility class for constructing SiteService Intents
    public static Intent createRequest(Context ctx, String url, ResultReceiver rec)
    {
        return createRequest(ctx, url, null, rec);
    }
    public static Intent createRequest(Context ctx, String url, Bundle callback_data, ResultReceiver rec)
    {
        Intent intent = new Intent(ctx, SiteService.class);
        intent.setData(Uri.parse(url));
        intent.putExtra("com.cysavio.EXTRA_HTTP_VERB", SiteService.HttpVerb.GET.name());
        intent.putExtra("com.cysavio.EXTRA_RESULT_RECEIVER", rec);
        // putExtras runs last, so a callback bundle holding the same extra keys replaces the verb
        // or receiver set above.
        if(callback_data != null) {
            intent.putExtras(callback_data);
        }
        return intent;
    }

    /**
     * Same layout as the GET variant but with the POST verb; it takes no callback bundle and adds
     * no body.
     */
    public static Intent createPostRequest(Context ctx, String url, ResultReceiver rec)
    {
        Intent intent = new Intent(ctx, SiteService.class);
        intent.setData(Uri.parse(url));
        intent.putExtra("com.cysavio.EXTRA_HTTP_VERB", SiteService.HttpVerb.POST.name());
        intent.putExtra("com.cysavio.EXTRA_RESULT_RECEIVER", rec);
        return intent;
    }

}

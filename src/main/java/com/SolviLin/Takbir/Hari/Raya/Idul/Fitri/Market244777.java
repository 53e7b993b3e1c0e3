/*
 * Opens this app's store page from the Market244777_sublink string, choosing Amazon, Samsung or
 * Google Play by build type. Each branch builds a primary app URI and a web fallback and hands
 * both to StoreUtils.openLink.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.content.Context;
import android.widget.Toast;

/**
    Class for opening the appropriate link to the Android, Amazon or Samsung market
*/

public class Market244777 {

    public void runIntent(Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Market244777_sublink);
        boolean amazon = StoreUtils.isAmazonBuild();

        if(amazon)
        {
            // An empty id shows a toast instead of opening anything.
            String id = StoreUtils.getAmazonId(link);
            if(id.length() > 0) {
                String uri = "amzn://apps/" + id;
                String backUri = "http://www.amazon.com/gp/mas/dl/" + id;
                StoreUtils.openLink(context, uri, backUri);
            }else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if(StoreUtils.isSamsungBuild()) {
            // A null or empty Samsung link opens nothing and shows no message.
            String segment = StoreUtils.getSamsungLink(context,link);
            if(segment !=null && !segment.equals("")) {
                StoreUtils.openLink(context,segment,segment);
            }
        } else {
            String uri = "market://" + link;
            String backUri;
            if(link.startsWith("details?") || link.startsWith("developer?")) {
                //standard app link
                backUri = "http://play.google.com/store/apps/" + link;
            }else if (link.startsWith("dev?")) {
                backUri = "https://play.google.com/store/apps/" +  link;
            } else {
                backUri = "http://play.google.com/store/" +link;
            }
            StoreUtils.openLink(context,uri,backUri);
        }
    }
}

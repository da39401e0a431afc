package com.zenrivio.android.familyprotection.policy;

import android.content.Context;

import com.zenrivio.android.util.Logger;

import java.math.BigInteger;

public class WebsiteFilter {
    

	public String filterUrl(Context context, String baseUrl) {
		final String blockPage = "http://denied.parentalfilter.example/m/default.php";
    	final String catmask = PolicyManager.getInstance().getCatmask();
    	
        final AgencyConnection agencyConnection = AgencyConnection.getInstance();
        String output = baseUrl;
        if (agencyConnection != null) {

        	try {
                String category = agencyConnection.query(baseUrl);
                // Block when the category's bit is set in the binary category mask
                if (new BigInteger(catmask, 2).testBit(Integer.parseInt(category))) {
                    output = blockPage;
                }
            } catch (AgencyResponseException e) {
            	Logger.logError("ICA returned an invalid response.");
            	AgencyConnection.terminate();
            	output = blockPage;
			} catch (AgencyUnavailableException e2) {
				Logger.logError("ICA connection failed miserably after we already had a connection.");
				AgencyConnection.terminate();
				output = blockPage;
			} 
        } else {
        	// Agency not reachable: the site is allowed.
        	Logger.logVerbose("ICA not reachable, allowing website to be accessed. Handling Wi-Fi scenario");
        	AgencyConnection.terminate();
        }
        return output;
    }
}

/*
 * Talks to the sponsor-credits server. It fetches the public sponsor list and the user's own
 * credit entry into UserModel, posts a new nickname for the user's highest-tier purchase, and
 * builds the credits roll by merging configured lines with sponsor names. Every network path first
 * checks ConfigModel for the "sponsor_credits" tag and does nothing without it; posting rejects
 * instead. Both fetches start in the constructor, and their results come back through the
 * HttpFetchRequest callbacks onCreditsFetched and onCreditInfoFetched. The order ID used for
 * lookup and posting is taken from the purchase JSON by extractOrderId.
 */
package com.fenroren.tsugunai;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditService {
    private final String TAG = "CreditService";
    private ConfigModel configModel;
    private UserModel userModel;
    private ShopService shopService;

    private HttpFetchRequest creditsFetchRequest;
    private HttpFetchRequest creditInfoFetchRequest;

    public CreditService(ConfigModel configModel, UserModel userModel, ShopService shopService) {
        this.configModel = configModel;
        this.userModel = userModel;
        this.shopService = shopService;
        // Separate request objects give the sponsor-list fetch and the own-credit fetch their own
        // result callbacks.
        this.creditsFetchRequest = new HttpFetchRequest(TAG, 60, new HttpFetchRequest.OnFetch() {
            @Override
            public void invoke(String body) {
                onCreditsFetched(body);
            }
        });

        this.creditInfoFetchRequest = new HttpFetchRequest(TAG, 60, new HttpFetchRequest.OnFetch() {
            @Override
            public void invoke(String body) {
                onCreditInfoFetched(body);
            }
        });

        // Both fetches fire as soon as the service exists; with no purchase, fetchCreditInfo
        // returns without making a request.
        fetchCreditInfo(); // on your own credits.
        fetchCredits();
    }

    /**
     * Prefers a top-level "orderId"; otherwise it parses receipt.data as JSON and reads its
     * "orderId". optString yields "" when a field is absent, so the result is "" rather than null
     * when no ID is found, for example for a purchase with neither an orderId nor a receipt.
     */
    private String extractOrderId(JSONObject purchase) {
        // extract orderID From purchase object.
        String orderID = purchase.optString("orderId");

        if (!orderID.isEmpty()) {
            return orderID;
        }

        // if orderID not found, check the receipt.
        JSONObject receipt = purchase.optJSONObject("receipt");
        if (null == receipt) {
            Log.e(TAG, "postCredit: no receipt data exists");
            return orderID;
        }

        String data = receipt.optString("data");
        // A receipt whose data isn't valid JSON leaves orderID as "" and only logs.
        try {
            JSONObject json = new JSONObject(data);
            orderID = json.optString("orderId");
        } catch (Exception e) {
            Log.e(TAG, "postCredit: receipt does not include orderId");
        }

        return orderID;
    }

    // fetch sponsor credits from server.
    public void fetchCredits() {
        if (!configModel.hasTag("sponsor_credits")) {
            return;
        }
        String url = configModel.getCreditsGetUrl();
        creditsFetchRequest.fetch(url);
    }

    // callback from HttpFetchRequest.
    public void onCreditsFetched(String body) {
        try {
            // The response must be an object holding a "body" object. Anything else lands in the
            // catch and leaves the stored sponsor credits unchanged.
            JSONObject params = (new JSONObject(body)).getJSONObject("body");
            userModel.setSponsorCredits(params);
        } catch (Exception e) {
            Log.w(TAG, "Credits Fetch Failed : " + e.toString());
        }
    }

    // fetch user credit info from server.
    // if you posted credit, this may be returned from server (nickname)
    public void fetchCreditInfo() {
        if (!configModel.hasTag("sponsor_credits")) {
            return;
        }
        JSONObject purchase = shopService.getHighestTierPurchase();
        if (null == purchase) {
            return;
        }

        String orderID = extractOrderId(purchase);

        String url = configModel.getCreditOrderUrl(orderID);
        creditInfoFetchRequest.fetch(url);
    }

    // callback for creditInfo
    public void onCreditInfoFetched(String body) {
        try {
            JSONObject params = (new JSONObject(body)).getJSONObject("body");
            String nickname = params.optString("nickname");
            int tier = params.optInt("tier");
            // A missing nickname is stored as an empty string, with the tier the server holds.
            userModel.setCreditNickname(nickname, tier);
        } catch (Exception e) {
            Log.w(TAG, "Credits Fetch Failed : " + e.toString());
        }
    }

    /**
     * Checks run in order, and each failure rejects with its own code and returns: the feature
     * tag, a purchase, a nonzero tier, a receipt object, then a non-empty order ID. Only after all
     * of them pass is the JSON body built and posted asynchronously.
     */
    public void postCredit(final String nickname, final ResolveCallback resolve, final RejectCallback reject) {
        if (!configModel.hasTag("sponsor_credits")) {
            reject.invoke("credits_not_supported", "Sponsor feture is not active", null);
            return;
        }
        // get highest tier purchase to post credit.
        JSONObject purchase = shopService.getHighestTierPurchase();
        if (null == purchase) {
            Log.e(TAG, "postCredit: no sponsor tier is available");
            reject.invoke("no_tier", "No tier", null);
            return;
        }

        final int tier = purchase.optInt("tier");
        JSONObject receipt = purchase.optJSONObject("receipt");

        // optInt returns 0 when "tier" is missing or not numeric, so such a purchase is rejected
        // here.
        if (tier == 0) {
            Log.e(TAG, "postCredit: tier is empty");
            reject.invoke("post_credits_empty_tier", "No Tier", null);
            return;
        }

        if (null == receipt) {
            Log.e(TAG, "postCredit: receipt is empty");
            reject.invoke("post_credits_empty_receipt", "No Receipt", null);
            return;
        }

        String orderID = extractOrderId(purchase);
        if (orderID.isEmpty()) {
            Log.e(TAG, "postCredit: OrderID is empty");
            reject.invoke("post_credits_empty_order", "No OrderID", null);
            return;
        }

        JSONObject params = new JSONObject();

        // put declares the checked JSONException, so a failure here rejects with the exception as
        // userInfo.
        try {
            params.put("platform", "android");
            params.put("orderId", orderID);
            params.put("receipt", purchase.optJSONObject("receipt"));
            params.put("tier", tier);
            params.put("nickname", nickname);
        } catch (Exception e) {
            String message = "failed to create PostCredit Params: " + e.toString();
            Log.e(TAG, message);
            reject.invoke("failed_params", message, e);
            return;
        }

        String url = configModel.getCreditsPostUrl();

        Log.w(TAG, "Post Credit: " + url);
        // HttpPost receives reject directly for its own failures; the success callback below still
        // parses the reply.
        AsyncTask task = new HttpPost(url, params, new ResolveCallback() {
            @Override
            public void invoke(Object param) {
                try {
                    JSONObject resData = new JSONObject(param.toString());

                    Log.w(TAG, "[Success] postCredit()");
                    // optString returns "" when there is no "error" field. Any parsable reply
                    // whose error isn't "already_exists" therefore counts as success, including
                    // {"error":"other"}.
                    String errorCode = resData.optString("error");
                    if (errorCode.equals("already_exists")) {
                        // the name is conflicts with other users. user must fill with different title.
                        reject.invoke("already_exists", "The name already exists", null);
                        return;
                    }

                    // success. save the name and tier to userModel
                    userModel.setCreditNickname(nickname, tier);
                    resolve.invoke(null);
                } catch (Exception e) {
                    reject.invoke("failed_to_parse", "failed to parse result", null);
                }
            }
        }, reject);

        try {
            // Exceptions thrown synchronously by execute, such as running the same task twice,
            // become a network_error rejection.
            task.execute(new Void[0]);
        } catch (Exception e) {
            reject.invoke("network_error", "Failed to post credit", null);
        }
    }

    /**
     * Returns null for a null or empty names array so callers can drop the line. A built line has
     * the form {"header", "headerColor", "body"}.
     */
    public JSONObject createLine(String header, String headerColor, JSONArray names) {
        if (null == names || names.length() == 0) {
            return null;
        }

        try {
            JSONObject line = new JSONObject();
            line.put("header", header);
            line.put("headerColor", headerColor);
            line.put("body", names);
            return line;
        } catch (Exception e) {
            Log.e(TAG, "Failed to add credit line");
            return null;
        }
    }

    /**
     * Builds the roll in a fixed order: each configured line, then platinum, gold, silver and
     * bronze sponsors. sponsorCredits must not be null, since optJSONArray is called on it. For
     * example, configured [["DIRECTOR",["A"]],["ART",[]]] with {"gold":["B"]} gives a DIRECTOR
     * line and a GOLD SPONSOR line; ART is dropped because it has no names.
     */
    public JSONArray mergeCredits(JSONObject sponsorCredits) {
        JSONArray output = new JSONArray();

        JSONArray credits = configModel.getCredits();
        for(int i = 0; i < credits.length(); ++i) {
            // Each configured entry is read as [header, names]. Entries that aren't arrays are
            // skipped, and a missing header becomes "".
            JSONArray line = credits.optJSONArray(i);
            if (null == line) {
                continue;
            }
            JSONObject outputLine = createLine(line.optString(0), "#ccffcc", line.optJSONArray(1));
            if (null != outputLine) {
                output.put(outputLine);
            }
        }

        JSONArray platinumNames = sponsorCredits.optJSONArray("platinum");
        if (null != platinumNames && platinumNames.length() > 0) {
            JSONObject line = createLine("PLATINUM SPONSOR", "#eeeeee", platinumNames);
            if (null != line) {
                output.put(line);
            }
        }

        JSONArray goldNames = sponsorCredits.optJSONArray("gold");
        if (null != goldNames && goldNames.length() > 0) {
            JSONObject line = createLine("GOLD SPONSOR", "#ffd700", goldNames);
            if (null != line) {
                output.put(line);
            }
        }

        JSONArray silverNames = sponsorCredits.optJSONArray("silver");
        if (null != silverNames && silverNames.length() > 0) {
            JSONObject line = createLine("SILVER SPONSOR", "#c0c0c0", silverNames);
            if (null != line) {
                output.put(line);
            }
        }

        JSONArray bronzeNames = sponsorCredits.optJSONArray("bronze");
        if (null != bronzeNames  && bronzeNames.length() > 0) {
            JSONObject line = createLine("BRONZE SPONSOR", "#cd7f32", bronzeNames);
            if (null != line) {
                output.put(line);
            }
        }

        return output;
    }

    /**
     * Reads the sponsor names from UserModel, where onCreditsFetched stores them, and merges them
     * with the configured lines.
     */
    public JSONArray generateFullCredits() {
        JSONObject sponsorCredits = userModel.getSponsorCredits();

        return mergeCredits(sponsorCredits);
    }
}

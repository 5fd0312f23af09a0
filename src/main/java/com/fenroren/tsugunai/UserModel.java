/*
 * Keeps a user's purchases, preferences and sponsor credit lists as JSON in memory, loading each
 * from KeyValueDB at construction and writing the whole object back under its key after each
 * change. setSponsorCredits and updatePurchases fire their listener only after the write succeeds.
 * Nickname changes are merged into the credit list of the user's tier. A news key is held from
 * notifyNews until showNewsPopupIfNeeded hands it to Mobile and clears it.
 */
package com.fenroren.tsugunai;

import android.util.Log;

import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.Mobile;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserModel {
    public interface OnPurchaseUpdate {
        void invoke();
    }
    private OnPurchaseUpdate onPurchaseUpdate;
    public interface OnCreditsUpdate {
        void invoke();
    }
    private OnCreditsUpdate onCreditsUpdate;
    public interface OnCreditInfoUpdate {
        void invoke();
    }
    private OnCreditInfoUpdate onCreditInfoUpdate;

    private JSONObject purchases;
    private JSONObject userPref;
    private JSONObject sponsorCredits;
    private String creditNickname = "";
    private boolean creditNicknameLoaded;
    private String notifiedNewsKey;



    /**
     * A null argument means the stored purchases are loaded instead. If stored text fails to
     * parse, the error is logged and that field stays null; userPref and sponsorCredits are always
     * read from storage the same way.
     */
    UserModel(JSONObject purchases) {
        if(purchases == null) {
            try {
                String s = KeyValueDB.get("purchases", "{}");
                this.purchases = new JSONObject(s);
            } catch (Exception e) {
                Log.e("UserModel", "Error getting purchases: " + e.toString());
            }
		}else{
			this.purchases = purchases;
		}


        try {
            String s = KeyValueDB.get("userPref", "{}");
            this.userPref = new JSONObject(s);

            // Missing defaults are added and written back at once, so stored userPref holds both
            // keys from the first run on.
            if(!userPref.has("news")) userPref.put("news", new JSONArray());
            if(!userPref.has("newsLastCheckedAt")) userPref.put("newsLastCheckedAt", getCurrentTime());

            saveUserPref();

        } catch (Exception e) {
            Log.e("UserModel", "Error getting userPref: " + e.toString());
        }

        try {
            String s = KeyValueDB.get("credits", "{}");
            this.sponsorCredits = new JSONObject(s);
        } catch (Exception e) {
            Log.e("UserModel", "Error getting sponsorCredits: " + e.toString());
        }
    }


    /**
     * Seconds since the Unix epoch: 1,700,000,000,123 ms becomes 1,700,000,000.
     */
    private long getCurrentTime() {

        return (new Date()).getTime() /1000;
    }

    public void setOnPurchaseUpdate(OnPurchaseUpdate onPurchaseUpdate){
        this.onPurchaseUpdate=onPurchaseUpdate;
    }

    public void setOnCreditsUpdate(OnCreditsUpdate onCreditsUpdate){
        this.onCreditsUpdate=onCreditsUpdate;
    }

    public void setOnCreditInfoUpdate(OnCreditInfoUpdate onCreditInfoUpdate){
        this.onCreditInfoUpdate=onCreditInfoUpdate;
    }

    public String getLanguage() {
        return userPref.optString("lang");
    }
    public void setLanguage(String language) {
        try {
            userPref.put("lang", language);
        } catch (Exception e) {
            Log.e("UserModel", "setLanguage:" + e.toString());
        }
        saveUserPref();
    }

    public JSONObject getSponsorCredits() {
        return sponsorCredits;
    }


    public void setSponsorCredits(JSONObject sponsorCredits){
        this.sponsorCredits = sponsorCredits;
        // A failed save leaves the new object in memory but does not fire the listener.
        if(saveSponsorCredits() && this.onCreditsUpdate != null){
            this.onCreditsUpdate.invoke();
        }
    }

    public boolean saveSponsorCredits() {
        try{
            KeyValueDB.set("credits", sponsorCredits.toString());
            return true;
        }catch (Exception e){
            Log.e("UserModel", "saveSponsorCredits error: " + e.toString());
            return false;
        }
    }


    public boolean isCreditNameLoaded() {
        return creditNicknameLoaded;
    }

    public String getCreditNickname() {
        return creditNickname;
    }

    /**
     * Marks the nickname as loaded even when nickname is null or unchanged, in which case nothing
     * else changes. An empty nickname is stored, but no credit list is touched.
     */
    public void setCreditNickname(String nickname, int sponsor_tier) {
        creditNicknameLoaded = true;

        if(nickname != null && !nickname.equals(creditNickname)){
            String originalName = creditNickname;
            creditNickname = nickname;
            if(nickname.isEmpty() ) return;

            if(!nickname.isEmpty()&& sponsor_tier > 0) {
                // Tiers are 1-based here, so tier 1 maps to Const.Tiers[0]. A tier of 0 or less
                // skips the credit update and both listeners.
                String tier = Const.Tiers[sponsor_tier-1];
                Iterator<String> iter = sponsorCredits.keys();

                while(iter.hasNext()) {
                    String key = iter.next();
                    JSONArray creditNames = sponsorCredits.optJSONArray(key);
                    if(tier.equals(key)) {
                        creditNames = updateSponsorCreditName(creditNames, nickname, originalName);
                    }
                    try {
                        // Every key is written back, but only the list for the matching tier is
                        // rebuilt; the others go back unchanged.
                        sponsorCredits.put(key, creditNames);
                    }catch (Exception e){
                        Log.e("UserModel", "Failed to put credit name: " + e.toString());
                    }
                }

                if (this.onCreditsUpdate != null) {
                    this.onCreditsUpdate.invoke();
                }
                // Fires only when the previous nickname was empty, so for the first non-empty
                // nickname.
                if (originalName.isEmpty() && this.onCreditInfoUpdate != null) {
                    this.onCreditInfoUpdate.invoke();
                }
            }

        }
    }


    // Puts newName in place of originalName, or inserts it when neither name is listed.
    private JSONArray updateSponsorCreditName(JSONArray nameArray, String newName, String originalName) {
        JSONArray result = new JSONArray();
        int foundIdx = -1;
        boolean foundNickname = false;
        for (int i = 0; i < nameArray.length(); i++) {
            // A list that already holds the new name keeps it where it stands.
            if(nameArray.opt(i).equals(originalName) || nameArray.opt(i).equals(newName)) {
                foundIdx = i;
                foundNickname = true;
                break;
            }
        }

        if(foundIdx <0 ){
            // When neither name is listed, a first nickname goes to the front and a changed one
            // goes 50 slots from the end. With 120 names it lands at index 70; with 30 names the
            // index of -20 is clamped to 0.
            foundIdx = (originalName.isEmpty())? 0 : nameArray.length() -50;
            if (foundIdx < 0) foundIdx = 0;
        }
        try {
            // Every name is copied; an empty list gets the new name as its only entry.
            if (nameArray.length() == 0) result.put(newName);
            for (int i = 0; i < nameArray.length(); i++) {
                if (i == foundIdx) {
                    result.put(newName);
                    // After a match, the old entry at foundIdx is skipped so the new name replaces
                    // it. Otherwise the existing name follows the inserted one.
                    if (foundNickname) continue;
                }
                result.put(nameArray.getString(i));
            }
        }catch (Exception e){
            // The partly built list is still returned, and the caller stores it.
            Log.e("UserModel", String.format("Failed to replace nickname at %d : %s", foundIdx, e.toString()));
        }
        return result;
    }


    /**
     * Returns whether the write succeeded.
     */
    public boolean updatePurchases(JSONObject purchases) {
        this.purchases = purchases;
        boolean ret = savePurchases();
        if (ret && this.onPurchaseUpdate != null) {
            this.onPurchaseUpdate.invoke();
        }
        return ret;
    }


    public JSONArray getPurchases() {
        return extractProductIDs(purchases);
    }

    public JSONObject getRawPurchases(){  return purchases; }

    public JSONObject getPurchase(String key) {

        // With purchases loaded, a missing key gives null from optJSONObject rather than an empty
        // object.
        if (purchases == null){
            return new JSONObject();
        }
        return purchases.optJSONObject(key);
    }

    private boolean savePurchases() {
        try {
            KeyValueDB.set("purchases", purchases.toString());
            return true;
        } catch (Exception e) {
            Log.e("UserModel", "savePurchases error: " + e.toString());
            return false;
        }
    }

    public void notifyNews(String updatedAt)  {
        this.notifiedNewsKey = updatedAt;
    }

    public void showNewsPopupIfNeeded(boolean refresh) {
        Mobile.showNewsPopupIfNeeded(this.notifiedNewsKey, refresh );
        // Because the key is cleared, a second call passes an empty key unless notifyNews runs in
        // between.
        this.notifiedNewsKey = "";
    }

    private boolean saveUserPref() {
        try {
            KeyValueDB.set("userPref", userPref.toString());
            return true;
        } catch (Exception e) {
            Log.e("UserModel", "saveUserPref error: " + e.toString());
            return false;
        }
    }


    /**
     * Adds one productId per purchase entry, in the JSONObject's key order. An entry without
     * productId adds an empty string.
     */
    public static JSONArray extractProductIDs(JSONObject purchases){
        JSONArray ret = new JSONArray();

        Iterator<String> iter = purchases.keys();

        while(iter.hasNext()) {
            String key = iter.next();
            JSONObject info = purchases.optJSONObject(key);
            String productID = info.optString("productId");
            ret.put(productID);
        }

        return ret;
    }

}

/*
 * Turns billing response codes into promise rejections and keeps promises waiting on the same
 * string key, so that one outcome can settle all of them. Callers register with addPromiseForKey
 * and later call resolvePromisesForKey or rejectPromisesWithBillingError for that key. Either call
 * settles each waiting promise in the order it was added and then drops the key, so a later add
 * starts a fresh list. Every caller shares the single instance returned by getInstance.
 */
package com.fenroren.tsugunai;

import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

import java.util.ArrayList;
import java.util.HashMap;

public class BillingUtils {
  /**
   * Maps a key to the promises still waiting on it. An entry is created on the first add for that
   * key and removed once its promises are settled.
   */
  private HashMap<String, ArrayList<Promise>> promises = new HashMap<String, ArrayList<Promise>>();
  /**
   * Created eagerly when the class loads, so getInstance never returns null.
   */
  private static BillingUtils instance = new BillingUtils();

  public static BillingUtils getInstance() {
    return instance;
  }

  /**
   * Each listed code gives a fixed error code and message, and the third reject argument is always
   * null. Codes without a case go to the default branch: OK, for instance, gives E_UNKNOWN with
   * "Purchase failed with code: " followed by the number and its name.
   */
  public void rejectPromiseWithBillingError(Promise promise, int responseCode) {
    switch(responseCode) {
      case BillingResponseCode.ERROR:
        promise.reject("E_UNKNOWN", "An unknown or unexpected error has occured. Please try again later.", null);
        break;
      case BillingResponseCode.ITEM_UNAVAILABLE:
        promise.reject("E_ITEM_UNAVAILABLE", "That item is unavailable.", null);
        break;
      case BillingResponseCode.USER_CANCELED:
        promise.reject("E_USER_CANCELLED", "Payment is Cancelled.", null);
        break;
      case BillingResponseCode.SERVICE_UNAVAILABLE:
        promise.reject("E_SERVICE_ERROR2", "The service is unreachable. This may be your internet connection, or the Play Store may be down.", null);
        break;
      case BillingResponseCode.BILLING_UNAVAILABLE:
        promise.reject("E_SERVICE_ERROR3", "Billing is unavailable. This may be a problem with your device, or the Play Store may be down.", null);
        break;
      case BillingResponseCode.DEVELOPER_ERROR:
        promise.reject("E_DEVELOPER_ERROR", "Google is indicating that we have some issue connecting to payment.", null);
        break;
      case BillingResponseCode.FEATURE_NOT_SUPPORTED:
        promise.reject("E_SERVICE_ERROR1", "This feature is not available on your device.", null);
        break;
      case BillingResponseCode.ITEM_ALREADY_OWNED:
        promise.reject("E_ALREADY_OWNED", "You already own this item.", null);
        break;
      case BillingResponseCode.SERVICE_DISCONNECTED:
        promise.reject("E_NETWORK_ERROR", "The service is disconnected (check your internet connection.)", null);
        break;
      case BillingResponseCode.SERVICE_TIMEOUT:
        promise.reject("E_SERVICE_TIMEOUT", "The request has reached the maximum timeout before Google Play responds.", null);
        break;
      default:
        // getBillingResponseCodeName returns null for codes it doesn't list, and string
        // concatenation prints that as "null".
        promise.reject("E_UNKNOWN", "Purchase failed with code: "+responseCode+"("+getBillingResponseCodeName(responseCode)+")", null);
        break;
    }
  }
  
  public void addPromiseForKey(String key, Promise promise) {
    try {
      ArrayList<Promise> list;
      // The first promise for a key creates and stores its list; later ones append to it. Adding
      // the same promise twice keeps both entries, so it is settled twice.
      if (promises.containsKey(key)) {
        list = promises.get(key);
      } else {
        list = new ArrayList<Promise>();
        promises.put(key, list);
      }
      list.add(promise);
    } catch (Exception e) {
      Log.e("FenroRenUtils", e.getMessage());
    }
  }
  
  public void resolvePromisesForKey(String key, Object value) {
    try {
      if (promises.containsKey(key)) {
        ArrayList<Promise> list = promises.get(key);
        // If a promise throws partway through, the catch skips the remaining promises and the key
        // is not removed, so its list stays in the map.
        for (Promise promise : list) {
          promise.resolve(value);
        }
        // Because the key is removed after settling, a second resolve or reject for the same key
        // finds nothing and does nothing.
        promises.remove(key);
      }
    } catch (Exception e) {
      Log.e("FenroRenUtils", e.getMessage());
    }
  }
  
  public void rejectPromisesWithBillingError(String key, int responseCode) {
    try {
      if (promises.containsKey(key)) {
        ArrayList<Promise> list = promises.get(key);
        for (Promise promise : list) {
          rejectPromiseWithBillingError(promise, responseCode);
        }
        promises.remove(key);
      }
    } catch (Exception e) {
      Log.e("FenroRenUtils", e.getMessage());
    }
  }
  
  /**
   * Returns a readable name for use in messages. Codes without a case here, such as
   * SERVICE_TIMEOUT, return null.
   */
  public String getBillingResponseCodeName(int responseCode) {
    switch (responseCode) {
      case BillingResponseCode.OK:
        return "OK";
      case BillingResponseCode.USER_CANCELED:
        return "USER_CANCELED";
      case BillingResponseCode.SERVICE_UNAVAILABLE:
        return "SERVICE_UNAVAILABLE";
      case BillingResponseCode.BILLING_UNAVAILABLE:
        return "BILLING_UNAVAILABLE";
      case BillingResponseCode.ITEM_UNAVAILABLE:
        return "ITEM_UNAVAILABLE";
      case BillingResponseCode.DEVELOPER_ERROR:
        return "DEVELOPER_ERROR";
      case BillingResponseCode.ERROR:
        return "ERROR";
      case BillingResponseCode.ITEM_ALREADY_OWNED:
        return "ITEM_ALREADY_OWNED";
      case BillingResponseCode.FEATURE_NOT_SUPPORTED:
        return "FEATURE_NOT_SUPPORTED";
      case BillingResponseCode.SERVICE_DISCONNECTED:
        return "SERVICE_DISCONNECTED";
    }
    return null;
  }
}

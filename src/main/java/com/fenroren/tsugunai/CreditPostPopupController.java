/*
 * Runs the dialog in which a sponsor enters a credit nickname and posts it through CreditService.
 * The dialog is built once in the constructor. show stores the callback and then, on the main
 * thread, opens the dialog, fills in the localized texts and either shows the stored nickname or
 * switches to a loading view and asks CreditService to fetch it. In the second case, UserModel's
 * credit-info callback fills the form later. Posting switches to loading; success dismisses the
 * dialog and calls the stored callback, while failure returns to the form with a warning. Closing
 * or cancelling also calls the callback, so show must run before any of these paths.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.fenroren.angelroad.R;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class CreditPostPopupController {
  /**
   * NoSponsor has no case in setState, so setting it leaves both views as they are.
   */
  protected enum State {
    Loading,
    Input,
    NoSponsor,
  }

  private LocalizeModel localizeModel;
  private ShopService shopService;
  Activity activity;
  private AlertDialog dialog;

  private View loadingView;
  private View formView;
  private TextView subjectTextView;
  private TextView bodyTextView;
  private TextInputEditText nicknameInput;
  private TextView warningTextView;
  private Button postButton;
  private CreditService creditService;
  private UserModel userModel;
  private TextView connectingTextView;

  /**
   * Set by show and invoked on a successful post, on close and on cancel. It stays null until show
   * runs.
   */
  private ResolveCallback resolve;
  private Pattern regex;

  public CreditPostPopupController(Activity activity,
                                   LocalizeModel localizeModel,
                                   UserModel userModel,
                                   CreditService creditService,
                                   ShopService shopService) {
    this.activity = activity;
    this.localizeModel = localizeModel;
    this.userModel = userModel;
    this.creditService = creditService;
    this.shopService = shopService;
    this.createDialog();

    // Allows one or more characters from printable ASCII (space through tilde) plus U+00A1 through
    // U+00FF.
    regex = Pattern.compile("^[ -~\u00a1-\u00ff]+$");
    userModel.setOnCreditInfoUpdate(new UserModel.OnCreditInfoUpdate() {
      @Override
      public void invoke() {
        onCreditInfoLoaded();
      }
    });
  }

  private void setState(State state) {
    switch (state) {
      case Input:
        loadingView.setVisibility(View.GONE);
        formView.setVisibility(View.VISIBLE);
        break;
      case Loading:
        loadingView.setVisibility(View.VISIBLE);
        formView.setVisibility(View.GONE);
        break;
    }
  }

  /**
   * Inflates credit_popup once; the view references kept here are reused on every show.
   */
  private void createDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    View layout = activity.getLayoutInflater().inflate(R.layout.credit_popup, null);
    loadingView = layout.findViewById(R.id.loadingView);
    formView = layout.findViewById(R.id.formView);
    subjectTextView = layout.findViewById(R.id.subjectTextView);
    bodyTextView = layout.findViewById(R.id.bodyTextView);
    connectingTextView = layout.findViewById(R.id.connectingTextView);
    warningTextView = layout.findViewById(R.id.warningTextView);
    nicknameInput = layout.findViewById(R.id.nicknameInput);


    postButton = layout.findViewById(R.id.postButton);
    postButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        post();
      }
    });

    InputFilter[] filters = new InputFilter[2];
    // Caps the nickname at 24 characters; refreshUI writes the same 24 into the body text.
    filters[0] = new InputFilter.LengthFilter(24);
    filters[1] = new InputFilter() {
      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (source.equals("")) {
          return source;
        }

        if (regex.matcher(source).matches()) {
          return source;
        }

        return "";
      }
    };

    nicknameInput.setFilters(filters);
    nicknameInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        // Re-evaluates the post button on every edit, so it is enabled only for a non-empty name
        // that differs from the stored one.
        String text = nicknameInput.getText().toString();
        postButton.setEnabled(isNicknamePostable(text));
      }
    });

    // Starts on the form; show sets the state again each time it opens the dialog.
    formView.setVisibility(View.VISIBLE);
    loadingView.setVisibility(View.GONE);


    builder.setView(layout);

    // Both the close button and cancelling end in close, so either way of leaving hands control
    // back through the stored callback.
    builder.setNegativeButton(localizeModel.getText("credit_button_close"), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        close();
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        close();
      }
    });

    dialog = builder.create();
  }

  private void refreshUI() {
    // AlertDialog creates its buttons only once the dialog has been shown, so this returns early
    // before then. That is why show calls it after dialog.show.
    Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
    if (null == negativeButton) {
      return;
    }

    negativeButton.setText(localizeModel.getText("credit_button_close"));
    postButton.setText(localizeModel.getText("credit_button_post"));

    JSONObject info = shopService.getHighestTierPurchase();
    // A missing purchase or tier gives 0, so the key becomes "tier_0"; tier 2 gives "tier_2".
    int tier = 0;
    if (info != null) {
      tier = info.optInt("tier");
    }

    // update texts
    warningTextView.setText("");
    subjectTextView.setText(localizeModel.getText("set_credit_name"));
    String key = String.format("tier_%d", tier);
    // ${0} becomes the localized tier name and ${1} the 24-character limit.
    String body = localizeModel.getText("credit_post_desc").replace("${0}", localizeModel.getText(key)).replace("${1}", "24");
    bodyTextView.setText(body);
    connectingTextView.setText(localizeModel.getText("connecting"));

  }

  /**
   * Blocks re-posting the current name: with "Ann" stored, the button stays disabled while the
   * field reads "Ann".
   */
  private boolean isNicknamePostable(String nickname) {
    if (null == nickname || nickname.isEmpty()) {
      return false;
    }
    if (nickname.equals(userModel.getCreditNickname())) {
      return false;
    }
    return true;
  }

  private void post() {
    // The keyboard is closed before the loading state hides the form.
    hideKeyboard();

    String nickname = nicknameInput.getText().toString();

    setState(State.Loading);
    // On success the dialog is dismissed directly and the callback invoked here. dismiss does not
    // fire the cancel listener, so close is not run a second time.
    creditService.postCredit(nickname, new ResolveCallback() {
      @Override
      public void invoke(Object param) {
        dialog.dismiss();
        resolve.invoke(null);
      }
    }, new RejectCallback() {
      @Override
      public void invoke(String code, String message, Object userInfo) {
        onPostFailed(code);
      }
    });
  }

  /**
   * The reject callback may run off the main thread, so the UI changes are posted to the main
   * looper. "already_exists" gets its own message and every other code shows the generic failure
   * text. The form comes back so the user can edit and retry.
   */
  private void onPostFailed(String code) {
    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (code.equals("already_exists")) {
          warningTextView.setText(localizeModel.getText("credit_post_already_exists"));
        } else {
          warningTextView.setText(localizeModel.getText("credit_post_fail_body"));
        }
        setState(State.Input);
      }
    });
  }

  private void close() {
    resolve.invoke(null);
  }

  /**
   * Posted to the main looper so show can be called from any thread; refreshUI must follow
   * dialog.show for the buttons to exist.
   */
  public void show(ResolveCallback callback) {
    this.resolve = callback;

    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        dialog.show();
        refreshUI();

        // check data is loaded.
        if (userModel.isCreditNameLoaded()) {
          String nickName = userModel.getCreditNickname();
          nicknameInput.setText(nickName);
          postButton.setEnabled(isNicknamePostable(nickName));
          setState(State.Input);
        } else {
          setState(State.Loading);
          creditService.fetchCreditInfo();
        }
      }
    });
  }

  private void hideKeyboard() {
    // hide software keyboard
    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    View focusedView = activity.getCurrentFocus();
    if (null == focusedView) {
      // With no focused view, a fresh View stands in so there is still an object to take a window
      // token from.
      focusedView = new View(activity);
    }
    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
  }

  /**
   * Fills the form once UserModel reports loaded credit info, posting to the main looper because
   * the update may arrive from a network thread. refreshUI runs last so the texts reflect the
   * loaded tier.
   */
  private void onCreditInfoLoaded() {
    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        String nickName = userModel.getCreditNickname();
        nicknameInput.setText(nickName);
        postButton.setEnabled(isNicknamePostable(nickName));
        setState(State.Input);
        refreshUI();
      }
    });
  }
}

/*
 * Gives typed access to the login screen's widgets once the activity_login layout is inflated, so
 * callers do not repeat id lookups. The inflate overloads expand the layout and pass its root to
 * bind. bind looks up each view by id under that root, checks that the required ones exist, and
 * hands them all to the private constructor in one step. panelBrand and panelForm may be null;
 * every other field is non-null once an instance exists. A missing required view stops
 * construction with a NullPointerException that names that view's resource.
 */
package tv.galdalio.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.galdalio.player.R;

/**
 * Instances come only from bind, because the constructor is private and every field is final. Each
 * field is therefore set once from a single view tree and never changes.
 */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Private root, returned by getRoot; it is typed FrameLayout because bind casts the inflated
   * root to that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final EditText inputPassword;

  @NonNull
  public final EditText inputUsername;

  @NonNull
  public final LinearLayout loginCard;

  /**
   * May be null: bind fills this from a lookup that is never checked, so callers must test it
   * before use.
   */
  @Nullable
  public final LinearLayout panelBrand;

  @Nullable
  public final LinearLayout panelForm;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView txtStatus;

  @NonNull
  public final TextView txtVersion;

  /**
   * Only bind calls this, and only after every required lookup returned a view.
   */
  private ActivityLoginBinding(@NonNull FrameLayout rootView, @NonNull Button btnLogin,
      @NonNull ImageView imgLogo, @NonNull EditText inputPassword, @NonNull EditText inputUsername,
      @NonNull LinearLayout loginCard, @Nullable LinearLayout panelBrand,
      @Nullable LinearLayout panelForm, @NonNull ProgressBar progress,
      @NonNull TextView txtStatus, @NonNull TextView txtVersion) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.imgLogo = imgLogo;
    this.inputPassword = inputPassword;
    this.inputUsername = inputUsername;
    this.loginCard = loginCard;
    this.panelBrand = panelBrand;
    this.panelForm = panelForm;
    this.progress = progress;
    this.txtStatus = txtStatus;
    this.txtVersion = txtVersion;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value the layout's own root. With true, the inflater would
    // return parent instead, and bind would search the wrong tree.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // A true attachToParent needs a non-null parent; with a null parent, addView is called on null
    // and throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // ViewBindings.findChildViewById searches the root's descendants, not the root itself. The
    // checks run in field order and stop at the first failure, so any later missing views go
    // unreported.
    missingId: {
      id = R.id.btnLogin;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.imgLogo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.inputPassword;
      EditText inputPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.inputUsername;
      EditText inputUsername = ViewBindings.findChildViewById(rootView, id);
      if (inputUsername == null) {
        break missingId;
      }

      id = R.id.loginCard;
      LinearLayout loginCard = ViewBindings.findChildViewById(rootView, id);
      if (loginCard == null) {
        break missingId;
      }

      // Optional views, not present in every layout variant.
      LinearLayout panelBrand = ViewBindings.findChildViewById(rootView, R.id.panelBrand);

      // Like panelBrand, this lookup leaves id untouched and never breaks, so a missing panelForm
      // only yields a null field.
      LinearLayout panelForm = ViewBindings.findChildViewById(rootView, R.id.panelForm);

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.txtStatus;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      id = R.id.txtVersion;
      TextView txtVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtVersion == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; any other root type fails here with
      // ClassCastException even when every view was found.
      return new ActivityLoginBinding((FrameLayout) rootView, btnLogin, imgLogo, inputPassword,
          inputUsername, loginCard, panelBrand, panelForm, progress, txtStatus, txtVersion);
    }
    // Example: if inputPassword is absent, id still holds R.id.inputPassword, and the message ends
    // with its full resource name, of the form package:id/inputPassword.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

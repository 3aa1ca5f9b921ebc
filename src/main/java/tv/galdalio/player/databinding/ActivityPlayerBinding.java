/*
 * Gives typed access to every view of the player screen once the activity_player layout is
 * inflated. inflate expands the layout and passes its root to bind. bind looks up each required
 * view by id, wraps the two split-row includes in nested ItemSplitRowBinding objects, and passes
 * everything to the private constructor. Every field is required: the first id with no matching
 * view aborts bind with a NullPointerException naming that resource. The root must be a
 * ConstraintLayout and is exposed both through getRoot and as playerRoot.
 */
package tv.galdalio.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.galdalio.player.R;
import tv.galdalio.player.ui.TickerMarqueeView;

/**
 * All fields are final and set once by the constructor, which only bind reaches, so an instance
 * always reflects one complete view tree.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Private root, returned by getRoot; it is the same object as playerRoot, since bind uses the
   * root for both.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bgContactStrip;

  @NonNull
  public final ConstraintLayout bottomChrome;

  @NonNull
  public final LinearLayout cardWelcome;

  @NonNull
  public final LinearLayout chipWelcomeNetwork;

  @NonNull
  public final ImageView contentQr;

  @NonNull
  public final FrameLayout contentStage;

  @NonNull
  public final FrameLayout fallbackIdle;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ImageView imgUpdateIcon;

  /**
   * Declared as plain View, so only View methods are reachable through this field; welcomeLogoGlow
   * and welcomeStatusDot are declared the same way.
   */
  @NonNull
  public final View networkStatusDot;

  @NonNull
  public final ImageView overlayQr;

  @NonNull
  public final TextView overlaySubtitle;

  @NonNull
  public final TextView overlayTitle;

  @NonNull
  public final LinearLayout panelAdRight;

  @NonNull
  public final LinearLayout panelAdRow;

  @NonNull
  public final LinearLayout panelContactLeft;

  @NonNull
  public final LinearLayout panelInfoLeft;

  @NonNull
  public final LinearLayout panelNetworkStatus;

  @NonNull
  public final FrameLayout panelQrRight;

  @NonNull
  public final LinearLayout panelUpdateProgress;

  @NonNull
  public final FrameLayout panelWelcomeOverlay;

  /**
   * Same object as rootView: bind fills it by casting the root instead of searching for it.
   */
  @NonNull
  public final ConstraintLayout playerRoot;

  /**
   * Media3 PlayerView found under the root. bind requires it, so a layout without it cannot be
   * bound at all.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final ProgressBar progressUpdateBar;

  @NonNull
  public final TextView slideBody;

  /**
   * Holds the nested binding built by passing the view with id splitRowBottom to
   * ItemSplitRowBinding.bind, not the raw included view.
   */
  @NonNull
  public final ItemSplitRowBinding splitRowBottom;

  @NonNull
  public final ItemSplitRowBinding splitRowTop;

  @NonNull
  public final LinearLayout splitStage;

  @NonNull
  public final FrameLayout textSlide;

  /**
   * Typed as TickerMarqueeView, so the view carrying this id in the layout must be of that class
   * for bind to succeed.
   */
  @NonNull
  public final TickerMarqueeView tickerView;

  @NonNull
  public final TextView txtBgContactHint;

  @NonNull
  public final TextView txtBgContactPhone;

  @NonNull
  public final TextView txtNetworkStatus;

  @NonNull
  public final TextView txtUpdateProgressPercent;

  @NonNull
  public final TextView txtUpdateStatus;

  @NonNull
  public final TextView txtWelcomeHint;

  @NonNull
  public final TextView txtWelcomeStatus;

  @NonNull
  public final TextView txtWelcomeSubtitle;

  @NonNull
  public final TextView txtWelcomeTitle;

  @NonNull
  public final ImageView welcomeLogo;

  @NonNull
  public final View welcomeLogoGlow;

  @NonNull
  public final View welcomeStatusDot;

  /**
   * Takes one argument per field, in declaration order. Only bind calls it, and only after every
   * lookup returned a view.
   */
  private ActivityPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bgContactStrip, @NonNull ConstraintLayout bottomChrome,
      @NonNull LinearLayout cardWelcome, @NonNull LinearLayout chipWelcomeNetwork,
      @NonNull ImageView contentQr, @NonNull FrameLayout contentStage,
      @NonNull FrameLayout fallbackIdle, @NonNull ImageView imageView,
      @NonNull ImageView imgUpdateIcon, @NonNull View networkStatusDot,
      @NonNull ImageView overlayQr, @NonNull TextView overlaySubtitle,
      @NonNull TextView overlayTitle, @NonNull LinearLayout panelAdRight,
      @NonNull LinearLayout panelAdRow, @NonNull LinearLayout panelContactLeft,
      @NonNull LinearLayout panelInfoLeft, @NonNull LinearLayout panelNetworkStatus,
      @NonNull FrameLayout panelQrRight, @NonNull LinearLayout panelUpdateProgress,
      @NonNull FrameLayout panelWelcomeOverlay, @NonNull ConstraintLayout playerRoot,
      @NonNull PlayerView playerView, @NonNull ProgressBar progressUpdateBar,
      @NonNull TextView slideBody, @NonNull ItemSplitRowBinding splitRowBottom,
      @NonNull ItemSplitRowBinding splitRowTop, @NonNull LinearLayout splitStage,
      @NonNull FrameLayout textSlide, @NonNull TickerMarqueeView tickerView,
      @NonNull TextView txtBgContactHint, @NonNull TextView txtBgContactPhone,
      @NonNull TextView txtNetworkStatus, @NonNull TextView txtUpdateProgressPercent,
      @NonNull TextView txtUpdateStatus, @NonNull TextView txtWelcomeHint,
      @NonNull TextView txtWelcomeStatus, @NonNull TextView txtWelcomeSubtitle,
      @NonNull TextView txtWelcomeTitle, @NonNull ImageView welcomeLogo,
      @NonNull View welcomeLogoGlow, @NonNull View welcomeStatusDot) {
    this.rootView = rootView;
    this.bgContactStrip = bgContactStrip;
    this.bottomChrome = bottomChrome;
    this.cardWelcome = cardWelcome;
    this.chipWelcomeNetwork = chipWelcomeNetwork;
    this.contentQr = contentQr;
    this.contentStage = contentStage;
    this.fallbackIdle = fallbackIdle;
    this.imageView = imageView;
    this.imgUpdateIcon = imgUpdateIcon;
    this.networkStatusDot = networkStatusDot;
    this.overlayQr = overlayQr;
    this.overlaySubtitle = overlaySubtitle;
    this.overlayTitle = overlayTitle;
    this.panelAdRight = panelAdRight;
    this.panelAdRow = panelAdRow;
    this.panelContactLeft = panelContactLeft;
    this.panelInfoLeft = panelInfoLeft;
    this.panelNetworkStatus = panelNetworkStatus;
    this.panelQrRight = panelQrRight;
    this.panelUpdateProgress = panelUpdateProgress;
    this.panelWelcomeOverlay = panelWelcomeOverlay;
    this.playerRoot = playerRoot;
    this.playerView = playerView;
    this.progressUpdateBar = progressUpdateBar;
    this.slideBody = slideBody;
    // These two assignments store the nested bindings, not the included views themselves.
    this.splitRowBottom = splitRowBottom;
    this.splitRowTop = splitRowTop;
    this.splitStage = splitStage;
    this.textSlide = textSlide;
    this.tickerView = tickerView;
    this.txtBgContactHint = txtBgContactHint;
    this.txtBgContactPhone = txtBgContactPhone;
    this.txtNetworkStatus = txtNetworkStatus;
    this.txtUpdateProgressPercent = txtUpdateProgressPercent;
    this.txtUpdateStatus = txtUpdateStatus;
    this.txtWelcomeHint = txtWelcomeHint;
    this.txtWelcomeStatus = txtWelcomeStatus;
    this.txtWelcomeSubtitle = txtWelcomeSubtitle;
    this.txtWelcomeTitle = txtWelcomeTitle;
    this.welcomeLogo = welcomeLogo;
    this.welcomeLogoGlow = welcomeLogoGlow;
    this.welcomeStatusDot = welcomeStatusDot;
  }

  /**
   * Returns the same ConstraintLayout that is also stored as playerRoot.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root receives no container layout params until it is added somewhere
    // later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout's own root; with true, the inflater
    // would return parent and bind would search the wrong tree.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    // A true value needs a non-null parent; a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose descendants carry all the required ids; the root itself must be a
   * ConstraintLayout or the casts below throw.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Checks run in field order, so when several views are absent, the error names only the
    // earliest, starting with bgContactStrip.
    missingId: {
      id = R.id.bgContactStrip;
      LinearLayout bgContactStrip = ViewBindings.findChildViewById(rootView, id);
      if (bgContactStrip == null) {
        break missingId;
      }

      id = R.id.bottomChrome;
      ConstraintLayout bottomChrome = ViewBindings.findChildViewById(rootView, id);
      if (bottomChrome == null) {
        break missingId;
      }

      id = R.id.cardWelcome;
      LinearLayout cardWelcome = ViewBindings.findChildViewById(rootView, id);
      if (cardWelcome == null) {
        break missingId;
      }

      id = R.id.chipWelcomeNetwork;
      LinearLayout chipWelcomeNetwork = ViewBindings.findChildViewById(rootView, id);
      if (chipWelcomeNetwork == null) {
        break missingId;
      }

      id = R.id.contentQr;
      ImageView contentQr = ViewBindings.findChildViewById(rootView, id);
      if (contentQr == null) {
        break missingId;
      }

      id = R.id.contentStage;
      FrameLayout contentStage = ViewBindings.findChildViewById(rootView, id);
      if (contentStage == null) {
        break missingId;
      }

      id = R.id.fallbackIdle;
      FrameLayout fallbackIdle = ViewBindings.findChildViewById(rootView, id);
      if (fallbackIdle == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.imgUpdateIcon;
      ImageView imgUpdateIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgUpdateIcon == null) {
        break missingId;
      }

      id = R.id.networkStatusDot;
      // Looked up as plain View, so any widget type with this id passes the check.
      View networkStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (networkStatusDot == null) {
        break missingId;
      }

      id = R.id.overlayQr;
      ImageView overlayQr = ViewBindings.findChildViewById(rootView, id);
      if (overlayQr == null) {
        break missingId;
      }

      id = R.id.overlaySubtitle;
      TextView overlaySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (overlaySubtitle == null) {
        break missingId;
      }

      id = R.id.overlayTitle;
      TextView overlayTitle = ViewBindings.findChildViewById(rootView, id);
      if (overlayTitle == null) {
        break missingId;
      }

      id = R.id.panelAdRight;
      LinearLayout panelAdRight = ViewBindings.findChildViewById(rootView, id);
      if (panelAdRight == null) {
        break missingId;
      }

      id = R.id.panelAdRow;
      LinearLayout panelAdRow = ViewBindings.findChildViewById(rootView, id);
      if (panelAdRow == null) {
        break missingId;
      }

      id = R.id.panelContactLeft;
      LinearLayout panelContactLeft = ViewBindings.findChildViewById(rootView, id);
      if (panelContactLeft == null) {
        break missingId;
      }

      id = R.id.panelInfoLeft;
      LinearLayout panelInfoLeft = ViewBindings.findChildViewById(rootView, id);
      if (panelInfoLeft == null) {
        break missingId;
      }

      id = R.id.panelNetworkStatus;
      LinearLayout panelNetworkStatus = ViewBindings.findChildViewById(rootView, id);
      if (panelNetworkStatus == null) {
        break missingId;
      }

      id = R.id.panelQrRight;
      FrameLayout panelQrRight = ViewBindings.findChildViewById(rootView, id);
      if (panelQrRight == null) {
        break missingId;
      }

      id = R.id.panelUpdateProgress;
      LinearLayout panelUpdateProgress = ViewBindings.findChildViewById(rootView, id);
      if (panelUpdateProgress == null) {
        break missingId;
      }

      id = R.id.panelWelcomeOverlay;
      FrameLayout panelWelcomeOverlay = ViewBindings.findChildViewById(rootView, id);
      if (panelWelcomeOverlay == null) {
        break missingId;
      }

      // Taken by cast rather than lookup, because findChildViewById searches only the root's
      // descendants and would never return the root. id is not updated here, and a root that is
      // not a ConstraintLayout throws ClassCastException before the remaining lookups run.
      ConstraintLayout playerRoot = (ConstraintLayout) rootView;

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.progressUpdateBar;
      ProgressBar progressUpdateBar = ViewBindings.findChildViewById(rootView, id);
      if (progressUpdateBar == null) {
        break missingId;
      }

      id = R.id.slideBody;
      TextView slideBody = ViewBindings.findChildViewById(rootView, id);
      if (slideBody == null) {
        break missingId;
      }

      // The included row is first found as a plain View, so its presence is checked like the
      // others before it is bound.
      id = R.id.splitRowBottom;
      View splitRowBottom = ViewBindings.findChildViewById(rootView, id);
      if (splitRowBottom == null) {
        break missingId;
      }
      // Any exception from ItemSplitRowBinding.bind passes straight out of this method, without
      // the missing-view message built at the end.
      ItemSplitRowBinding binding_splitRowBottom = ItemSplitRowBinding.bind(splitRowBottom);

      // The bottom row is bound before the top one, so if both are broken, the bottom row's
      // failure is the one seen.
      id = R.id.splitRowTop;
      View splitRowTop = ViewBindings.findChildViewById(rootView, id);
      if (splitRowTop == null) {
        break missingId;
      }
      ItemSplitRowBinding binding_splitRowTop = ItemSplitRowBinding.bind(splitRowTop);

      id = R.id.splitStage;
      LinearLayout splitStage = ViewBindings.findChildViewById(rootView, id);
      if (splitStage == null) {
        break missingId;
      }

      id = R.id.textSlide;
      FrameLayout textSlide = ViewBindings.findChildViewById(rootView, id);
      if (textSlide == null) {
        break missingId;
      }

      id = R.id.tickerView;
      // findChildViewById returns whatever view has this id. If it is not a TickerMarqueeView,
      // this assignment throws ClassCastException instead of taking the missing-view path.
      TickerMarqueeView tickerView = ViewBindings.findChildViewById(rootView, id);
      if (tickerView == null) {
        break missingId;
      }

      id = R.id.txtBgContactHint;
      TextView txtBgContactHint = ViewBindings.findChildViewById(rootView, id);
      if (txtBgContactHint == null) {
        break missingId;
      }

      id = R.id.txtBgContactPhone;
      TextView txtBgContactPhone = ViewBindings.findChildViewById(rootView, id);
      if (txtBgContactPhone == null) {
        break missingId;
      }

      id = R.id.txtNetworkStatus;
      TextView txtNetworkStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtNetworkStatus == null) {
        break missingId;
      }

      id = R.id.txtUpdateProgressPercent;
      TextView txtUpdateProgressPercent = ViewBindings.findChildViewById(rootView, id);
      if (txtUpdateProgressPercent == null) {
        break missingId;
      }

      id = R.id.txtUpdateStatus;
      TextView txtUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtUpdateStatus == null) {
        break missingId;
      }

      id = R.id.txtWelcomeHint;
      TextView txtWelcomeHint = ViewBindings.findChildViewById(rootView, id);
      if (txtWelcomeHint == null) {
        break missingId;
      }

      id = R.id.txtWelcomeStatus;
      TextView txtWelcomeStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtWelcomeStatus == null) {
        break missingId;
      }

      id = R.id.txtWelcomeSubtitle;
      TextView txtWelcomeSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (txtWelcomeSubtitle == null) {
        break missingId;
      }

      id = R.id.txtWelcomeTitle;
      TextView txtWelcomeTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtWelcomeTitle == null) {
        break missingId;
      }

      id = R.id.welcomeLogo;
      ImageView welcomeLogo = ViewBindings.findChildViewById(rootView, id);
      if (welcomeLogo == null) {
        break missingId;
      }

      id = R.id.welcomeLogoGlow;
      View welcomeLogoGlow = ViewBindings.findChildViewById(rootView, id);
      if (welcomeLogoGlow == null) {
        break missingId;
      }

      id = R.id.welcomeStatusDot;
      View welcomeStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (welcomeStatusDot == null) {
        break missingId;
      }

      // Reaching here means every required lookup succeeded. The root is cast again for the
      // rootView field, which therefore always equals playerRoot.
      return new ActivityPlayerBinding((ConstraintLayout) rootView, bgContactStrip, bottomChrome,
          cardWelcome, chipWelcomeNetwork, contentQr, contentStage, fallbackIdle, imageView,
          imgUpdateIcon, networkStatusDot, overlayQr, overlaySubtitle, overlayTitle, panelAdRight,
          panelAdRow, panelContactLeft, panelInfoLeft, panelNetworkStatus, panelQrRight,
          panelUpdateProgress, panelWelcomeOverlay, playerRoot, playerView, progressUpdateBar,
          slideBody, binding_splitRowBottom, binding_splitRowTop, splitStage, textSlide, tickerView,
          txtBgContactHint, txtBgContactPhone, txtNetworkStatus, txtUpdateProgressPercent,
          txtUpdateStatus, txtWelcomeHint, txtWelcomeStatus, txtWelcomeSubtitle, txtWelcomeTitle,
          welcomeLogo, welcomeLogoGlow, welcomeStatusDot);
    }
    // Example: if no view has the id txtUpdateStatus, every earlier check passes, id holds
    // R.id.txtUpdateStatus, and the message ends with that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of inflate or bind never receive a partly
    // filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

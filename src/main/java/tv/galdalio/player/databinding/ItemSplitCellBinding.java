/*
 * Gives typed access to the four views of one split cell, the item_split_cell layout. inflate
 * expands the layout and passes its root to bind. bind finds the image, player, body text and
 * title views by id under that root, and builds the binding only if all four exist. The root must
 * be a FrameLayout, and the first missing view aborts with a NullPointerException naming its
 * resource.
 */
package tv.galdalio.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.galdalio.player.R;

public final class ItemSplitCellBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView cellImage;

  /**
   * Media3 PlayerView, required like the other views, so each bound cell carries its own player
   * view.
   */
  @NonNull
  public final PlayerView cellPlayer;

  @NonNull
  public final TextView cellText;

  @NonNull
  public final TextView cellTitle;

  private ItemSplitCellBinding(@NonNull FrameLayout rootView, @NonNull ImageView cellImage,
      @NonNull PlayerView cellPlayer, @NonNull TextView cellText, @NonNull TextView cellTitle) {
    this.rootView = rootView;
    this.cellImage = cellImage;
    this.cellPlayer = cellPlayer;
    this.cellText = cellText;
    this.cellTitle = cellTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSplitCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSplitCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the cell's own root, which bind needs. When
    // attaching is asked for, it happens below and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_split_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSplitCellBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The lookups run image, player, text, title; the first absent view ends the block with id
    // holding its id.
    missingId: {
      id = R.id.cellImage;
      ImageView cellImage = ViewBindings.findChildViewById(rootView, id);
      if (cellImage == null) {
        break missingId;
      }

      id = R.id.cellPlayer;
      PlayerView cellPlayer = ViewBindings.findChildViewById(rootView, id);
      if (cellPlayer == null) {
        break missingId;
      }

      id = R.id.cellText;
      TextView cellText = ViewBindings.findChildViewById(rootView, id);
      if (cellText == null) {
        break missingId;
      }

      id = R.id.cellTitle;
      TextView cellTitle = ViewBindings.findChildViewById(rootView, id);
      if (cellTitle == null) {
        break missingId;
      }

      // The cast assumes the cell layout's root is a FrameLayout; another root type throws
      // ClassCastException here.
      return new ItemSplitCellBinding((FrameLayout) rootView, cellImage, cellPlayer, cellText,
          cellTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

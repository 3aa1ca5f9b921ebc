/*
 * Binds a row layout whose LinearLayout root holds two nested cell layouts, exposing each one as
 * an ItemSplitCellBinding. Callers either inflate the row layout or hand an already inflated view
 * to bind. Inflation itself never attaches; any attaching is done afterwards, just before binding.
 */
package tv.galdalio.player.databinding;

public final class ItemSplitRowBinding implements androidx.viewbinding.ViewBinding {

  @androidx.annotation.NonNull
  private final android.widget.LinearLayout rootView;

  @androidx.annotation.NonNull
  public final tv.galdalio.player.databinding.ItemSplitCellBinding cell0;

  @androidx.annotation.NonNull
  public final tv.galdalio.player.databinding.ItemSplitCellBinding cell1;

  private ItemSplitRowBinding(@androidx.annotation.NonNull android.widget.LinearLayout rootView,
      @androidx.annotation.NonNull tv.galdalio.player.databinding.ItemSplitCellBinding cell0,
      @androidx.annotation.NonNull tv.galdalio.player.databinding.ItemSplitCellBinding cell1) {
    this.rootView = rootView;
    this.cell0 = cell0;
    this.cell1 = cell1;
  }

  @Override
  @androidx.annotation.NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @androidx.annotation.NonNull
  public static tv.galdalio.player.databinding.ItemSplitRowBinding inflate(
      @androidx.annotation.NonNull android.view.LayoutInflater inflater) {
    // With no parent the root gets no parent-derived layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @androidx.annotation.NonNull
  public static tv.galdalio.player.databinding.ItemSplitRowBinding inflate(
      @androidx.annotation.NonNull android.view.LayoutInflater inflater,
      @androidx.annotation.Nullable android.view.ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the root take its layout params, while false keeps the returned view the
    // row itself rather than the parent.
    android.view.View root = inflater.inflate(tv.galdalio.player.R.layout.item_split_row, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @androidx.annotation.NonNull
  public static tv.galdalio.player.databinding.ItemSplitRowBinding bind(
      @androidx.annotation.NonNull android.view.View rootView) {
    // On a missing child view, id holds the resource ID that was not found.
    int id;
    // Each failed lookup breaks out of this block with id already set, skipping the return; for
    // example, with cell0 found but cell1 missing, id is R.id.cell1 and the message names that
    // view.
    missingId: {
      id = tv.galdalio.player.R.id.cell0;
      android.view.View cell0;
      cell0 = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cell0 == null) {
        break missingId;
      }
      tv.galdalio.player.databinding.ItemSplitCellBinding binding_cell0 = tv.galdalio.player.databinding.ItemSplitCellBinding.bind(cell0);

      id = tv.galdalio.player.R.id.cell1;
      android.view.View cell1;
      cell1 = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (cell1 == null) {
        break missingId;
      }
      tv.galdalio.player.databinding.ItemSplitCellBinding binding_cell1 = tv.galdalio.player.databinding.ItemSplitCellBinding.bind(cell1);

      // The cast requires the given view to be a LinearLayout, otherwise it throws
      // ClassCastException.
      return new ItemSplitRowBinding((android.widget.LinearLayout) rootView, binding_cell0,
          binding_cell1);
    }
    // Turns the numeric ID into its resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

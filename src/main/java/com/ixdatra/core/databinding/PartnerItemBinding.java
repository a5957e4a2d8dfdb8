// View binding for res/layout/partner_item.xml, written by hand in the form of the generated classes.
package com.ixdatra.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.ixdatra.core.R;

/**
 * Holds typed references to a partner row's root layout and its name and status text views, found
 * once in bind.
 */
public final class PartnerItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView partnerName;

  @NonNull
  public final TextView partnerStatus;

  private PartnerItemBinding(@NonNull LinearLayout rootView, @NonNull TextView partnerName,
      @NonNull TextView partnerStatus) {
    this.rootView = rootView;
    this.partnerName = partnerName;
    this.partnerStatus = partnerStatus;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PartnerItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PartnerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached during inflation, so the view passed to bind is the row itself rather than the
    // parent; attaching happens below when asked.
    View root = inflater.inflate(R.layout.partner_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PartnerItemBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out with id naming it, so the message below reports the exact absent
    // view, for example partner_status when only that one is missing.
    missingId: {
      id = R.id.partner_name;
      TextView partnerName = rootView.findViewById(id);
      if (partnerName == null) {
        break missingId;
      }

      id = R.id.partner_status;
      TextView partnerStatus = rootView.findViewById(id);
      if (partnerStatus == null) {
        break missingId;
      }

      // Any root that is not a LinearLayout fails this cast.
      return new PartnerItemBinding((LinearLayout) rootView, partnerName, partnerStatus);
    }
    // Turns the missing id into its resource name so the NullPointerException identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

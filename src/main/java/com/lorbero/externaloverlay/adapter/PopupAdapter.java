/*
 * Shows a list of popup entries in a RecyclerView, with each row inflated from the order_popup
 * layout. Binding reads the entry's texts, bold flag and its pending, confirmed and expanded
 * flags, then sets text sizes and which containers are visible. Each holder sends its buttons and
 * row body to one click listener that the adapter shares with every row. A seek bar in each holder
 * reports the chosen minute count to that same listener. The image resource set on the adapter
 * applies to every row when that row is next bound.
 */
package com.lorbero.externaloverlay.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbero.externaloverlay.OverlayService;
import com.lorbero.externaloverlay.R;
import com.lorbero.externaloverlay.model.PopupInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class PopupAdapter extends RecyclerView.Adapter<PopupAdapter.PopupViewHolder> {

  private Context mContext;
  /**
   * The list is stored by reference, not copied, so getItemCount and binding see the caller's
   * changes; RecyclerView still has to be notified for rows to refresh.
   */
  private List<PopupInfo> popups;
  private OverlayService.PopupClickListener popupClickListener;
  /**
   * Zero means no image: every row hides its image view until setPopupImageResourceId supplies a
   * non-zero resource.
   */
  private int popupImageResourceId = 0;

  public PopupAdapter(Context context, List<PopupInfo> popups, OverlayService.PopupClickListener listener) {
    mContext = context;
    this.popups = popups;
    popupClickListener = listener;
  }

  @Override
  public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
  }

  @NonNull
  @Override
  public PopupAdapter.PopupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView attaches row views itself.
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_popup, parent, false);
    // viewType is used as an index into the list, so it must be within its bounds. Every holder
    // gets the same listener instance, so all rows report clicks and durations to one object.
    return new PopupAdapter.PopupViewHolder(mContext, view, popups.get(viewType), popupClickListener);
  }

  @Override
  public void onBindViewHolder(@NonNull final PopupViewHolder holder, int position) {
    Log.d("RNExternalOverlay", "onBindViewHolder " + position);
    // Each view below is set in both branches because holders are recycled; a missing branch would
    // carry the previous row's size or visibility into this one.
    final PopupInfo p = popups.get(position);

    // Process image
    if (popupImageResourceId != 0) {
      holder.imageView.setImageResource(popupImageResourceId);
      holder.imageView.setVisibility(View.VISIBLE);
    } else {
      holder.imageView.setVisibility(View.GONE);
    }

    Log.d("RNExternalOverlay", String.valueOf(p.isBoldText()));

    // The single-argument setTextSize uses scaled pixels; bold mode raises the cancel and duration
    // buttons from 18 to 35.
    if (p.isBoldText()) {
      holder.buttonCancel.setTextSize(35);
      holder.button3min.setTextSize(35);
      holder.button5min.setTextSize(35);
      holder.button10min.setTextSize(35);
    } else {
      holder.buttonCancel.setTextSize(18);
      holder.button3min.setTextSize(18);
      holder.button5min.setTextSize(18);
      holder.button10min.setTextSize(18);
    }

    // Process text
    holder.orderMessage.setText(p.getMessage());
    // Message texts use 27 in bold mode and 15 otherwise, while the name stays at 18 in both
    // modes.
    if (p.isBoldText()) {
      holder.orderMessage.setTextSize(27);
    } else {
      holder.orderMessage.setTextSize(15);
    }

    holder.orderName.setText(p.getName());
    holder.orderName.setTextSize(18);

    // hasMessageBold is only a null check, so an empty string still shows a visible, empty view.
    if(p.hasMessageBold()) {
      holder.orderMessageBold.setVisibility(View.VISIBLE);
      holder.orderMessageBold.setText(p.getMessageBold());
      if (p.isBoldText()) {
        holder.orderMessageBold.setTextSize(27);
      } else {
        holder.orderMessageBold.setTextSize(15);
      }
    } else {
      holder.orderMessageBold.setVisibility(View.GONE);
    }

    if(p.hasMessageLong()) {
      holder.orderMessageLong.setVisibility(View.VISIBLE);
      holder.orderMessageLong.setText(p.getMessageLong());
      if (p.isBoldText()) {
        holder.orderMessageLong.setTextSize(27);
      } else {
        holder.orderMessageLong.setTextSize(15);
      }
    } else {
      holder.orderMessageLong.setVisibility(View.GONE);
    }
    if(p.hasInfoText()) {
      Log.d("RNExternalOverlay", "POP UP INFOTEXT " + p.getInfoText());
      holder.infoText.setVisibility(View.VISIBLE);
      holder.infoText.setText(p.getInfoText());
      if (p.isBoldText()) {
        holder.infoText.setTextSize(27);
      } else {
        holder.infoText.setTextSize(15);
      }
    } else {
      holder.infoText.setVisibility(View.GONE);
    }
    if(p.hasOrderTypeText()) {
      holder.orderType.setVisibility(View.VISIBLE);
      holder.orderType.setText(p.getOrderTypeText());
      if (p.isBoldText()) {
        holder.orderType.setTextSize(27);
      } else {
        holder.orderType.setTextSize(15);
      }
    } else {
      holder.orderType.setVisibility(View.GONE);
    }

    // Set loading
    if(p.isPending()) {
      holder.loadingContainer.bringToFront();
      holder.loadingContainer.setBackgroundColor(Color.argb(50, 0, 0, 0));
      holder.loadingContainer.setVisibility(View.VISIBLE);
    } else {
      holder.loadingContainer.setVisibility(View.GONE);
    }

    // Reset view configuration
    holder.customDurationContainer.setVisibility(View.GONE);

    // Set confirmed view
    if (p.isConfirmed()) {
      holder.confirmedContainer.setVisibility(View.VISIBLE);
    } else {
      holder.confirmedContainer.setVisibility(View.GONE);
    }

    // Set expanded view
    if(p.isExpanded()) {
      holder.messageLongContainer.setVisibility(View.VISIBLE);
    } else {
      holder.messageLongContainer.setVisibility(View.GONE);
    }

    // Set unconfirmed container view
    if(p.isExpanded() && !p.isConfirmed()) {
      holder.unconfirmedContainer.setVisibility(View.VISIBLE);
    } else {
      holder.unconfirmedContainer.setVisibility(View.GONE);
    }
  }

  @Override
  public int getItemCount() {
    return popups.size();
  }

  /**
   * Rounds half up through a BigDecimal built from the double's exact binary value; round(1.25, 1)
   * gives 1.3. A negative places throws IllegalArgumentException.
   */
  private static double round(double value, int places) {
    if (places < 0) throw new IllegalArgumentException();

    BigDecimal bd = new BigDecimal(value);
    bd = bd.setScale(places, RoundingMode.HALF_UP);
    return bd.doubleValue();
  }

  static class PopupViewHolder extends RecyclerView.ViewHolder {
    /**
     * Minutes run from the minimum to the maximum and start at the initial value; the bar counts
     * from zero, so progress equals minutes minus the minimum.
     */
    private final int minimumCustomDuration = 1;
    private int initialCustomDuration = 6;
    private int maximumCustomDuration = 15;

    private OverlayService.PopupClickListener popupClickListener;
    private Context mContext;
    private View subcontainer;
    private View loadingContainer;
    private View unconfirmedContainer;
    private View confirmedContainer;
    private ImageView imageView;
    private TextView orderMessage;
    private TextView orderName;
    private TextView orderMessageBold;
    private TextView orderMessageLong;
    private TextView infoText;
    private TextView orderType;
    private Button buttonCancel;
    private Button button3min;
    private Button button5min;
    private Button button10min;
    private Button buttonChooseSubmit;
    private Button buttonChoose;
    private Button buttonInvoke;
    private View messageLongContainer;
    private LinearLayout customDurationContainer;
    private SeekBar seekBar;

    /**
     * Looks up the child views once so binding can reuse them; init must run after these lookups
     * because it attaches listeners to the same views.
     */
    PopupViewHolder(Context context, View itemView, PopupInfo p, OverlayService.PopupClickListener listener) {
      super(itemView);
      mContext = context;
      popupClickListener = listener;
      loadingContainer = itemView.findViewById(R.id.loading_container);
      unconfirmedContainer = itemView.findViewById(R.id.unconfirmed_container);
      confirmedContainer = itemView.findViewById(R.id.confirmed_container);
      imageView = itemView.findViewById(R.id.popup_image);
      orderMessage = itemView.findViewById(R.id.order_message);
      orderName = itemView.findViewById(R.id.order_name);
      orderMessageBold = itemView.findViewById(R.id.order_message_bold);
      orderMessageLong = itemView.findViewById(R.id.order_message_long);
      buttonCancel = itemView.findViewById(R.id.button_cancel);
      button3min = itemView.findViewById(R.id.button_3min);
      button5min = itemView.findViewById(R.id.button_5min);
      button10min = itemView.findViewById(R.id.button_10min);
      buttonChooseSubmit = itemView.findViewById(R.id.button_choose_submit);
      buttonInvoke = itemView.findViewById(R.id.button_invoke);
      customDurationContainer = itemView.findViewById(R.id.custom_duration_container);
      seekBar = itemView.findViewById(R.id.custom_duration);
      infoText = itemView.findViewById(R.id.info_text);
      orderType = itemView.findViewById(R.id.order_type);

      messageLongContainer = itemView.findViewById(R.id.message_long_container);
      subcontainer = itemView.findViewById(R.id.subcontainer);
      init();
    }

    private void init() {
      // The starting duration is reported directly because setProgress below runs before the
      // change listener is attached and so triggers no callback.
      setCustomDuration(initialCustomDuration);
      // Progress 6 - 1 = 5 is set while the max is still the SeekBar default of 100; the max then
      // becomes 15 - 1 = 14, giving a range of 1 to 15 minutes.
      seekBar.setProgress(initialCustomDuration - minimumCustomDuration);
      seekBar.setMax(maximumCustomDuration - minimumCustomDuration);

      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Fires for both user and programmatic changes; progress 9 maps to 10 minutes and
          // overwrites the duration held by the shared listener.
          setCustomDuration(progress + minimumCustomDuration);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

      // All six buttons and the row body send clicks to the same listener, which receives the
      // clicked View.
      buttonCancel.setOnClickListener(popupClickListener);
      button3min.setOnClickListener(popupClickListener);
      button5min.setOnClickListener(popupClickListener);
      button10min.setOnClickListener(popupClickListener);
      buttonChooseSubmit.setOnClickListener(popupClickListener);
      buttonInvoke.setOnClickListener(popupClickListener);
      subcontainer.setOnClickListener(popupClickListener);
      // Swallow touches while the loading overlay is shown
      loadingContainer.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
          // Returning true consumes every touch event, so views under the overlay receive none
          // while it is visible.
          return true;
        }
      });
    }

    private void setCustomDuration(int duration) {
      // The listener is told first and the label after, so duration 10 shows the choose string,
      // then 10, then the minutes string, separated by spaces.
      popupClickListener.setCustomDuration(duration);

      buttonChooseSubmit.setText(mContext.getString(R.string.choose) + " " + duration + " "
          + mContext.getString(R.string.minutes));
    }
  }

  public void setPopupImageResourceId(final int resId) {
    // Only rows bound after this call change; rows already on screen keep their old image until
    // they are rebound.
    popupImageResourceId = resId;
  }
}

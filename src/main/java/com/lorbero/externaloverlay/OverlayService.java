/*
 * Keeps an ordered list of popups keyed by string, fed by start intents, and shows them as rows of
 * a RecyclerView placed over other apps in a window that never takes focus. onStartCommand finds
 * the row by key, then inserts, replaces, confirms or drops it and notifies the adapter at that
 * position. The one click listener shared by all rows maps the tapped view back to its row and
 * broadcasts the answer. The window is added in onCreate and removed in onDestroy, and the service
 * stops itself when the last row is removed.
 */
package com.lorbero.externaloverlay;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbero.externaloverlay.adapter.PopupAdapter;
import com.lorbero.externaloverlay.model.PopupInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the popups it is started with as rows in a window over other apps, and broadcasts the
 * driver's answer to each: ACTION_POPUP_ANSWER with "key" and "duration" in minutes, 0 for cancel.
 */
public class OverlayService extends Service {

  /**
   * setPackage on each broadcast limits delivery to receivers in this app's own package.
   */
  public static final String ACTION_POPUP_ANSWER = "com.lorbero.externaloverlay.POPUP_ANSWER";

  /**
   * Handles the taps of every row. Rows push the duration chosen on their seek bar to it.
   */
  public interface PopupClickListener extends View.OnClickListener {
    void setCustomDuration(int duration);
  }

  /**
   * Adapter positions index straight into this list, so every change to it must be followed by the
   * matching notify call at the same position.
   */
  private final List<PopupInfo> popups = new ArrayList<>();
  private PopupAdapter adapter;
  private RecyclerView recyclerView;
  private WindowManager windowManager;

  private final PopupClickListener popupClickListener = new PopupClickListener() {
    // One value shared by all rows: the last duration any row's seek bar pushed, used by whichever
    // row's submit button is tapped next; it is 0 until a row sets it.
    private int customDuration;

    @Override
    public void setCustomDuration(int duration) {
      customDuration = duration;
    }

    @Override
    public void onClick(View view) {
      RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(view);
      // The position is read at tap time rather than stored in the row, so it stays right after
      // rows above are inserted or removed.
      int position = holder.getAdapterPosition();
      PopupInfo p = popups.get(position);
      int id = view.getId();
      if (id == R.id.subcontainer) {
        p.setExpanded(!p.isExpanded());
      } else if (id == R.id.button_invoke) {
        // Binding hides the container again, so it is shown without a redraw.
        holder.itemView.findViewById(R.id.custom_duration_container).setVisibility(View.VISIBLE);
        return;
      } else {
        // Maps the tapped button to minutes: button_10min gives 10, button_choose_submit gives the
        // shared customDuration, and any other id, such as the cancel button, gives 0.
        int duration = id == R.id.button_3min ? 3 : id == R.id.button_5min ? 5
            : id == R.id.button_10min ? 10 : id == R.id.button_choose_submit ? customDuration : 0;
        // The row is marked pending before the broadcast, and the rebind at the end of the method
        // shows that state.
        p.setPending(true);
        sendBroadcast(new Intent(ACTION_POPUP_ANSWER).setPackage(getPackageName())
            .putExtra("key", p.getKey()).putExtra("duration", duration));
      }
      adapter.notifyItemChanged(position);
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    adapter = new PopupAdapter(this, popups, popupClickListener);
    recyclerView = new RecyclerView(this);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(adapter);
    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    // Full width but only as tall as its rows, and FLAG_NOT_FOCUSABLE leaves key input with the
    // app underneath.
    windowManager.addView(recyclerView, new WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT));
  }

  /**
   * "key" with "data" (and an optional "config") shows that popup, in place of the row with the
   * same key. "key" with "confirmed" or "remove" true confirms or drops that row.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String key = intent.getStringExtra("key");
    int index = 0;
    // Linear search by key; with no match, index ends equal to size, so for keys a and b a lookup
    // of c gives 2.
    while (index < popups.size() && !popups.get(index).getKey().equals(key)) {
      index++;
    }
    Bundle data = intent.getBundleExtra("data");
    if (data != null) {
      PopupInfo p = new PopupInfo(key, data, intent.getBundleExtra("config"));
      // Replacing at the same index keeps a repeated key in its old place instead of appending a
      // second row.
      if (index < popups.size()) {
        popups.set(index, p);
        adapter.notifyItemChanged(index);
      } else {
        popups.add(p);
        // index equals the old size here, so the insert is reported at the new last position.
        adapter.notifyItemInserted(index);
      }
    } else if (index == popups.size()) {
      return START_NOT_STICKY;
    } else if (intent.getBooleanExtra("remove", false)) {
      popups.remove(index);
      adapter.notifyItemRemoved(index);
      if (popups.isEmpty()) {
        // stopSelf leads to onDestroy, which takes the overlay window away.
        stopSelf();
      }
    } else if (intent.getBooleanExtra("confirmed", false)) {
      popups.get(index).setConfirmed(true);
      popups.get(index).setPending(false);
      adapter.notifyItemChanged(index);
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Pairs with the addView in onCreate.
    windowManager.removeView(recyclerView);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}

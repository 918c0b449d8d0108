/*
 * Drives OverlayService under Robolectric: each test starts the service with intents, idles the
 * main looper so the RecyclerView binds and lays out its rows, and then inspects row views and the
 * broadcasts the service sent. The overlay list is fetched once from the shadow window manager
 * right after create, so every helper reads rows from that same view. Small helpers wrap starting
 * a command, showing a popup, clicking, finding and reading row views, and checking the latest
 * answer broadcast, so each test reads as a short sequence of driver actions followed by
 * assertions.
 */
package com.lorbero.externaloverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorbero.externaloverlay.adapter.PopupAdapter;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {

  private Application app;
  private ServiceController<OverlayService> controller;
  private ShadowWindowManagerImpl windows;
  private RecyclerView list;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // create runs onCreate, which adds the overlay, so the first view the window manager holds is
    // the service's RecyclerView.
    controller = Robolectric.buildService(OverlayService.class).create();
    WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    windows = Shadow.extract(windowManager);
    list = (RecyclerView) windows.getViews().get(0);
  }

  private void start(Intent intent) {
    // Passes flags 0 and start id 1 to onStartCommand.
    controller.withIntent(intent).startCommand(0, 1);
    // Idling runs the posted adapter updates and layout, without which the row views would still
    // show the old state.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void show(String key, Bundle data) {
    start(new Intent().putExtra("key", key).putExtra("data", data));
  }

  private static Bundle order(String name, String message) {
    Bundle data = new Bundle();
    data.putString("name", name);
    data.putString("message", message);
    return data;
  }

  private <T extends View> T view(int position, int id) {
    // Only rows already laid out can be found here, which is why every action idles the looper
    // first.
    return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
  }

  private void click(int position, int id) {
    view(position, id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String text(int position, int id) {
    return ((TextView) view(position, id)).getText().toString();
  }

  private Intent lastAnswer() {
    // Takes the most recent broadcast, so each assertion after a click sees the answer that click
    // sent.
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    Intent answer = sent.get(sent.size() - 1);
    assertEquals(OverlayService.ACTION_POPUP_ANSWER, answer.getAction());
    assertEquals(app.getPackageName(), answer.getPackage());
    return answer;
  }

  @Test
  public void popupsShowAsRowsAndReplaceByKey() {
    show("a", order("Anna", "Main St 1"));
    show("b", order("Ben", "Oak St 2"));
    // The third show reuses key a, so row 0 is replaced in place and the count stays 2.
    show("a", order("Anna", "Elm St 3"));
    // Confirming an unknown key with no data changes nothing.
    start(new Intent().putExtra("key", "x").putExtra("confirmed", true));

    assertEquals(2, list.getAdapter().getItemCount());
    assertEquals("Anna", text(0, R.id.order_name));
    assertEquals("Elm St 3", text(0, R.id.order_message));
    assertEquals("Ben", text(1, R.id.order_name));
    assertEquals("Oak St 2", text(1, R.id.order_message));
  }

  @Test
  public void boldTextEnlargesButtonsAndMessages() {
    Bundle bold = order("Anna", "Main St 1");
    bold.putBoolean("bold_text", true);
    show("a", bold);
    show("b", order("Ben", "Oak St 2"));

    // Only the row whose data had bold_text true gets the larger sizes; row 1 keeps the defaults,
    // so the setting is per row.
    assertEquals(35f, ((Button) view(0, R.id.button_5min)).getTextSize(), 0.01);
    assertEquals(27f, ((TextView) view(0, R.id.order_message)).getTextSize(), 0.01);
    assertEquals(18f, ((Button) view(1, R.id.button_5min)).getTextSize(), 0.01);
    assertEquals(15f, ((TextView) view(1, R.id.order_message)).getTextSize(), 0.01);
  }

  @Test
  public void tappingRowTogglesExpanded() {
    show("a", order("Anna", "Main St 1"));
    // A collapsed row keeps its answer buttons hidden.
    assertEquals(View.GONE, view(0, R.id.unconfirmed_container).getVisibility());

    click(0, R.id.subcontainer);
    assertEquals(View.VISIBLE, view(0, R.id.message_long_container).getVisibility());
    assertEquals(View.VISIBLE, view(0, R.id.unconfirmed_container).getVisibility());

    click(0, R.id.subcontainer);
    assertEquals(View.GONE, view(0, R.id.message_long_container).getVisibility());
    assertEquals(View.GONE, view(0, R.id.unconfirmed_container).getVisibility());
  }

  @Test
  public void durationButtonsBroadcastAnswerAndShowLoading() {
    show("a", order("Anna", "Main St 1"));
    click(0, R.id.subcontainer);

    click(0, R.id.button_5min);
    assertEquals("a", lastAnswer().getStringExtra("key"));
    assertEquals(5, lastAnswer().getIntExtra("duration", -1));
    View loading = view(0, R.id.loading_container);
    assertEquals(View.VISIBLE, loading.getVisibility());
    long now = SystemClock.uptimeMillis();
    // true means the loading view consumes the touch itself once the answer is pending.
    assertTrue(loading.dispatchTouchEvent(
        MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));

    // performClick calls the listener directly, so more answers can still be sent; cancel maps to
    // 0.
    click(0, R.id.button_cancel);
    assertEquals(0, lastAnswer().getIntExtra("duration", -1));
    click(0, R.id.button_3min);
    assertEquals(3, lastAnswer().getIntExtra("duration", -1));
    click(0, R.id.button_10min);
    assertEquals(10, lastAnswer().getIntExtra("duration", -1));
  }

  @Test
  public void chosenDurationIsLabelledAndSubmitted() {
    show("a", order("Anna", "Main St 1"));
    click(0, R.id.subcontainer);
    assertEquals(View.GONE, view(0, R.id.custom_duration_container).getVisibility());

    // button_invoke shows the custom duration container without a rebind.
    click(0, R.id.button_invoke);
    assertEquals(View.VISIBLE, view(0, R.id.custom_duration_container).getVisibility());
    ((SeekBar) view(0, R.id.custom_duration)).setProgress(9);
    // The test expects progress 9 to become 10 minutes both in the submit label and in the
    // broadcast duration.
    assertEquals(app.getString(R.string.choose) + " 10 " + app.getString(R.string.minutes),
        text(0, R.id.button_choose_submit));

    click(0, R.id.button_choose_submit);
    assertEquals("a", lastAnswer().getStringExtra("key"));
    assertEquals(10, lastAnswer().getIntExtra("duration", -1));
  }

  @Test
  public void confirmedShowsConfirmationInsteadOfButtons() {
    show("a", order("Anna", "Main St 1"));
    click(0, R.id.subcontainer);
    click(0, R.id.button_5min);

    // A confirmation after a pending answer shows the confirmed view and hides both the buttons
    // and the loading view.
    start(new Intent().putExtra("key", "a").putExtra("confirmed", true));
    assertEquals(View.VISIBLE, view(0, R.id.confirmed_container).getVisibility());
    assertEquals(View.GONE, view(0, R.id.unconfirmed_container).getVisibility());
    assertEquals(View.GONE, view(0, R.id.loading_container).getVisibility());
  }

  @Test
  public void removingLastRowStopsService() {
    show("a", order("Anna", "Main St 1"));
    show("b", order("Ben", "Oak St 2"));

    start(new Intent().putExtra("key", "a").putExtra("remove", true));
    assertEquals(1, list.getAdapter().getItemCount());
    assertEquals("Ben", text(0, R.id.order_name));
    // One row is still left, so the service must not have stopped itself yet.
    assertFalse(shadowOf(controller.get()).isStoppedBySelf());

    start(new Intent().putExtra("key", "b").putExtra("remove", true));
    assertEquals(0, list.getAdapter().getItemCount());
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    // destroy runs onDestroy, which must take the overlay out of the window manager.
    controller.destroy();
    assertTrue(windows.getViews().isEmpty());
  }

  @Test
  public void expandedRowShowsOnlyGivenLongTexts() {
    // Only message_long is set here, so row 0 must hide info_text and order_type while row 1,
    // which has all three, shows them.
    Bundle longOnly = order("Anna", "Main St 1");
    longOnly.putString("message_long", "Two bags");
    Bundle all = order("Ben", "Oak St 2");
    all.putString("message_long", "Two bags");
    all.putString("info_text", "Pays by card");
    all.putString("order_type", "Van");
    show("a", longOnly);
    show("b", all);
    click(0, R.id.subcontainer);
    click(1, R.id.subcontainer);

    assertEquals(View.VISIBLE, view(0, R.id.order_message_long).getVisibility());
    assertEquals(View.GONE, view(0, R.id.info_text).getVisibility());
    assertEquals(View.GONE, view(0, R.id.order_type).getVisibility());
    assertEquals(View.VISIBLE, view(1, R.id.order_message_long).getVisibility());
    assertEquals(View.VISIBLE, view(1, R.id.info_text).getVisibility());
    assertEquals(View.VISIBLE, view(1, R.id.order_type).getVisibility());
  }

  @Test
  public void popupImageShowsOnlyWithAnId() {
    show("a", order("Anna", "Main St 1"));
    PopupAdapter adapter = (PopupAdapter) list.getAdapter();

    adapter.setPopupImageResourceId(android.R.drawable.ic_dialog_info);
    // The setter is followed by notifyItemChanged and an idle so row 0 is bound again with the new
    // id.
    adapter.notifyItemChanged(0);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, view(0, R.id.popup_image).getVisibility());

    // An id of 0 hides the image.
    adapter.setPopupImageResourceId(0);
    adapter.notifyItemChanged(0);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, view(0, R.id.popup_image).getVisibility());
  }
}

package com.mivorio.dev137436.app255810;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {

  @Test
  public void firstStartExpandsTheStationsIntoRowsAndSavesThem() {
    AppHost host = new AppHost();
    ActivityController<Radio28110> controller = Robolectric.buildActivity(Radio28110.class).setup();
    host.pumpUntil(() -> controller.get().recyclerView.getAdapter() != null
        && controller.get().recyclerView.getAdapter().getItemCount() == 3, 5000);
    RecyclerView list = controller.get().recyclerView;
    list.measure(0, 0);
    list.layout(0, 0, 480, 800);
    TextView title = list.getChildAt(1).findViewById(R.id.track_item_title);
    TextView description = list.getChildAt(1).findViewById(R.id.track_item_description);
    assertEquals("Night Drive", title.getText().toString());
    assertEquals("Synthwave and late-night electronica", description.getText().toString());
    File saved = host.app.getFileStreamPath("Radio28110_playlist.json");
    assertTrue(saved.exists());
    assertEquals(PlaylistStatus.SAVED, Radio28110_PlaylistManager.readStatus(host.app));
  }
}

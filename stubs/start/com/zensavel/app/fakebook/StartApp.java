/*
 * The start of the app (the host's part, not a test): the Graph API replacement on the sample
 * data (or -Dgraph.data), the data's first user signed in, MainActivity opened under Robolectric,
 * its host here. Prints what each tab shows and writes a screenshot of each to target/.
 */
package com.zensavel.app.fakebook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import graphstub.GraphHost;
import graphstub.GraphServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp extends AppHarness {

	@Test
	public void start() throws Exception {
		graph = new GraphServer(new File(System.getProperty("graph.data", "stubs/graph/sample.json")));
		GraphHost.pointAppAt(graph);
		List<Map<String, Object>> first = graph.query(0, "SELECT name, token FROM users ORDER BY id LIMIT 1");
		System.out.println("Graph API replacement at " + graph.baseUrl() + ", signed in as " + first.get(0).get("name"));
		GraphHost.signIn(app, (String) first.get(0).get("token"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		ActionBar bar = activity.getSupportActionBar();
		for (int t = 0; t < bar.getTabCount(); t++) {
			bar.getTabAt(t).select();
			waitFor("the rows of tab " + (t + 1), () -> list(activity) != null && list(activity).getAdapter() != null
					&& list(activity).getAdapter().getCount() > 0);
			settle();
			ListView list = list(activity);
			System.out.println("== tab " + (t + 1) + ": " + bar.getTabAt(t).getText());
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (row.findViewById(R.id.from_name) != null) {
					System.out.println(text(row, R.id.from_name) + " | " + text(row, R.id.created_time) + " | "
							+ text(row, R.id.message) + " | " + text(row, R.id.likes) + " | " + text(row, R.id.comments));
				} else {
					System.out.println(text(row, R.id.name));
				}
			}
			View root = activity.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			File png = new File("target/screen-tab" + (t + 1) + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + png);
		}
	}
}

/*
 * Drives MainActivity through Robolectric's full setup and prints what a user would see, asserting
 * nothing. It reads and dismisses the latest alert dialog, then selects pager pages 3 down to 0
 * and prints the visible texts of each page's fragment. After that it renders the decor view to a
 * PNG and opens each side drawer alone to print its texts. The print helper walks the view tree
 * recursively and adds an indent for rows under a ListView.
 */
package com.lantenex.MoneyControl;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would and prints what its main screen shows:
 * mvn -B test -Dtest=StartApp  (not one of the tests; the screenshot goes to target/start-screen.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTestBase {

  @Test
  public void start() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    loaded();
    AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
    // The lookup returns null when starting showed no dialog, and then the dismiss is skipped.
    if (welcome != null) {
      System.out.println("== Dialog: " + shadowText(welcome));
      welcome.dismiss();
    }
    ViewPager pager = activity.findViewById(R.id.pager);
    // The pages go from the last to the first, so page 0 is the current one when the screenshot is
    // drawn.
    for (int page = 3; page >= 0; page--) {
      pager.setCurrentItem(page, false);
      waitFor(() -> true);
      System.out.println("== Page " + activity.getActionBar().getTabAt(page).getText());
      // The tag follows the "android:switcher:<pager id>:<position>" form FragmentPagerAdapter
      // gives the fragments it adds, so page 2 of a pager with id P is found as
      // android:switcher:P:2.
      print(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView(), "  ");
    }
    File png = new File(System.getProperty("buildDir", "target"), "start-screen.png");
    // Any Throwable is caught, so a failing render costs only the screenshot and the drawer output
    // still follows.
    try {
      View root = activity.getWindow().getDecorView();
      // The bitmap takes the decor view's laid-out size, set by the w360dp-h640dp qualifiers; PNG
      // is lossless, so the quality argument 100 has no effect.
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      try (FileOutputStream out = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("== Screenshot: " + png.getAbsolutePath());
    } catch (Throwable e) {
      System.out.println("== No screenshot, Robolectric's native graphics are not available here: " + e);
    }
    DrawerLayout drawers = activity.findViewById(R.id.drawer_layout);
    for (int gravity : new int[] {Gravity.LEFT, Gravity.RIGHT}) {
      // Closing first leaves only this gravity's drawer open while its texts print; false opens it
      // without animation.
      drawers.closeDrawers();
      drawers.openDrawer(gravity, false);
      waitFor(() -> true);
      System.out.println(gravity == Gravity.LEFT ? "== Left drawer" : "== Right drawer");
      print(activity.findViewById(gravity == Gravity.LEFT ? R.id.left_drawer : R.id.right_drawer), "  ");
    }
  }

  private static String shadowText(AlertDialog dialog) {
    return org.robolectric.Shadows.shadowOf(dialog).getTitle() + " - " + org.robolectric.Shadows.shadowOf(dialog).getMessage();
  }

  /** Prints the visible texts (TextViews, Buttons) below a view, one a line; list rows indented. */
  private static void print(View view, String indent) {
    // A view that is not shown is skipped with its whole subtree, since isShown is false when the
    // view or any ancestor is hidden.
    if (view == null || !view.isShown())
      return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      System.out.println(indent + ((TextView) view).getText());
    // Each ListView level adds "- " to the indent, so a row in a list nested inside another list
    // gets "- - ".
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        print(((ViewGroup) view).getChildAt(i), view instanceof ListView ? indent + "- " : indent);
  }
}

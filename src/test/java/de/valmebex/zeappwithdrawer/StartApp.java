/*
 * Launches whatever activity the manifest marks as launcher and prints a text snapshot of its
 * screen instead of asserting. After setup it runs the main looper until the toolbar progress bar
 * stops showing. It then prints the title and total, each table row, the four navigation buttons,
 * the visible drawer items as an indented tree, and every dialog still showing.
 */
package de.valmebex.zeappwithdrawer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app here, with Robolectric as its host: launches the launcher activity of a fresh
 * install the way the launcher does and prints what its screen shows. Not part of the default
 * test run; run it with: mvn -B verify -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the package manager, so the manifest's intent filters
        // decide which activity starts.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            throw new AssertionError("no launcher activity in the manifest");
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        // the toolbar total is computed on a background thread and posted back
        View progress = activity.findViewById(R.id.progressbar_total_small);
        // Up to 200 rounds of idling with 50 ms sleeps, about 10 seconds. The loop stops early
        // when the bar is missing or hidden; if it never hides, the snapshot is printed anyway
        // without failing.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (progress == null || progress.getVisibility() != View.VISIBLE) {
                break;
            }
            Thread.sleep(50);
        }

        System.out.println("== " + launcher.getSimpleName() + " (" + intent.getAction() + ")");
        System.out.println("title: " + text(activity.findViewById(R.id.toolbar_title)));
        System.out.println("total: " + text(activity.findViewById(R.id.toolbar_plusminus)));

        TableLayout table = activity.findViewById(R.id.tableLayout1);
        System.out.println("table:");
        // One output line per table child, its cells being the non-gone TextViews in layout order.
        for (int i = 0; i < table.getChildCount(); i++) {
            List<String> cells = new ArrayList<>();
            collectTexts(table.getChildAt(i), cells);
            System.out.println("  | " + String.join(" | ", cells));
        }

        System.out.println("buttons:");
        for (int id : new int[] {R.id.button_back, R.id.button_stamp_in, R.id.button_stamp_out,
                R.id.button_forward}) {
            View button = activity.findViewById(id);
            // Buttons missing from the layout are skipped rather than failing.
            if (button != null) {
                System.out.println("  [" + text(button) + "] " + visibility(button));
            }
        }

        NavigationView nav = activity.findViewById(R.id.nav_view);
        System.out.println("drawer:");
        printMenu(nav.getMenu(), "  ");

        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing are printed.
            if (!dialog.isShowing()) {
                continue;
            }
            if (dialog instanceof AlertDialog) {
                // Alert dialogs print their title and message from the shadow; other dialogs print
                // only their class name.
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle());
                System.out.println("  " + shadowOf((AlertDialog) dialog).getMessage());
            } else {
                System.out.println("dialog: " + dialog.getClass().getSimpleName());
            }
        }
    }

    private static String text(View view) {
        // Views that are not TextViews print as an empty string.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    private static String visibility(View view) {
        switch (view.getVisibility()) {
            case View.VISIBLE:
                return "visible";
            case View.INVISIBLE:
                return "invisible";
            // The default branch covers GONE, the remaining visibility value.
            default:
                return "gone";
        }
    }

    private static void collectTexts(View view, List<String> out) {
        // A gone view hides its whole subtree, so none of its texts are collected.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        // A TextView is a leaf here: its own text is taken and recursion stops, which also covers
        // buttons.
        if (view instanceof TextView) {
            out.add(text(view));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Depth-first over the menu, adding two spaces of indent per submenu level; hidden items are
     * left out together with their submenus.
     */
    private static void printMenu(Menu menu, String indent) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            System.out.println(indent + item.getTitle());
            if (item.hasSubMenu()) {
                printMenu(item.getSubMenu(), indent + "  ");
            }
        }
    }
}

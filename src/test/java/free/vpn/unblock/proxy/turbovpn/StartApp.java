/*
 * Resolves the app's launcher activity by querying the package manager for ACTION_MAIN with
 * CATEGORY_LAUNCHER within the app's own package. It builds that activity through setup() with the
 * same intent, then waits for background work and 2 s of main-looper time. Finally it prints the
 * visible view tree from the decor view down.
 */
package free.vpn.unblock.proxy.turbovpn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android would (the manifest's launcher activity, the
 * real AppService bound) and prints what its main screen shows. Not part of the test suite:
 * run it with mvn -B test -Dtest=StartApp (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first match is taken. If the manifest declares no launcher, get(0) throws.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        // asSubclass throws if the resolved class is not an Activity.
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        AppTest.awaitBackground();
        AppTest.idle(2000);
        System.out.println("Started " + launcher.activityInfo.name + ", the screen shows:");
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * Prints depth first, indenting two spaces per level. An INVISIBLE or GONE view is skipped
     * together with its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids are looked up. View.NO_ID is -1, so a view without an id prints no
        // name.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        // Subclasses such as Button and EditText also print their text.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

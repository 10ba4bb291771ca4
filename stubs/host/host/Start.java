// The start: runs the app on Robolectric as Android would. MyApp is created, MainActivity is
// launched, the services the app starts are run, and the scanner stand-in reads the tray folder
// (-Dscanner.tray). The server stand-in runs meanwhile (data in -Dserver.data; -Dserver=off
// leaves it down). The views named in -Dclick (comma separated view id names) are tapped one by
// one (name#n: the n-th view with that id; a shown dialog's views first; server:stop and
// server:start stop and start the server; tray:DIR moves DIR's files into the tray; wait:MILLIS
// waits); the activities the app
// starts are opened and closed as Android would. Then it prints the status and title texts of the
// home page, the last toast and the texts shown, writes a PNG of the screen and ends.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velvotro.paperscan.R;
import com.velvotro.paperscan.view.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import servers.stub.ServerStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        server = new ServerStandIn(new File(System.getProperty("server.data", "target/server")), null);
        if (!"off".equals(System.getProperty("server"))) {
            server.start();
        }
        try {
            run();
        } finally {
            server.stop();
        }
    }

    private ServerStandIn server;

    private void run() throws Exception {
        ActivityController<?> home = Robolectric.buildActivity(MainActivity.class).setup();
        screens.push(home);
        Host.run(1500);
        for (String name : System.getProperty("click", "").split(",")) {
            if (name.startsWith("server:")) {
                System.out.println(name);
                if (name.equals("server:stop")) {
                    server.stop();
                } else {
                    server.start();
                }
            } else if (name.startsWith("wait:")) {
                Host.run(Long.parseLong(name.substring(5)));
            } else if (name.startsWith("tray:")) {
                System.out.println(name);
                for (File page : new File(name.substring(5)).listFiles()) {
                    Files.move(page.toPath(), new File(System.getProperty("scanner.tray"), page.getName()).toPath());
                }
                Host.run(1000);
            } else if (!name.trim().isEmpty()) {
                click(name.trim());
                Host.run(Long.getLong("wait", 3000));
            }
            followScreens();
        }
        Activity activity = screens.peek().get();
        if (activity instanceof MainActivity) {
            System.out.println("status: " + ((TextView) activity.findViewById(R.id.tv_status)).getText());
            System.out.println("title: " + ((TextView) activity.findViewById(R.id.titleTv)).getText()
                    + ((TextView) activity.findViewById(R.id.scanCountTv)).getText());
            System.out.println("scan button: " + (activity.findViewById(R.id.scanBtn).isEnabled() ? "enabled" : "disabled"));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        System.out.println("shown (" + activity.getClass().getSimpleName() + "): " + String.join(" | ", texts));

        screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("shot", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private final Deque<ActivityController<?>> screens = new ArrayDeque<>();

    /** Taps the view with that id name (name#n: the n-th of them), in a shown dialog first. */
    private void click(String name) {
        String[] parts = name.split("#");
        Activity activity = screens.peek().get();
        int id = activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName());
        List<View> found = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), id, found);
        }
        collect(activity.getWindow().getDecorView(), id, found);
        int n = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
        if (found.size() < n) {
            throw new IllegalArgumentException("no view " + name + " on " + activity.getClass().getSimpleName());
        }
        System.out.println("click: " + name);
        // A tap lands on the view, on the list item around it, or on the clickable view around it.
        View view = found.get(n - 1);
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Android starts the activities the app asks for and returns to the one below when one ends. */
    private void followScreens() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                System.out.println("no app handles " + intent);
                continue;
            }
            try {
                screens.peek().pause();
                screens.push(Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Host.run(1000);
        }
        while (screens.size() > 1 && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
            screens.peek().resume();
            Host.run(1000);
        }
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

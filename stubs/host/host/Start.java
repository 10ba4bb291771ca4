// The start: runs the app on Robolectric as Android would. MyApp is created, MainActivity is
// launched, the services the app starts are run, and the scanner stand-in reads the tray folder
// (-Dscanner.tray). The server stand-in runs meanwhile (data in -Dserver.data; -Dserver=off
// leaves it down). The views named in -Dclick (comma separated view id names) are tapped one by
// one. Then it prints the status and title texts, writes a PNG of the screen and ends.
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.velvotro.paperscan.R;
import com.velvotro.paperscan.view.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import servers.stub.ServerStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        ServerStandIn server = null;
        if (!"off".equals(System.getProperty("server"))) {
            server = new ServerStandIn(new File(System.getProperty("server.data", "target/server")), null).start();
        }
        try {
            run();
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    private void run() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.run(1500);
        for (String name : System.getProperty("click", "").split(",")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            int id = activity.getResources().getIdentifier(name.trim(), "id", activity.getPackageName());
            System.out.println("click: " + name.trim());
            activity.findViewById(id).performClick();
            Host.run(Long.getLong("wait", 3000));
        }
        System.out.println("status: " + ((TextView) activity.findViewById(R.id.tv_status)).getText());
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.titleTv)).getText()
                + ((TextView) activity.findViewById(R.id.scanCountTv)).getText());
        System.out.println("scan button: " + (activity.findViewById(R.id.scanBtn).isEnabled() ? "enabled" : "disabled"));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("shot", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}

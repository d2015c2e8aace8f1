package bible.louissegond;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import bible.louissegond.sauvesmaitre.DerobentAllerent;

/**
 * The start: the launcher opens the splash, which sets up the database, fetches the remote
 * configuration and registers for push, then opens the home screen. `mvn test -Dtest=StartTest`
 * prints the screen shown with the books it lists, and draws it into target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void start() throws Exception {
        server.ReplacementServer.start();
        Activity splash = start(DerobentAllerent.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        run(4000);
        Activity home = follow(splash, ExcrementsJerusalem.class);
        run(1000);
        GridView books = home.findViewById(R.id.tcorpsEunuques);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < books.getCount(); i++) {
            View cell = books.getAdapter().getView(i, null, books);
            names.append(i == 0 ? "" : ", ").append(((TextView) cell.findViewById(R.id.eavancerontRessuscitero)).getText());
        }
        System.out.println("Screen: " + home.getClass().getSimpleName() + " ("
                + ((TextView) home.findViewById(R.id.wsamariePierre)).getText() + ")\nBooks: " + names);
        View window = home.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

package app.vocab;

import static org.junit.Assert.assertEquals;
import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void res() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.ixtebex.italianforkid", app.getPackageName());
        assertEquals("Navigate home", app.getString(androidx.appcompat.R.string.abc_action_bar_home_description));
        androidx.appcompat.app.AppCompatActivity a = org.robolectric.Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).get();
    }
}

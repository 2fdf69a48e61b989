package seven.emomusic.music.sh;

import android.app.Dialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TiDebugTest {
    @Test
    public void debug() {
        TestHost host = TrackInfoTest.launch();
        Audio44525 activity = host.activity;
        activity.showDialog(3);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DBG latest " + d + " showing " + d.isShowing() + " dialogs " + ShadowDialog.getShownDialogs());
        host.pump();
        System.out.println("DBG after pump showing " + d.isShowing() + " toast " + ShadowToast.getTextOfLatestToast() + " latest " + ShadowDialog.getLatestDialog());
        activity.removeDialog(3);
        System.out.println("DBG after remove showing " + d.isShowing());
    }
}

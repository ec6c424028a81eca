package beldedor.solutions.teva;

import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import beldedor.solutions.teva.activities.EventActivity;
import beldedor.solutions.teva.utils.Almacen;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppFlow.freshBackend();
    }

    @Test
    public void signedInUserWithOneEventReachesTheEventHome() {
        EventActivity home = AppFlow.signInAna();
        Almacen almacen = (Almacen) RuntimeEnvironment.getApplication();
        assertEquals(12, almacen.getEvento().getId());
        assertEquals("ana", almacen.getUser_2().getUserName());
        assertEquals(9, ((LinearLayout) home.findViewById(R.id.modulesll)).getChildCount());
    }
}
